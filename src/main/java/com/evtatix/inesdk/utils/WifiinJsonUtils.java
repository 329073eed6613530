/*
 * Wraps one shared Gson instance, which is thread-safe, and turns any parse error into null.
 */
package com.evtatix.inesdk.utils;

import com.google.gson.Gson;

/**
 * JSON to objects with gson.
 */
public class WifiinJsonUtils {

    private static final Gson GSON = new Gson();

    /**
     * @return the object, or null when the text is empty or not JSON of that shape
     */
    public static <T> T JsonToObj(String json, Class<T> cls) {
        try {
            // Gson also returns null, without throwing, for null or empty input.
            return GSON.fromJson(json, cls);
        } catch (Exception e) {
            return null;
        }
    }
}
