/*
 * Describes one goods offered by a promotion, with its category, SKU, count, rank, selection flag
 * and properties; every field is written through a setter.
 */
package cc.dorledex.major1.entity;

import java.util.List;

/**
 * A goods of a promotion.
 */
public class PromotionGoods {

    private String name;
    private long goodsId;
    private long categoryId;
    private int count;
    /**
     * Id of the SKU chosen for this goods.
     */
    private long skuId;
    private int rank;
    private boolean selected;
    /**
     * Properties of the goods, such as a SINGLE_SELECT choice, each held as a Property.
     */
    private List<Property> props;

    public void setName(String name) {
        this.name = name;
    }

    public void setGoodsId(long goodsId) {
        this.goodsId = goodsId;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setSkuId(long skuId) {
        this.skuId = skuId;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setProps(List<Property> props) {
        this.props = props;
    }
}
