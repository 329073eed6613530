/*
 * Reports on the running app through Android system services and its own manifest: whether its
 * task or process is in front, its Wi-Fi IPv4 address as dotted text, and integer or string
 * meta-data values. The methods are static and share no state beyond the log tag, so they can be
 * called in any order. The meta-data readers return the caller's default when the key is absent,
 * the value's type does not fit, or the lookup throws.
 */
package cc.dorledex.major1.common.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * 获得App所处的状态:前台/后台/无界面运行
 */
@SuppressWarnings("all")
public class AppStateUtils {
    private static String TAG = "AppStateUtils";

    /**
     * Looks only at the most recent task and is true when that task's top activity belongs to this
     * package; an empty task list gives false.
     */
    public static boolean isAppOnTop(Context context) {
        String packageName = context.getPackageName();
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfoList = activityManager.getRunningTasks(1);
        if (taskInfoList.size() > 0) {
            // 应用程序位于堆栈的顶层
            if (packageName.equals(taskInfoList.get(0).topActivity.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the process whose name equals the package name counts, and only at importance
     * FOREGROUND or VISIBLE; a null process list gives false.
     */
    public static boolean isAppForeground(Context context) {
        boolean isForeground = false;
        String packageName = context.getPackageName();
        ActivityManager am =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list
                = am.getRunningAppProcesses();
        if (list != null) {
            for (ActivityManager.RunningAppProcessInfo appProcessInfo : list) {
                if (appProcessInfo.processName.equals(packageName)) {
                    if (appProcessInfo.importance
                            == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                            || appProcessInfo.importance
                            == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                        isForeground = true;
                    }
                }
            }
        }
        return isForeground;
    }

    public static String getLocalIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.
                getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        return intToIpString(ipAddress);
    }

    private static String intToIpString(int i) {
        return (i & 0xFF) + "." +
                ((i >> 8) & 0xFF) + "." +
                ((i >> 16) & 0xFF) + "." +
                (i >> 24 & 0xFF);
    }

    /**
     * A String value is parsed, so "42" gives 42 while "abc" keeps the default; an Integer is used
     * as is; any other type or a missing key keeps the default.
     */
    public static int getMetaDataInt(Context context, String key, int defaultValue) {
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // A null metaData throws here, and the generic catch below then returns the default.
            Object obj = appInfo.metaData.get(key);
            if (obj instanceof String) {
                AppLogger.logError(TAG, key + "====obj instanceof String======>" + obj);
                try {
                    defaultValue = Integer.valueOf((String) obj);
                } catch (NumberFormatException exp) {
                    // Do nothing.
                }
            } else if (obj instanceof Integer) {
                AppLogger.logError(TAG, key + "====obj instanceof Integer======>" + obj);
                defaultValue = (Integer) obj;
            } else {
                AppLogger.logError(TAG, key + "====defaultValue======>" + defaultValue);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            AppLogger.logError(TAG, key + "====获取渠道号出错了======>" + e.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return defaultValue;
    }

    /**
     * Any non-null value becomes text through String.valueOf, so an Integer 5 returns "5"; a
     * missing key or an exception keeps the default.
     */
    public static String getMetaDataString(Context context, String key, String defaultValue) {
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Object obj = appInfo.metaData.get(key);
            if (obj != null) {
                defaultValue = String.valueOf(obj);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            AppLogger.logError(TAG, key + "====获取渠道号出错了======>" + e.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return defaultValue;
    }
}
