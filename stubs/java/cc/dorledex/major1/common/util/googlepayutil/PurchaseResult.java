// Stand-in for Google Play billing: a finished purchase as the billing helper hands it over.
package cc.dorledex.major1.common.util.googlepayutil;

/**
 * A purchase: its item type ("subs" or "inapp"), the purchase JSON as the store sent it (with the
 * store's "orderId") and the store's signature of that JSON.
 */
public class PurchaseResult {

    private final String itemType;
    private final String originalJson;
    private final String signature;

    PurchaseResult(String itemType, String originalJson, String signature) {
        this.itemType = itemType;
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getItemType() {
        return itemType;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
