/*
 * Static helpers whose only shared state is the list of helper program names. domainResolve and
 * getEncryptordec turn failures into null, and copyAssets logs and skips any program it can't
 * copy. Callers must check results themselves.
 */
package com.evtatix.inesdk.utils;

import android.content.Context;
import android.util.Base64;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Name resolving, the authKey codec, and installing the helper programs.
 */
public class Utils {

    private static final String TAG = "Utils";

    private static final String[] EXECUTABLES = {"ine-pdd", "ine-res", "ine-tul", "ine-lol", "ine-tus"};

    /**
     * @return the address of the host name (or the address itself), null when it can't be resolved
     */
    public static String domainResolve(String host) {
        try {
            // getByName may block on a DNS lookup, so this belongs off the main thread. A literal
            // address comes back without a lookup.
            return InetAddress.getByName(host).getHostAddress();
        } catch (Exception e) {
            InnerLog.e(TAG, "domainResolve " + host + ": " + e);
            return null;
        }
    }

    /**
     * Decodes the authKey the server sends (Base64 of the JSON {encryptKey, encryptType, userId,
     * orderId}) and ConfigUtils.INE_TUN: Base64 of UTF-8 text. Every caller decodes (encrypt
     * false).
     *
     * @return the text, null when it is not Base64
     */
    public static String getEncryptordec(String text, boolean encrypt) {
        try {
            // Bad Base64 makes decode throw IllegalArgumentException, which becomes null. Bytes
            // that aren't valid UTF-8 decode to replacement characters instead of failing.
            return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Copies the helper programs for the ABI (assets folder named by it) into Constants.Path.BASE.
     */
    public static void copyAssets(Context context, String abi) {
        byte[] buffer = new byte[8192];
        // Each program is copied on its own, so a missing asset skips just that file.
        // FileOutputStream overwrites an older copy.
        for (String name : EXECUTABLES) {
            try (InputStream in = context.getAssets().open(abi + "/" + name);
                 OutputStream out = new FileOutputStream(Constants.Path.BASE + name)) {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } catch (Exception e) {
                InnerLog.e(TAG, "copyAssets " + abi + "/" + name + ": " + e);
            }
        }
    }
}
