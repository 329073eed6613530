/*
 * Stores everything needed to send one payment verification again: the user and order ids, the
 * order code, the pay platform with its proof (paypalId, sign, verification), a category, and the
 * PayDynData JSON in extra. It is a plain mutable bean; any field left unset when it is stored
 * stays 0 or null.
 */
package cc.dorledex.major1.entity;

/**
 * A payment verification kept in RuleFileCache for a resend, keyed by user id and order id.
 */
public class VerifyParams {

    private long userId;
    private long orderId;
    private String orderCode;
    private String payPlatform;
    private String paypalId;
    private String sign;
    private String verification;
    private String category;
    /** Encoded PayDynData JSON. */
    private String extra;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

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

    public String getPayPlatform() {
        return payPlatform;
    }

    public void setPayPlatform(String payPlatform) {
        this.payPlatform = payPlatform;
    }

    public String getPaypalId() {
        return paypalId;
    }

    public void setPaypalId(String paypalId) {
        this.paypalId = paypalId;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getVerification() {
        return verification;
    }

    public void setVerification(String verification) {
        this.verification = verification;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    /**
     * Leaves out paypalId, sign, verification and extra, so proof and payment data never appear in
     * a log line built from toString.
     */
    @Override
    public String toString() {
        return "VerifyParams{userId=" + userId + ", orderId=" + orderId + ", orderCode=" + orderCode
                + ", payPlatform=" + payPlatform + ", category=" + category + "}";
    }
}
