// Stand-in for Google Play billing (the app's helper over the Play billing service), which can't
// be had here. It answers "unpaid": only a test's own call lets a purchase go through.
package cc.dorledex.major1.common.util.googlepayutil;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * Billing with no store behind it. Set-up is done once init has run; subscriptions are supported,
 * and the store account owns the subscriptions it sold, none unless a test allowed a purchase. A
 * purchase starts the store's screen for result, request code 12289; the store's answer rides in
 * that intent's extras, and the screen (the host) hands them back as its result, which the
 * activity passes to handleActivityResult. The answer is unpaid (no purchase: error -1002, -1005
 * when the buyer backs out) unless a test has called {@link #approveNextPurchase()}: then the
 * store pays and returns the purchase JSON with an "orderId", signed by {@link PurchaseSigner}.
 */
public class GooglePayHelper {

    private static final String TAG = "GooglePayHelper";
    private static final int REQUEST_CODE = 12289;
    private static final int RESULT_OK = 1;
    private static final int RESULT_FAILED = 0;
    private static final int BAD_RESPONSE = -1002;
    private static final int USER_CANCELLED = -1005;
    private static final int BILLING_ERROR = 6;
    private static final String STORE_ACTION = "com.android.vending.billing.PURCHASE";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    private static boolean nextPurchaseApproved;
    // The store account's subscriptions, by SKU: those sold here.
    private static final Set<String> ownedSubscriptions = new HashSet<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Activity activity;
    private boolean setupDone;
    private PurchaseCallback pendingCallback;
    private String pendingItemType;

    public interface SubscriptionCallback {
        /**
         * @param result 1 when the query worked
         */
        void onQueryResult(int result, boolean hasSub, boolean autoRenew);
    }

    public interface PurchaseCallback {
        /**
         * @param result 1 when the purchase was paid; else errorCode says why not
         */
        void onPurchaseResult(int result, String msg, PurchaseResult purchaseResult, int errorCode);
    }

    /**
     * For tests only: the next purchase is paid.
     */
    public static synchronized void approveNextPurchase() {
        nextPurchaseApproved = true;
    }

    private static synchronized boolean takeApproval() {
        boolean approved = nextPurchaseApproved;
        nextPurchaseApproved = false;
        return approved;
    }

    public void init(Activity activity, String base64PublicKey) {
        this.activity = activity;
        setupDone = true;
        Log.i(TAG, "init, key " + (base64PublicKey == null || base64PublicKey.isEmpty() ? "empty" : "given"));
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    public boolean isSubscriptionsSupported() {
        return setupDone;
    }

    public void queryOwnedSubscription(String sku, final SubscriptionCallback callback) {
        final boolean owned = ownedSubscriptions.contains(sku);
        Log.i(TAG, "queryOwnedSubscription " + sku + ": " + (owned ? "owned, renewing" : "not owned"));
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A subscription sold here renews automatically.
                callback.onQueryResult(RESULT_OK, owned, owned);
            }
        });
    }

    public void purchase(String sku, String itemType, List<String> oldSkus, PurchaseCallback callback,
                         String extraJson) {
        pendingCallback = callback;
        pendingItemType = itemType;
        Intent store = new Intent(STORE_ACTION).putExtra("ITEM_ID", sku).putExtra("ITEM_TYPE", itemType);
        if (takeApproval()) {
            String originalJson = purchaseJson(sku, itemType, extraJson);
            store.putExtra(RESPONSE_CODE, 0);
            store.putExtra(PURCHASE_DATA, originalJson);
            store.putExtra(DATA_SIGNATURE, PurchaseSigner.sign(originalJson));
            if ("subs".equalsIgnoreCase(itemType)) {
                ownedSubscriptions.add(sku);
            }
            Log.i(TAG, "purchase " + sku + " (" + itemType + "): paid " + originalJson);
        } else {
            store.putExtra(RESPONSE_CODE, BILLING_ERROR);
            Log.i(TAG, "purchase " + sku + " (" + itemType + "): not paid");
        }
        activity.startActivityForResult(store, REQUEST_CODE);
    }

    private String purchaseJson(String sku, String itemType, String extraJson) {
        Random random = new Random();
        JSONObject json = new JSONObject();
        try {
            json.put("orderId", String.format(Locale.US, "GPA.%04d-%04d-%04d-%05d",
                    random.nextInt(10000), random.nextInt(10000), random.nextInt(10000), random.nextInt(100000)));
            json.put("packageName", activity.getPackageName());
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("developerPayload", extraJson);
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("autoRenewing", "subs".equalsIgnoreCase(itemType));
        } catch (JSONException e) {
            Log.w(TAG, e);
        }
        return json.toString();
    }

    /**
     * @return true when the result belonged to a purchase started here
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || pendingCallback == null) {
            return false;
        }
        PurchaseCallback callback = pendingCallback;
        pendingCallback = null;
        String originalJson = data != null ? data.getStringExtra(PURCHASE_DATA) : null;
        String signature = data != null ? data.getStringExtra(DATA_SIGNATURE) : null;
        if (resultCode == Activity.RESULT_OK && originalJson != null && signature != null) {
            callback.onPurchaseResult(RESULT_OK, "Success",
                    new PurchaseResult(pendingItemType, originalJson, signature), 0);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            callback.onPurchaseResult(RESULT_FAILED, "User canceled.", null, USER_CANCELLED);
        } else {
            callback.onPurchaseResult(RESULT_FAILED, "No purchase.", null, BAD_RESPONSE);
        }
        return true;
    }

    public void consume(PurchaseResult purchaseResult) {
        Log.i(TAG, "consume " + (purchaseResult != null ? purchaseResult.getOriginalJson() : null));
    }

    public void dispose() {
        handler.removeCallbacksAndMessages(null);
        setupDone = false;
        pendingCallback = null;
        activity = null;
        Log.i(TAG, "dispose");
    }
}
