// Stand-in for the Umeng push SDK's click handler (com.umeng.message.UmengNotificationClickHandler).
package com.umeng.message;

import android.content.Context;
import android.util.Log;

import com.umeng.message.entity.UMessage;

/**
 * Handles a tap on a push notification that carries a custom action. The app overrides
 * dealWithCustomAction; this default only logs.
 */
public class UmengNotificationClickHandler {

    public void dealWithCustomAction(Context context, UMessage msg) {
        Log.i("UmengNotificationClick", "dealWithCustomAction " + (msg != null ? msg.custom : null));
    }
}
