/*
 * Gathers the client's details about an order that is being paid. Client code fills it through
 * setters before handing it on. Only orderId and orderCode can be read back here; the other values
 * are set for serialization or for the receiver.
 */
package cc.dorledex.major1.entity;

/**
 * Client-side data of an order that is being paid, handed to OrderUtils.verifyPay.
 */
public class OrderFields {

    private long orderId;
    private String orderCode;
    private String payPlatform;
    private String salePrice;
    /**
     * Display name of the goods, kept for the pay flow.
     */
    private String goodsName;
    private String preferential;
    /**
     * Item count of the order, set together with goodsName.
     */
    private int goodsCount;

    public long getOrderId() {
        return orderId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public String getOrderCode() {
        return orderCode;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    /**
     * Text naming the chosen pay platform.
     */
    public void setPayPlatform(String payPlatform) {
        this.payPlatform = payPlatform;
    }

    public void setSalePrice(String salePrice) {
        this.salePrice = salePrice;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public void setPreferential(String preferential) {
        this.preferential = preferential;
    }

    public void setGoodsCount(int goodsCount) {
        this.goodsCount = goodsCount;
    }
}
