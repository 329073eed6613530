// Stand-in for the Umeng push SDK (com.umeng.message.PushAgent), which can't be had here.
package com.umeng.message;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Push agent with no push server behind it. It keeps what the app gives it (register callback,
 * debug flag, aliases by type, click handler) and logs each call. register answers on the main
 * thread with a device token made once per process.
 */
public class PushAgent {

    private static final String TAG = "PushAgent";
    private static PushAgent instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> aliases = new HashMap<>();
    private final String deviceToken = UUID.randomUUID().toString().replace("-", "");
    private IUmengRegisterCallback registerCallback;
    private UmengNotificationClickHandler notificationClickHandler;
    private boolean debugMode;

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public void register(IUmengRegisterCallback callback) {
        registerCallback = callback;
        Log.i(TAG, "register");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (registerCallback != null) {
                    registerCallback.onSuccess(deviceToken);
                }
            }
        });
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
        Log.i(TAG, "setDebugMode " + debugMode);
    }

    public void onAppStart() {
        Log.i(TAG, "onAppStart");
    }

    public void addAlias(String alias, String type, UTrack.ICallBack callback) {
        synchronized (aliases) {
            aliases.put(type, alias);
        }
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
