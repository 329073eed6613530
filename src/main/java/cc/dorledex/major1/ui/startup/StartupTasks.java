/*
 * Queues one background task that runs three startup steps in order: restore the saved app
 * selection into SmartAppCache, load the installed apps, then start the network probe.
 */
package cc.dorledex.major1.ui.startup;

import android.content.Context;

import cc.dorledex.major1.common.util.AppConstants;
import cc.dorledex.major1.common.util.JsonUtils;
import cc.dorledex.major1.common.util.PrefsUtil;
import cc.dorledex.major1.common.util.TaskExecutor;
import cc.dorledex.major1.entity.AppInfo;
import cc.dorledex.major1.ui.intelligentmodel.SmartAppCache;
import cc.dorledex.major1.ui.speedtest.SpeedTestManager;

import java.util.List;

/**
 * Work started once the main screen is up, off the UI thread: the saved smart-mode app selection
 * is restored, the installed apps are loaded, and the network probe tasks run.
 */
public class StartupTasks {

    public static void run(final Context context) {
        TaskExecutor.execute2(new Runnable() {
            @Override
            public void run() {
                SmartAppCache cache = SmartAppCache.getInstance();
                // When the pref is absent, the given default is parsed; only a non-null list
                // replaces the cache's selection, otherwise the cache keeps what it has.
                List<AppInfo> selected = JsonUtils.jsonToList(
                        PrefsUtil.getString(context, AppConstants.accelerateAppList, ""), AppInfo[].class);
                if (selected != null) {
                    cache.setSelectedApps(selected);
                }
                // The steps run one after another on the same thread, so the probe starts only
                // after the installed apps have loaded.
                cache.loadInstalledApps(context);
                SpeedTestManager.startProbe(context);
            }
        });
    }
}
