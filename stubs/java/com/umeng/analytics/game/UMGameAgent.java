// Stand-in for the Umeng game analytics SDK (com.umeng.analytics.game.UMGameAgent).
package com.umeng.analytics.game;

import android.content.Context;
import android.util.Log;

/**
 * Game analytics agent with no server behind it: init is logged.
 */
public class UMGameAgent {

    public static void init(Context context) {
        // Only logs, unlike the real agent, which starts game analytics.
        Log.i("UMGameAgent", "init " + context.getPackageName());
    }
}
