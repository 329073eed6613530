/*
 * Splash screen that applies stored settings, records an install event, and after 300 ms opens
 * MainActivity and finishes itself. Meanwhile it starts the startup loads. Lines and remote data
 * load on background tasks. Alongside them come VIP categories, client config, probe URLs when
 * their stored time has passed, pending-order checks, and a login when no user is logged in.
 * Navigation does not wait for any of these.
 */
package cc.dorledex.major1;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cc.dorledex.major1.common.ServiceClient;
import cc.dorledex.major1.common.util.AccountUtil;
import cc.dorledex.major1.common.util.AppLogger;
import cc.dorledex.major1.common.util.OrderUtils;
import cc.dorledex.major1.common.util.PrefsUtil;
import cc.dorledex.major1.common.util.ServicePath;
import cc.dorledex.major1.common.util.TaskExecutor;
import cc.dorledex.major1.ui.line.LineManager;
import cc.dorledex.major1.ui.login.LoginManager;
import cc.dorledex.major1.ui.main.MainActivity;

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import org.json.JSONObject;

public class SplashActivity extends BaseActivity {

  /**
   * Created while the activity is built on the main thread, so its messages are handled there. The
   * isFinishing check keeps a late message from opening MainActivity after the splash was closed.
   * Returning true marks every message as handled.
   */
  private Handler handler = new Handler(new Handler.Callback() {
    @Override public boolean handleMessage(Message msg) {
      AppLogger.logDebug(logTag, "msg === " + msg.what);
      if (!isFinishing()) {
        switch (msg.what) {
          case MSG_GOTO_MAIN:
            Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
            startActivity(mainIntent);
            finish();
            break;
          default:
            break;
        }
      }
      return true;
    }
  });

  private static final int MSG_GOTO_MAIN = 0;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    PrefsUtil.applySettings(this);
    setContentView(R.layout.activity_splash);
    SensorsDataAPI.sharedInstance(getApplicationContext())
        .trackInstallation("$AppInstall", new JSONObject());
    // The delay starts before loadStartupData. The message cannot be handled until onCreate
    // returns, so main-thread time spent there counts toward the 300 ms.
    handler.sendEmptyMessageDelayed(MSG_GOTO_MAIN, 300);
    loadStartupData();
  }

  private void loadStartupData() {
    TaskExecutor.execute2(new Runnable() {
      @Override
      public void run() {
        // The server's lines when the last request is a day old, else (or when the server can't
        // be reached) the cached ones. Nothing waits for the result message.
        LineManager.getInstance().loadLines(getApplicationContext(), false,
            new Handler(Looper.getMainLooper()));
      }
    });

    OrderUtils.loadVipCategory(1, getApplicationContext());
    PrefsUtil.putLong(this, "req_client_cfg_info_time", 0L);
    new ServiceClient().requestClientCfgInfo(getApplicationContext(), null);
    long speedUrlDownloadTime = PrefsUtil.getLong(getApplicationContext(),
        "speed_url_download_time", 0L);
    // With the default of 0, the first run always downloads. After that, it downloads whenever the
    // stored time is at or before now.
    if (speedUrlDownloadTime <= System.currentTimeMillis()) {
      ServiceClient serviceClient = new ServiceClient();
      serviceClient.downloadUrls(getApplicationContext(), ServicePath.UrlTypeEnum.Probe);
    }
    AccountUtil accountUtil = AccountUtil.getInstance();
    accountUtil.update();
    TaskExecutor.execute2(new Runnable() {
      @Override public void run() {
        new ServiceClient().loadRemoteData(SplashActivity.this.getApplicationContext());
      }
    });
    OrderUtils.verifyPendingOrders(getApplicationContext(), AccountUtil.getInstance().getUserId(getApplicationContext()));
    fetchClientConfig();

    // Starts a login with no callback, so the splash does not wait for its result.
    if (!AccountUtil.getInstance().isLoggedIn(getApplicationContext())) {
      LoginManager.getInstance().login(getApplicationContext(), null);
    }
  }

  private void fetchClientConfig() {
    ServiceClient sc = new ServiceClient();
    sc.fetchConfig(getApplicationContext());
  }

}
