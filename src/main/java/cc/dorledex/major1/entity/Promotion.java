/*
 * Holds one promotion's content: a discount price kept as the server's text, or the goods offered,
 * filled through the setters.
 */
package cc.dorledex.major1.entity;

import java.util.List;

/**
 * Content of a sales promotion: a discount price or a list of goods; read with
 * PromotionDeserializer.
 */
public class Promotion {

    /**
     * A String, so no number parsing or rounding happens when the price is read or shown.
     */
    private String discountPrice;
    private List<PromotionGoods> goodsList;

    public String getDiscountPrice() {
        return discountPrice;
    }

    public void setDiscountPrice(String discountPrice) {
        this.discountPrice = discountPrice;
    }

    public void setGoodsList(List<PromotionGoods> goodsList) {
        this.goodsList = goodsList;
    }
}
