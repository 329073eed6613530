// Stand-in for the Umeng push SDK (com.umeng.message.PushAgent), which can't be had here.
package com.umeng.message;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

/**
 * Push agent with no push server behind it. It keeps the click handler and logs each call.
 * register answers on the main thread with a device token made once per process.
 */
public class PushAgent {

    private static final String TAG = "PushAgent";
    private static PushAgent instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A fresh random token per process, unlike the real SDK, whose token comes from its push
     * server.
     */
    private final String deviceToken = UUID.randomUUID().toString().replace("-", "");
    private UmengNotificationClickHandler notificationClickHandler;

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public void register(final IUmengRegisterCallback callback) {
        Log.i(TAG, "register");
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Registration always succeeds here, so onFailure is never called.
                callback.onSuccess(deviceToken);
            }
        });
    }

    public void setDebugMode(boolean debugMode) {
        Log.i(TAG, "setDebugMode " + debugMode);
    }

    public void onAppStart() {
        Log.i(TAG, "onAppStart");
    }

    public void addAlias(String alias, String type, UTrack.ICallBack callback) {
        Log.i(TAG, "addAlias " + alias + " type " + type);
        if (callback != null) {
            callback.onMessage(true, "alias set");
        }
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        notificationClickHandler = handler;
        Log.i(TAG, "setNotificationClickHandler");
    }
}
