// Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics): only
// AndroidX-based versions are served.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Analytics with no server behind it. It keeps the user id and logs each event with its
 * parameters.
 */
public class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private String userId;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setUserId(String id) {
        userId = id;
        Log.i(TAG, "setUserId " + id);
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (String key : params.keySet()) {
                sb.append(key).append('=').append(params.get(key)).append(' ');
            }
        }
        // Only written to the log; Firebase Analytics records the event for upload to its servers.
        Log.i(TAG, "logEvent " + name + " user " + userId + " " + sb.toString().trim());
    }
}
