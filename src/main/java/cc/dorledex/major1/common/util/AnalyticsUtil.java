/*
 * Forwards events, user identity and purchases to three analytics SDKs through static calls that
 * keep no state of their own. Every event goes through track, which wraps the property map in a
 * JSONObject for Sensors; trackEvent and logEvent only pass their arguments on to it. A user id
 * reaches the SDKs through setUserId, where only the AppsFlyer call depends on the saved switch.
 * initTracking sets the AppsFlyer user without checking that switch. The line-name helpers flatten
 * a line's localized names into one string for use as an event property.
 */
package cc.dorledex.major1.common.util;

import android.content.Context;
import android.os.Bundle;

import cc.dorledex.major1.entity.VpnLineName;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands events and the user to the analytics SDKs: events and user properties to Sensors, the
 * user id to all three, purchases to AppsFlyer and Firebase. AppsFlyer is used only while the
 * "apps_flyer_switch" setting is 1, as the app starts it only then.
 */
public class AnalyticsUtil {

    private static final String TAG = AnalyticsUtil.class.getSimpleName();

    /**
     * A null map becomes an empty JSONObject, so Sensors always gets a properties object. The
     * JSONObject is built from the map's entries at this call.
     */
    public static void track(Context context, String event, Map<String, Object> properties) {
        SensorsDataAPI.sharedInstance(context).track(event,
                properties == null ? new JSONObject() : new JSONObject(properties));
    }

    public static void trackEvent(Context context, String event, Map<String, Object> properties) {
        track(context, event, properties);
    }

    public static void logEvent(Context context, String event, Map<String, Object> properties) {
        track(context, event, properties);
    }

    /**
     * The switch is read on every call, so a changed value applies to the next call. A missing
     * value counts as 0, which is off.
     */
    private static boolean appsFlyerOn(Context context) {
        return PrefsUtil.getInt(context, AppConstants.appsFlyerSwitch, 0) == 1;
    }

    /**
     * Ids of 0 or less (no user) are not passed on.
     */
    public static void setUserId(Context context, Long userId) {
        // A null id is treated like a non-positive one, so a logged-out state never reaches any of
        // the SDKs.
        if (userId == null || userId <= 0) {
            return;
        }
        // All three SDKs get the same decimal string, e.g. 1024L becomes "1024", so the user
        // records match across them.
        String id = String.valueOf(userId);
        SensorsDataAPI.sharedInstance(context).login(id);
        FirebaseAnalytics.getInstance(context).setUserId(id);
        if (appsFlyerOn(context)) {
            AppsFlyerLib.getInstance().setCustomerUserId(id);
        }
    }

    public static void identifyUser(Context context, Long userId) {
        setUserId(context, userId);
    }

    /**
     * Sets the account's VIP state and login type as Sensors user properties.
     */
    public static void refreshUserProperties(Context context) {
        // If a put throws, the error is logged and the properties put before it are still sent to
        // profileSet. For example, a failure on login_type still sends is_vip and vip_end_time.
        AccountUtil account = AccountUtil.getInstance();
        JSONObject properties = new JSONObject();
        try {
            properties.put("is_vip", account.isVip(context));
            properties.put("vip_end_time", account.getExpireTime(context));
            properties.put("login_type", account.getLoginType(context));
        } catch (JSONException e) {
            AppLogger.logError(TAG, e.getMessage());
        }
        SensorsDataAPI.sharedInstance(context).profileSet(properties);
    }

    public static void reportLogin(Context context) {
        // These are the same login_type and is_vip values that refreshUserProperties sets, sent
        // here as a one-off Login event. AppsFlyer gets only a bare af_login with no properties,
        // and only while its switch is on.
        Map<String, Object> properties = new HashMap<>();
        properties.put("login_type", AccountUtil.getInstance().getLoginType(context));
        properties.put("is_vip", AccountUtil.getInstance().isVip(context));
        track(context, "Login", properties);
        if (appsFlyerOn(context)) {
            AppsFlyerLib.getInstance().trackEvent(context, "af_login", new HashMap<String, Object>());
        }
    }

    /**
     * Called while AppsFlyer starts: gives it the logged-in user.
     */
    public static void initTracking(Context context) {
        // Unlike setUserId, this skips the switch check and touches only AppsFlyer. Null and
        // non-positive ids are skipped the same way.
        Long userId = AccountUtil.getInstance().getUserId(context);
        if (userId != null && userId > 0) {
            AppsFlyerLib.getInstance().setCustomerUserId(String.valueOf(userId));
        }
    }

    public static void logPurchase(Context context, String contentType, double revenue, String currency) {
        // Firebase always gets its purchase event; AppsFlyer gets one only with the switch on.
        // Both carry the same numbers under each SDK's own keys, e.g. revenue 9.99 becomes
        // af_revenue=9.99 and value=9.99.
        if (appsFlyerOn(context)) {
            Map<String, Object> values = new HashMap<>();
            values.put("af_revenue", revenue);
            values.put("af_currency", currency);
            values.put("af_content_type", contentType);
            AppsFlyerLib.getInstance().trackEvent(context, "af_purchase", values);
        }
        Bundle bundle = new Bundle();
        bundle.putDouble("value", revenue);
        bundle.putString("currency", currency);
        bundle.putString("item_category", contentType);
        FirebaseAnalytics.getInstance(context).logEvent("purchase", bundle);
    }

    /**
     * A line's names as one event value, e.g. "zh:本地,en:Local".
     */
    public static String joinLineNames(List<VpnLineName> names) {
        // Null entries are skipped, and a comma goes before every name except the first, so
        // [zh:本地, null, en:Local] gives "zh:本地,en:Local". A null or empty list gives "".
        StringBuilder sb = new StringBuilder();
        if (names != null) {
            for (VpnLineName name : names) {
                if (name != null) {
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(name.getLanguage()).append(":").append(name.getName());
                }
            }
        }
        return sb.toString();
    }

    public static String formatParam(List<VpnLineName> names) {
        return joinLineNames(names);
    }

    /**
     * Returns exactly what joinLineNames returns; nothing is escaped or removed.
     */
    public static String sanitize(List<VpnLineName> names) {
        return joinLineNames(names);
    }
}
