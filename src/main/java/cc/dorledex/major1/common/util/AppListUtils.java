/*
 * Builds the list of launchable apps for smart mode by asking PackageManager for every activity in
 * the launcher category, skipping this app's own package. Each kept app gets its label read once,
 * and its icon is stored in SmartAppCache as a side effect. The AppInfo built here holds only the
 * name and package, so the icon has to be looked up in the cache by package name.
 */
package cc.dorledex.major1.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import cc.dorledex.major1.entity.AppInfo;
import cc.dorledex.major1.ui.intelligentmodel.SmartAppCache;

import java.util.ArrayList;
import java.util.List;

/**
 * The installed apps the smart mode can accelerate.
 */
public class AppListUtils {

    /**
     * Every app with a launcher entry except this one, with its name and package; each icon goes
     * to SmartAppCache.
     */
    public static List<AppInfo> getInstalledApps(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<AppInfo> apps = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
            String packageName = info.activityInfo.packageName;
            if (packageName.equals(context.getPackageName())) {
                continue;
            }
            AppInfo app = new AppInfo();
            app.setPackageName(packageName);
            app.setAppName(String.valueOf(info.loadLabel(pm)));
            // An app with several launcher activities comes back once per activity. The contains
            // check, through AppInfo.equals, keeps the first entry's label, and an icon is cached
            // only for an entry that was added.
            if (!apps.contains(app)) {
                apps.add(app);
                SmartAppCache.getInstance().putIcon(packageName, info.loadIcon(pm));
            }
        }
        return apps;
    }
}
