/*
 * Checks the app's start-up against the server that AppHost runs. A first launch must pass from
 * splash to main, register and log in a device account, and store each start-up load in
 * preferences. Main's version check then shows a forced or an optional update dialog, depending on
 * the versions the server reports. Results are read from PrefsUtil keys and from Robolectric's
 * dialog shadows. Two helpers find the showing dialog of a type and read main's private
 * serviceRequesting flag to tell when the update check has replied.
 */
package cc.dorledex.major1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import cc.dorledex.major1.common.util.AccountUtil;
import cc.dorledex.major1.common.util.AppConstants;
import cc.dorledex.major1.common.util.PrefsUtil;
import cc.dorledex.major1.ui.main.MainActivity;
import cc.dorledex.major1.view.sweetalert.CommonDlg;
import cc.dorledex.major1.view.sweetalert.MainTabDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/**
 * The app's start from its manifest against the backend stand-in: splash, main, the startup
 * loads and the silent device login, and the update check of the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

  @Rule public AppHost host = new AppHost();

  /** Splash, then main; the new install is registered and logged in; the loads are stored. */
  @Test public void firstLaunchLogsInAndStoresStartupLoads() throws Exception {
    Activity splash = host.launch();
    assertTrue(splash instanceof SplashActivity);
    host.idleFor(300);
    host.next(MainActivity.class);
    assertTrue(splash.isFinishing());

    AccountUtil account = AccountUtil.getInstance();
    // The loads finish in no fixed order, so all of them are polled together; each time key turns
    // positive once its load is saved.
    host.waitFor(() -> account.isLoggedIn(host.app)
        && !pref("local_vip_goods").isEmpty() && !pref("managered_line_ohter").isEmpty()
        && PrefsUtil.getLong(host.app, "speed_url_download_time", 0L) > 0
        && PrefsUtil.getLong(host.app, "module_control_success_time", 0L) > 0
        && PrefsUtil.getLong(host.app, "req_client_cfg_info_time", 0L) > 0, 20000);

    long userId = account.getUserId(host.app);
    assertTrue(userId > 0);
    assertEquals(userId, host.server.getUserId(pref("login_open_id")));
    assertFalse(account.getToken(host.app).isEmpty());
    // The device account was registered with a password of this install's own.
    String password = PrefsUtil.decode(pref(AppConstants.loginUserPass), true);
    // The generated password must have at least 16 characters and differ from the fixed literal
    // checked next.
    assertTrue(password.length() >= 16);
    assertNotEquals("111111", password);
    // The managed line list must point at the local server the host runs.
    assertTrue(pref("managered_line_ohter").contains("127.0.0.1"));
    assertEquals(3600, PrefsUtil.getInt(host.app, "lineSpeedCheckPeriod", 0));
    assertEquals(1, PrefsUtil.getInt(host.app, "module_shop", 0));
    assertTrue(pref("speed_url").contains("\"task\""));
    assertEquals(host.server.getBaseUrl() + "download/speed.bin", pref("speed_url_2"));
    // The stored download time lies after now, so it works as a next-due time, not as the time of
    // the last download.
    assertTrue(PrefsUtil.getLong(host.app, "speed_url_download_time", 0L)
        > System.currentTimeMillis());
  }

  /** Below the server's minimum version: a dialog that stays, whose confirm opens the download. */
  @Test public void forcedUpdateCannotBeDismissed() throws Exception {
    // Both versions at 2.1.0 make the update forced; the optional test below passes 0 as the
    // second value and gets the dismissible dialog instead.
    host.server.setVersions("2.1.0", "2.1.0");
    MainActivity main = host.startMain();
    host.waitFor(() -> shown(CommonDlg.class) != null, 10000);
    CommonDlg dialog = shown(CommonDlg.class);
    assertTrue(AppHost.texts(dialog.getWindow().getDecorView())
        .contains("当前版本已停止使用，请更新到 2.1.0"));

    // Back and confirm are both pressed, and the dialog must still be showing after idle: neither
    // of them closes it.
    dialog.onBackPressed();
    dialog.findViewById(R.id.id_btn_dlg_confirm).performClick();
    host.idle();
    assertTrue(dialog.isShowing());
    // getNextStartedActivity takes the queued intent; confirm must open the server's apk URL as a
    // VIEW intent.
    Intent open = shadowOf(main).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, open.getAction());
    assertEquals(host.server.getBaseUrl() + "download/app.apk", open.getDataString());
  }

  /** Optional update: later only closes it; ignore keeps the version, not offered again. */
  @Test public void optionalUpdateLaterAndIgnore() throws Exception {
    host.server.setVersions("2.1.0", "0");
    host.startMain();
    host.waitFor(() -> shown(MainTabDialog.class) != null, 10000);
    MainTabDialog dialog = shown(MainTabDialog.class);
    assertTrue(AppHost.texts(dialog.getWindow().getDecorView()).contains("发现新版本 2.1.0"));
    dialog.findViewById(R.id.id_btn_version_later).performClick();
    assertFalse(dialog.isShowing());
    // Later leaves the ignore key empty, so the second start below offers the update again.
    assertEquals("", pref("ignore_check_update"));

    host.startMain();
    host.waitFor(() -> shown(MainTabDialog.class) != null, 10000);
    shown(MainTabDialog.class).findViewById(R.id.id_tv_version_ignore).performClick();
    // Ignore stores the offered version, so the third start must not show the dialog.
    assertEquals("2.1.0", pref("ignore_check_update"));

    MainActivity main = host.startMain();
    // The dialog's absence only counts once the check has replied, so this waits for the flag and
    // then idles to run the reply's UI work.
    host.waitFor(() -> !updateRequesting(main), 10000);
    host.idle();
    assertNull(shown(MainTabDialog.class));
  }

  /** With the server down the app still reaches main, logged out; the next start logs in. */
  @Test public void serverDownAtFirstStartLogsInOnNextStart() throws Exception {
    host.server.stop();
    MainActivity main = host.startMain();
    // Waiting on the flag makes sure the failed requests have returned before the logged-out state
    // is checked.
    host.waitFor(() -> !updateRequesting(main), 10000);
    assertFalse(AccountUtil.getInstance().isLoggedIn(host.app));

    // start returns the new base URL, and storing it under server_dynamic_host points the app's
    // next requests at it.
    PrefsUtil.putString(host.app, "server_dynamic_host", host.server.start());
    host.startMain();
    // The login state is stored before the user id.
    host.waitFor(() -> AccountUtil.getInstance().getUserId(host.app) > 0, 10000);
    assertEquals((long) AccountUtil.getInstance().getUserId(host.app),
        host.server.getUserId(pref("login_open_id")));
  }

  private String pref(String key) {
    return PrefsUtil.getString(host.app, key, "");
  }

  /** The showing dialog of this type, or null. */
  private static <T extends Dialog> T shown(Class<T> type) {
    for (Dialog d : ShadowDialog.getShownDialogs()) {
      if (type.isInstance(d) && d.isShowing()) {
        return type.cast(d);
      }
    }
    return null;
  }

  /** True until the main screen's update check has had its reply. */
  private static boolean updateRequesting(MainActivity main) {
    try {
      Field f = MainActivity.class.getDeclaredField("serviceRequesting");
      f.setAccessible(true);
      return f.getBoolean(main);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }
}
