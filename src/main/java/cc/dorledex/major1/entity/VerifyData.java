/*
 * Bundles the proof of one purchase for verification. For Google Play it fills signature, signData
 * and payAccount; edition, sign and paypalId are further values of the same request. edition has
 * only a setter and paypalId only a getter, and nothing in this class assigns paypalId.
 */
package cc.dorledex.major1.entity;

/**
 * Purchase proof sent to the payment verification: for Google Play the signature, the signed
 * purchase JSON and the account.
 */
public class VerifyData {

    private String signature;
    private String signData;
    private String payAccount;
    private String edition;
    private String sign;
    private String paypalId;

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

    public void setEdition(String edition) {
        this.edition = edition;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getPaypalId() {
        return paypalId;
    }
}
