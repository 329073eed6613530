/*
 * Read-only record of a held subscription: a goods id and the property ids of its SKU as one
 * string.
 */
package cc.dorledex.major1.entity;

/**
 * A subscription the user holds: the goods and the property ids of its SKU.
 */
public class Subscription {

    private long goodsId;
    private String goodsPropIds;

    public long getGoodsId() {
        return goodsId;
    }

    public String getGoodsPropIds() {
        return goodsPropIds;
    }
}
