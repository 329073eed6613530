/*
 * Carries the price, currency and purchase proof of one payment as plain getter and setter fields,
 * encoded as JSON into VerifyParams.extra so the payment details travel with a stored
 * verification.
 */
package cc.dorledex.major1.entity;

/**
 * Price, currency and Google Play proof of a purchase, stored as JSON in VerifyParams.extra.
 */
public class PayDynData {

    /**
     * A double, so a price with cents keeps its fraction through the JSON round trip; binary
     * fractions are inexact, so compare prices with a tolerance rather than ==.
     */
    private double salePrice;
    private String currency;
    private String signature;
    private String signData;
    private String payAccount;

    public double getSalePrice() {
        return salePrice;
    }

    public void setSalePrice(double salePrice) {
        this.salePrice = salePrice;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getSignData() {
        return signData;
    }

    public void setSignData(String signData) {
        this.signData = signData;
    }

    public String getPayAccount() {
        return payAccount;
    }

    public void setPayAccount(String payAccount) {
        this.payAccount = payAccount;
    }
}
