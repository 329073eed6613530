/*
 * Application subclass that sets up process-wide state and third-party SDKs in onCreate and keeps
 * a list of the app's activities. onCreate first activates Facebook app events, but only in the
 * main process or when the process name can't be read. It then stores the singleton, the activity
 * list and the locale, and runs the remaining SDK setups in a fixed order. It marks itself
 * initialized only after all of them return. Activities join and leave the list through
 * addActivity and removeActivity, and onConfigurationChanged, finishVipActivities and
 * hasMainActivity read it.
 */
package cc.dorledex.major1;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Process;
import android.support.multidex.MultiDex;
import android.text.TextUtils;

import cc.dorledex.major1.common.util.AccountUtil;
import cc.dorledex.major1.common.util.AnalyticsUtil;
import cc.dorledex.major1.common.util.AppConstants;
import cc.dorledex.major1.common.util.AppLogger;
import cc.dorledex.major1.common.util.LinkRouter;
import cc.dorledex.major1.common.util.PrefsUtil;
import cc.dorledex.major1.common.util.ServicePath;
import cc.dorledex.major1.jni.JNI;
import cc.dorledex.major1.ui.MyVipActivity;
import cc.dorledex.major1.ui.main.MainActivity;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;
import com.evtatix.inesdk.INEControler;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class InVpnApplication extends Application {

  private static final String TAG = InVpnApplication.class.getSimpleName();

  /**
   * Set in initBasics during onCreate, so getInstance returns null before then.
   */
  private static InVpnApplication instance;
  public static String connectHost;
  public static String locale;
  /**
   * Created in initBasics. addActivity, removeActivity and finishVipActivities use it without a
   * null check, so they need onCreate to have run first. addActivity does not check for
   * duplicates.
   */
  private List<Activity> activities;

  public static Boolean enabled = false;

  private INEControler wifiController;

  /**
   * Set only after every init step in onCreate has returned, so it stays false if one of them
   * throws.
   */
  private static boolean initialized;

  /**
   * Written by the lifecycle callback: true from an activity's onResume to its onPause. When one
   * activity replaces another, it briefly reads false between the old pause and the new resume.
   */
  private static boolean resumed;

  public static InVpnApplication getInstance() {
    return instance;
  }

  public INEControler getWifiController() {
    return wifiController;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Runs before initBasics, so it cannot rely on instance or the activity list.
    initInMainProcess();

    // initBasics sets instance and the activity list that the other methods read, so it precedes
    // the SDK setups.
    initBasics();
    initWifiController();
    initPush();
    initUmeng();
    initSensorsData();
    initNoop();
    registerLifecycleCallbacks();

    initAppsFlyer();
    initialized = true;
  }

  private void initInMainProcess() {
    String processName = readProcessCmdline(Process.myPid());
    // A null name, from an unreadable cmdline, counts as the main process, so Facebook activation
    // still runs in that case.
    if (processName == null || processName.equalsIgnoreCase(getPackageName())) {
      activateFacebook();
    }
  }

  private void initAppsFlyer() {

    // Every callback body is empty, so conversion and attribution results arrive but are dropped.
    AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {

      @Override
      public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
        //成功获取
      }

      @Override
      public void onInstallConversionFailure(String errorMessage) {
        //获取失败
      }

      @Override
      public void onAppOpenAttribution(Map<String, String> attributionData) {
        //APP重新打开，启动的获取
      }

      @Override
      public void onAttributionFailure(String errorMessage) {
        //在这里收到错误回调
      }
    };

    //根据开关，是否开启appsFlyer
    final int appsFlyerSwitch =
        PrefsUtil.getInt(getApplicationContext(), "apps_flyer_switch", 0);
    // Only a stored value of 1 starts the SDK. The default 0, used when the key was never written,
    // leaves it off.
    if (appsFlyerSwitch == 1) {
      //注册你的回调
      AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", conversionListener, getApplicationContext());
    }
  }

  private void initBasics() {
    instance = this;
    activities = new ArrayList<>();
    // Locale.toString gives forms such as "en_US". onConfigurationChanged refreshes this value.
    locale = Locale.getDefault().toString();
    JNI.getInstance().verified(getApplicationContext());
    String pathSegment = getCacheDir().getParent();
    // The static format is overwritten with its own result. With "%s/x" and a parent of
    // "/data/data/cc.dorledex.major1", it becomes "/data/data/cc.dorledex.major1/x".
    AppConstants.databasePathFormat =
        String.format(AppConstants.databasePathFormat, pathSegment);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    locale = Locale.getDefault().toString();
    AppLogger.logError(TAG, "新语言：" + locale);
    // An unset preference reads as "auto", the same as choosing it.
    String language = PrefsUtil.getString(getApplicationContext(), "language", "auto");
    // Only in auto mode are all tracked activities finished. With a fixed language, only the
    // locale field changes. The comparison ignores case.
    if ("auto".equalsIgnoreCase(language)) {
      AppLogger.logError(TAG, "auto 关闭所有activity");
      if (activities != null && activities.size() > 0) {
        for (Activity activity : activities) {
          if (activity != null) {
            activity.finish();
          }
        }
      }
    }
  }

  private void initWifiController() {
    wifiController = INEControler.getInstance(InVpnApplication.this.getApplicationContext());
    wifiController.switchLog(false);
  }

  private void activateFacebook() {
    AppEventsLogger.activateApp(this);
  }

  private void initPush() {
    PushAgent mPushAgent = PushAgent.getInstance(this);
    mPushAgent.register(new IUmengRegisterCallback() {

      @Override
      public void onSuccess(String deviceToken) {
        //注册成功会返回device token
        AppLogger.logError(TAG, "device token:" + deviceToken);
      }

      @Override
      public void onFailure(String s, String s1) {
        //注册失败会返回错误信息
        AppLogger.logError(TAG, "umeng push register erro:s" + s + ",s1:" + s1);
      }
    });
    mPushAgent.setDebugMode(false);
    UmengNotificationClickHandler notificationClickHandler =
        new UmengNotificationClickHandler() {
          // Only custom actions reach this handler. A null message is ignored, and any other
          // message is handed to LinkRouter.openMessage with the receiving context.
          @Override public void dealWithCustomAction(Context context, UMessage msg) {
            if (msg != null) {
              AppLogger.logError(TAG, "消息：" + msg.custom);
              LinkRouter.openMessage(context, msg);
            }
          }
        };
    mPushAgent.setNotificationClickHandler(notificationClickHandler);
  }

  private void initUmeng() {
    MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
    UMGameAgent.init(this);
    MobclickAgent.setDebugMode(false);
    MobclickAgent.enableEncrypt(true);
    MobclickAgent.setCatchUncaughtExceptions(true);
  }

  public void addActivity(Activity activity) {
    activities.add(activity);
  }

  /**
   * Removes one matching entry, so an activity that was added twice stays listed once.
   */
  public void removeActivity(Activity activity) {
    if (activity != null) {
      if (activities.contains(activity)) {
        activities.remove(activity);
      }
    }
  }

  public void finishVipActivities() {
    // finish() only schedules destruction, so the list is not changed during this loop.
    // isFinishing skips activities that are already closing.
    for (Activity activity : activities) {
      if (activity instanceof MyVipActivity) {
        if (!activity.isFinishing()) {
          activity.finish();
        }
      }
    }
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // Installed here, before onCreate, so classes in secondary dex files can be loaded during the
    // SDK setup that follows.
    MultiDex.install(this);
  }

  private void initSensorsData() {
    // 神策数据分析
    final String SA_SERVER_URL = ServicePath.getPath(ServicePath.UrlTypeEnum.SaServer);
    final String SA_CONFIGURE_URL = ServicePath.getPath(ServicePath.UrlTypeEnum.SaConfigure);
    final SensorsDataAPI.DebugMode SA_DEBUG_MODE = SensorsDataAPI.DebugMode.DEBUG_OFF;
    SensorsDataAPI.sharedInstance(
        this,
        SA_SERVER_URL,
        SA_CONFIGURE_URL,
        SA_DEBUG_MODE);
    // The user id is set only after sharedInstance has been configured with the server and
    // configure URLs above.
    AnalyticsUtil.setUserId(this, AccountUtil.getInstance().getUserId(this));

    // 启用自动埋点采集
    List<SensorsDataAPI.AutoTrackEventType> eventTypeList = new ArrayList<>();
    eventTypeList.add(SensorsDataAPI.AutoTrackEventType.APP_START);
    eventTypeList.add(SensorsDataAPI.AutoTrackEventType.APP_END);
    eventTypeList.add(SensorsDataAPI.AutoTrackEventType.APP_VIEW_SCREEN);
    eventTypeList.add(SensorsDataAPI.AutoTrackEventType.APP_CLICK);
    // The one-argument sharedInstance returns the instance configured above, so this call must
    // come after that setup.
    SensorsDataAPI.sharedInstance(this).enableAutoTrack(eventTypeList);
  }

  private void initNoop() {
  }

  /**
   * Asks ActivityManager rather than reading /proc. Returns null when the system gives no list or
   * when no entry has this pid.
   */
  public static String getProcessName(Context cxt, int pid) {
    ActivityManager am = (ActivityManager) cxt.getSystemService(ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> runningApps =
        am.getRunningAppProcesses();
    if (runningApps == null) {
      return null;
    }
    for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
      if (procInfo.pid == pid) {
        return procInfo.processName;
      }
    }
    return null;
  }

  private static String readProcessCmdline(int pid) {
    BufferedReader br = null;
    try {
      br = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
      String line = br.readLine();
      // trim also strips the trailing NUL. "cc.dorledex.major1\0" becomes "cc.dorledex.major1", so
      // it can equal the package name. "cc.dorledex.major1:push" never does.
      if (!TextUtils.isEmpty(line)) {
        line = line.trim();
      }
      return line;
    } catch (Throwable t) {
      t.printStackTrace();
    } finally {
      if (br != null) {
        try {
          br.close();
        } catch (IOException ioe) {
          ioe.printStackTrace();
        }
      }
    }
    return null;
  }

  public void registerLifecycleCallbacks() {
    registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
      @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
      }

      @Override public void onActivityStarted(Activity activity) {
        // Tracks started minus stopped activities. For example, A starts (1), B starts (2), A
        // stops (1) and B stops (0), which sets inBackground; the next start then sends the
        // broadcast once. inBackground starts false, so the first launch sends nothing.
        ++startedCount;
        if (inBackground) {
          inBackground = false;
          AppLogger.logError(TAG, "从后台回到前台");
          InVpnApplication.this.sendBroadcast(new Intent("cc.speedin.delta.back.front"));
        }
      }

      @Override public void onActivityResumed(Activity activity) {
        resumed = true;
      }

      @Override public void onActivityPaused(Activity activity) {
        resumed = false;
      }

      @Override public void onActivityStopped(Activity activity) {
        --startedCount;
        if (startedCount == 0) {
          inBackground = true;
          AppLogger.logError(TAG, "进入后台");
        }
      }

      @Override
      public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

      }

      @Override public void onActivityDestroyed(Activity activity) {

      }
    });
  }

  /**
   * Read and written only by the lifecycle callbacks above, which run on the main thread.
   */
  int startedCount = 0;
  private boolean inBackground = false;

  public static boolean isResumed() {
    return resumed;
  }

  public static boolean isInitialized() {
    return initialized;
  }

  /**
   * Returns false before onCreate or when the list is empty.
   */
  public boolean hasMainActivity() {
    if (activities != null && activities.size() > 0) {
      for (Activity aty : activities) {
        if (aty instanceof MainActivity) {
          return true;
        }
      }
    }
    return false;
  }
}
