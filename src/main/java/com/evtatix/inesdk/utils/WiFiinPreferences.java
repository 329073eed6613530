/*
 * Thin wrappers over one private SharedPreferences file. Each call asks the context for the file
 * again, and Android serves it from its cache after the first load.
 */
package com.evtatix.inesdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own preferences.
 */
public class WiFiinPreferences {

    private static final String NAME = "ine_sdk";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the value, or null when not set
     */
    public static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        // apply writes to disk in the background, but the new value is visible to reads at once.
        prefs(context).edit().putBoolean(key, value).apply();
    }
}
