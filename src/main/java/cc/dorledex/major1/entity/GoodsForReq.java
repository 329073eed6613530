/*
 * Holds one line item of a place-order request. It has only setters, so it is filled by client
 * code and read only when the request is serialized.
 */
package cc.dorledex.major1.entity;

/**
 * One goods of a place-order request: {goodsId, count, categoryId, propIds}.
 */
public class GoodsForReq {

    private long goodsId;
    private int count;
    private long categoryId;
    /**
     * Kept as a single string and passed through as given.
     */
    private String propIds;

    public void setGoodsId(long goodsId) {
        this.goodsId = goodsId;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    public void setPropIds(String propIds) {
        this.propIds = propIds;
    }
}
