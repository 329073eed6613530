/*
 * Logging gate: both methods drop the message unless isLog is true. String.valueOf turns a null
 * message into the text "null" instead of failing.
 */
package com.evtatix.inesdk.utils;

import android.util.Log;

/**
 * The SDK's log, written only while isLog is on (INEControler.switchLog).
 */
public class InnerLog {

    public static boolean isLog = false;

    public static void e(String tag, String msg) {
        if (isLog) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (isLog) {
            Log.i(tag, String.valueOf(msg));
        }
    }
}
