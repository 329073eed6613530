/*
 * Builds the extra JSON for a purchase. It is write-only and read when serialized.
 */
package cc.dorledex.major1.entity;

/**
 * Extra JSON handed to a Google Play purchase: {goodsCode, userId, subscription}.
 */
public class GooglePayExtra {

    private String goodsCode;
    /**
     * Kept as a String although user ids are long elsewhere, so the caller converts it.
     */
    private String userId;
    private boolean subscription;

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setSubscription(boolean subscription) {
        this.subscription = subscription;
    }
}
