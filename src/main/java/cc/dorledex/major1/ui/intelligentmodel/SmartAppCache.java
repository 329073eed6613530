/*
 * Holds app lists in memory for the whole process through one lazily created instance: the
 * installed apps, the selected apps and icons keyed by package name. loadInstalledApps fills the
 * installed list, and searchApps scans it by name and marks each match with a sortKey that shows
 * whether it is selected. Adding or removing a selected app writes the whole selection as JSON to
 * the "accelerate_app_list" preference and then pushes it to the controller. The getters return
 * the live lists, so callers read and change the same objects the cache holds.
 */
package cc.dorledex.major1.ui.intelligentmodel;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import cc.dorledex.major1.InVpnApplication;
import cc.dorledex.major1.R;
import cc.dorledex.major1.common.util.AppListUtils;
import cc.dorledex.major1.common.util.AppLogger;
import cc.dorledex.major1.common.util.JsonUtils;
import cc.dorledex.major1.common.util.PrefsUtil;
import cc.dorledex.major1.entity.AppInfo;

import com.evtatix.inesdk.INEControler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 应用列表的缓存管理器，数据保存在内存中
 */

public class SmartAppCache {

    private static final String TAG = SmartAppCache.class.getSimpleName();

    private static SmartAppCache instance = null;

    /**
     * Fetched once when the instance is built and reused for every selection sync.
     */
    private INEControler ineControler;

    private List<AppInfo> installedApps = new ArrayList<>();

    private List<AppInfo> selectedApps = new ArrayList<>();

    private Map<String, Drawable> iconCache = new HashMap<>();

    private SmartAppCache() {
        ineControler = InVpnApplication.getInstance().getWifiController();
    }

    public static SmartAppCache getInstance() {
        // The second null check inside the lock stops two threads that both saw null from each
        // building an instance.
        if (instance == null) {
            synchronized (SmartAppCache.class) {
                if (instance == null) {
                    instance = new SmartAppCache();
                }
            }
        }
        return instance;
    }

    /**
     * Replaces every entry; a null map just empties the cache.
     */
    public void replaceIconCache(Map<String, Drawable> icons) {
        iconCache.clear();
        if (icons != null) {
            iconCache.putAll(icons);
        }
    }

    /**
     * A null context gives null; an empty or null package name, or one with no cached icon, gives
     * the default logo.
     */
    public Drawable getIcon(Context context, String packageName) {
        if (context == null) {
            return null;
        }
        if (packageName == null || packageName.length() == 0) {
            return ContextCompat.getDrawable(context, (R.drawable.pic_default_logo));
        }
        return iconCache.containsKey(packageName) ? iconCache.get(packageName)
                : ContextCompat.getDrawable(context, (R.drawable.pic_default_logo));
    }

    public void putIcon(String packageName, Drawable drawable) {
        // Null or empty names and null drawables are ignored, so this path never stores a null
        // icon.
        if (packageName == null || packageName.length() <= 0 || drawable == null) {
            return;
        }
        iconCache.put(packageName, drawable);
    }

    /**
     * Returns true only when a non-empty list was loaded; on a null context or an empty result the
     * previous list is kept unchanged.
     */
    public boolean loadInstalledApps(Context context) {
        boolean hasApps = false;
        if (context != null) {
            List<AppInfo> apps = AppListUtils.
                    getInstalledApps(context.getApplicationContext());
            AppLogger.logError(TAG, "install apps:" + apps);
            if (apps != null && apps.size() > 0) {
                installedApps.clear();
                installedApps.addAll(apps);
                hasApps = true;
            }
        }
        return hasApps;
    }

    public List<AppInfo> getInstalledApps() {
        return installedApps;
    }

    /**
     * The live list: changes made by callers bypass the preference save and controller sync.
     */
    public List<AppInfo> getSelectedApps() {
        return selectedApps;
    }

    /**
     * Copies into the existing list so references already handed out stay current; a null argument
     * throws from addAll after the list is cleared.
     */
    public void setSelectedApps(List<AppInfo> apps) {
        selectedApps.clear();
        selectedApps.addAll(apps);
    }

    public boolean hasSelectedApps() {
        return selectedApps.size() > 0;
    }

    public void addSelectedApp(Context context, AppInfo appInfo) {
        // Duplicates are found with contains, i.e. AppInfo.equals.
        if (appInfo == null || selectedApps.contains(appInfo)) {
            return;
        }
        selectedApps.add(appInfo);
        // The preference is written before the controller sync, so the saved list matches the
        // in-memory one even if the sync fails.
        PrefsUtil.saveString(context, "accelerate_app_list",
                JsonUtils.toJsonExcludingIdFields(selectedApps));
        PrefsUtil.syncAcceleratedApps(context, ineControler, selectedApps);
    }

    public void removeSelectedApp(Context context, AppInfo appInfo) {
        if (appInfo == null || !selectedApps.contains(appInfo)) {
            return;
        }
        selectedApps.remove(appInfo);
        PrefsUtil.saveString(context, "accelerate_app_list",
                JsonUtils.toJsonExcludingIdFields(selectedApps));
        PrefsUtil.syncAcceleratedApps(context, ineControler, selectedApps);
    }

    /**
     * Empties all three stores; the instance itself stays and is reused.
     */
    public void clearCache() {
        AppLogger.logError(TAG, "清除缓存数据");
        selectedApps.clear();
        installedApps.clear();
        iconCache.clear();
    }

    /**
     * Case-sensitive substring match on the app name; apps with a null name are skipped, and an
     * empty key matches every named app because contains("") is true.
     */
    public List<AppInfo> searchApps(String key) {
        List<AppInfo> result = new ArrayList<>();
        for (AppInfo appInfo : installedApps) {
            String name = appInfo.getAppName();
            if (name != null && name.contains(key)) {
                result.add(appInfo);
            }
        }
        // The sortKey is set on the shared AppInfo objects from installedApps, so it stays on them
        // after the search.
        for (AppInfo appInfo : result) {
            // Matches that are selected get sortKey 1 and the others 0; the sort in the search
            // screen uses this.
            appInfo.setSortKey(selectedApps.contains(appInfo) ? 1 : 0);
        }
        return result;
    }
}
