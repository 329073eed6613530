/*
 * Static helpers that read screen metrics and device facts from Android system services, each
 * using the Context it is given. The exception is getNetworkType, which uses the application
 * instance. Lookups that can fail return a fixed fallback instead of throwing: "" for text, a 24dp
 * estimate for the status bar, and null only for the country code. Nothing is cached, so every
 * call queries the system again.
 */
package cc.dorledex.major1.common.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;

import cc.dorledex.major1.InVpnApplication;

import java.util.Locale;

/**
 * Screen sizes and device facts: status bar height, dp, network, operator, country, app version,
 * the device's mail account and MAC address.
 */
public class DensityUtil {

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating. For
        // example, 10dp at density 2.625 is 26.25 px, giving 26, and 1.5dp at density 3 is 4.5 px,
        // giving 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dp2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // The framework's status_bar_height dimension is used when its id resolves. Otherwise the
        // height falls back to 24dp, e.g. 63 px at density 2.625.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : dpToPx(context, 24f);
    }

    /**
     * The request time, as TimeUtil.getTime.
     */
    public static long currentTime() {
        // Makes the same TimeUtil.getTime call as getCurrentTime.
        return TimeUtil.getTime();
    }

    public static long getCurrentTime() {
        return TimeUtil.getTime();
    }

    /**
     * The type of the connected network ("WIFI", "MOBILE", ...), "" when there is none.
     */
    public static String getNetworkType() {
        // Takes no Context and uses the application instance instead, so it returns "" while
        // getInstance gives null.
        Context context = InVpnApplication.getInstance();
        if (context == null) {
            return "";
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A network that exists but isn't connected also counts as none.
        if (info == null || !info.isConnected()) {
            return "";
        }
        return info.getTypeName();
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static String getOperatorName(Context context) {
        TelephonyManager tm = telephony(context);
        String name = tm == null ? null : tm.getNetworkOperatorName();
        return name == null ? "" : name;
    }

    /**
     * Mobile country code of the network, "" when unknown.
     */
    public static String getMcc(Context context) {
        TelephonyManager tm = telephony(context);
        String operator = tm == null ? null : tm.getNetworkOperator();
        // The operator string is the MCC followed by the MNC. For "12345", this returns "123" and
        // getMnc returns "45". Strings of three characters or fewer give "" from both methods.
        return operator != null && operator.length() > 3 ? operator.substring(0, 3) : "";
    }

    /**
     * Mobile network code of the network, "" when unknown.
     */
    public static String getMnc(Context context) {
        TelephonyManager tm = telephony(context);
        String operator = tm == null ? null : tm.getNetworkOperator();
        return operator != null && operator.length() > 3 ? operator.substring(3) : "";
    }

    /**
     * Lower-case country of the SIM, else of the network, else of the locale; null when none is
     * known.
     */
    public static String getCountryCode(Context context) {
        TelephonyManager tm = telephony(context);
        String country = null;
        if (tm != null) {
            country = tm.getSimCountryIso();
            if (TextUtils.isEmpty(country)) {
                country = tm.getNetworkCountryIso();
            }
        }
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        // The ISO codes and the locale country can all be empty. The result is lower-cased with
        // Locale.US so the case change doesn't depend on the device language, e.g. "DE" becomes
        // "de".
        return TextUtils.isEmpty(country) ? null : country.toLowerCase(Locale.US);
    }

    public static String getVersionName(Context context) {
        try {
            // versionName comes from the installed package info; a failed lookup gives "".
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The first mail address among the device accounts, "" when none can be read.
     */
    public static String getEmail(Context context) {
        try {
            // Returns the first account name that matches Patterns.EMAIL_ADDRESS, in the order
            // getAccounts lists them. A SecurityException, thrown when account access is denied,
            // is logged and results in "".
            for (Account account : AccountManager.get(context).getAccounts()) {
                if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                    return account.name;
                }
            }
        } catch (SecurityException e) {
            AppLogger.logError("DensityUtil", "accounts not readable");
        }
        return "";
    }

    /**
     * The Wi-Fi MAC address as the system reports it, "" when unknown.
     */
    public static String getMacAddress(Context context) {
        // WifiManager is obtained from the application context, not from whatever context was
        // passed.
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        String mac = info == null ? null : info.getMacAddress();
        return mac == null ? "" : mac;
    }
}
