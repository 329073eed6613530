// Stand-in for the AppsFlyer SDK (com.appsflyer.AppsFlyerLib): the served 4.8.13 has these calls,
// but its startTracking reports to the vendor's hosts, which are not reachable from here.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Install and event tracking with no server behind it. It keeps the dev key and the customer user
 * id, and logs each call.
 */
public class AppsFlyerLib {

    private static final String TAG = "AppsFlyerLib";
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private String devKey;
    private String customerUserId;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        // The listener is ignored; the AppsFlyer SDK delivers conversion data to it.
        this.devKey = devKey;
        Log.i(TAG, "init " + devKey);
        return this;
    }

    public void reportTrackSession(Context context) {
        Log.i(TAG, "reportTrackSession " + context.getClass().getName());
    }

    public void enableUninstallTracking(String senderId) {
        Log.i(TAG, "enableUninstallTracking " + senderId);
    }

    public void startTracking(Application application) {
        // Only logs; the SDK reports the session to AppsFlyer's servers.
        Log.i(TAG, "startTracking " + application.getPackageName() + (devKey != null ? "" : ": not initialised"));
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
        Log.i(TAG, "setCustomerUserId " + id);
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i(TAG, "trackEvent " + eventName + " " + eventValues + " user " + customerUserId);
    }
}
