// Stand-in for Sensors Analytics (com.sensorsdata.analytics.android.sdk.SensorsDataAPI): the
// served versions (4.3.6, 5.2.1) have no sharedInstance(Context, String, String, DebugMode).
package com.sensorsdata.analytics.android.sdk;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Event tracking with no server behind it. It keeps the login id and the running event timers, and
 * logs its set-up and every event with its properties. trackTimerEnd adds the timed seconds as
 * "event_duration".
 */
public class SensorsDataAPI {

    private static final String TAG = "SensorsDataAPI";
    private static SensorsDataAPI instance;

    private final Map<String, Long> timers = new HashMap<>();
    private String loginId;

    public enum DebugMode {
        DEBUG_OFF
    }

    public enum AutoTrackEventType {
        APP_START, APP_END, APP_VIEW_SCREEN, APP_CLICK
    }

    public static synchronized SensorsDataAPI sharedInstance(Context context, String serverUrl,
                                                             String configureUrl, DebugMode debugMode) {
        // Only logs the server and configure URLs, unlike the real SDK, which uploads tracked
        // events to serverUrl.
        Log.i(TAG, "set up: server " + serverUrl + ", configure " + configureUrl + ", " + debugMode);
        return sharedInstance(context);
    }

    public static synchronized SensorsDataAPI sharedInstance(Context context) {
        if (instance == null) {
            instance = new SensorsDataAPI();
        }
        return instance;
    }

    public void enableAutoTrack(List<AutoTrackEventType> eventTypes) {
        // Only logged here; the real SDK then records these events on its own.
        Log.i(TAG, "enableAutoTrack " + eventTypes);
    }

    public synchronized void login(String loginId) {
        this.loginId = loginId;
        Log.i(TAG, "login " + loginId);
    }

    public void track(String eventName, JSONObject properties) {
        // Events are only logged and never stored or sent, unlike the real SDK, which queues and
        // uploads them.
        Log.i(TAG, "track " + eventName + " " + properties + " login " + loginId);
    }

    public void trackInstallation(String eventName, JSONObject properties) {
        track(eventName, properties);
    }

    public void profileSet(JSONObject properties) {
        Log.i(TAG, "profileSet " + properties + " login " + loginId);
    }

    public synchronized void trackTimerBegin(String eventName) {
        timers.put(eventName, SystemClock.elapsedRealtime());
    }

    public void trackTimerEnd(String eventName, JSONObject properties) {
        Long start;
        synchronized (this) {
            start = timers.remove(eventName);
        }
        JSONObject event = properties != null ? properties : new JSONObject();
        if (start != null) {
            try {
                event.put("event_duration", (SystemClock.elapsedRealtime() - start) / 1000.0);
            } catch (JSONException e) {
                Log.w(TAG, e);
            }
        }
        track(eventName, event);
    }
}
