/*
 * Checks the prompts the main screen shows on its own, driven by feeding engine codes straight to
 * VpnStatusDispatcher instead of connecting. Dialogs are found by fragment tag after
 * executePendingTransactions, and analytics events are read back from ShadowLog under the
 * SensorsDataAPI tag. The rating rules depend on PrefsUtil keys that the tests rewrite to move
 * time: last_praise_time for the wait before asking again, and last_use_vpn_day,
 * last_dis_connect_day and serial_use_vpn_days for the streak. The ad test counts request, show
 * and related events per slot and starts the main screen again once the user is VIP.
 */
package cc.dorledex.major1.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;

import cc.dorledex.major1.AppHost;
import cc.dorledex.major1.R;
import cc.dorledex.major1.common.util.AccountUtil;
import cc.dorledex.major1.common.util.PrefsUtil;
import cc.dorledex.major1.common.util.TimeUtil;
import cc.dorledex.major1.ui.MyVipActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * What the main screen puts up by itself: the rating prompt after a disconnect (by its rules and
 * the use-day streak) and the interstitial ads with their events.
 */
@RunWith(RobolectricTestRunner.class)
public class PromptsTest {

  /**
   * Milliseconds in one day, used to move stored times into the past.
   */
  private static final long DAY = 24 * 60 * 60 * 1000L;

  @Rule public AppHost host = new AppHost();

  /** launch -> splash -> main, with the device login done. */
  private MainActivity startMain() throws Exception {
    MainActivity main = host.startMain();
    host.waitFor(() -> AccountUtil.getInstance().isLoggedIn(host.app), 10000);
    return main;
  }

  /** The engine's report, as the SDK hands it to the app: 3022 connected, 3024 disconnected. */
  private void engine(int state) {
    VpnStatusDispatcher.getInstance().vpnStatusChanged(state, "");
    // Idles so the dispatcher's listeners, and any dialog they post, run before the caller checks
    // anything.
    host.idle();
  }

  private static DialogFragment shown(MainActivity main, String tag) {
    // Without executing pending transactions, a dialog that was just committed would not yet be
    // found by its tag.
    main.getSupportFragmentManager().executePendingTransactions();
    return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
  }

  private void rate(MainActivity main, int starId) {
    shown(main, "praiseFrag").getDialog().findViewById(starId).performClick();
    // The rating dialog must close after a star is tapped, within 2 seconds.
    host.waitFor(() -> shown(main, "praiseFrag") == null, 2000);
  }

  /** The analytics events of that name, as the Sensors stand-in logs them. */
  private static List<String> events(String name) {
    List<String> out = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SensorsDataAPI")) {
      // The trailing space keeps one event name from matching a longer name that begins with it.
      if (item.msg.startsWith("track " + name + " ")) {
        out.add(item.msg);
      }
    }
    return out;
  }

  @Test public void lowRatingOpensFeedback() throws Exception {
    MainActivity main = startMain();
    // A disconnect with no earlier rating shows the rating dialog.
    engine(3024);
    // id_iv_start_c is recorded as 3 stars, as the event and last_praise_level show.
    rate(main, R.id.id_iv_start_c);
    host.waitFor(() -> shown(main, "feedbackFrag") != null, 2000);
    shown(main, "feedbackFrag").getDialog().findViewById(R.id.id_tv_go_feedback).performClick();
    host.idle();
    Intent mail = shadowOf(host.app).getNextStartedActivity();
    assertEquals(Intent.ACTION_SENDTO, mail.getAction());
    assertEquals("mailto", mail.getData().getScheme());
    assertTrue(events("ReviewPopup").get(0).contains("{\"feedback\":true,\"stars\":3}"));
    assertEquals(3, PrefsUtil.getInt(host.app, "last_praise_level", 0));

    // A rating under 4 is asked again only after 7 days.
    engine(3024);
    // The rating just given is below 4, so the next disconnect shows nothing.
    assertNull(shown(main, "praiseFrag"));
    // Moving the last prompt 8 days back passes the 7-day wait.
    PrefsUtil.putLong(host.app, "last_praise_time", System.currentTimeMillis() - 8 * DAY);
    engine(3024);
    assertNotNull(shown(main, "praiseFrag"));
  }

  @Test public void highRatingOpensStore() throws Exception {
    MainActivity main = startMain();
    engine(3024);
    rate(main, R.id.id_iv_start_e);
    Intent store = shadowOf(host.app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    assertEquals("https://play.google.com/store/apps/details?id=cc.dorledex.major1", store.getDataString());
    assertTrue(events("ReviewPopup").get(0).contains("{\"feedback\":false,\"stars\":5}"));

    // A rating of 4 or more is asked again only after 60 days.
    PrefsUtil.putLong(host.app, "last_praise_time", System.currentTimeMillis() - 8 * DAY);
    // After a 5-star rating, 8 days is not enough; the prompt returns only once 61 days pass the
    // 60-day wait.
    engine(3024);
    assertNull(shown(main, "praiseFrag"));
    PrefsUtil.putLong(host.app, "last_praise_time", System.currentTimeMillis() - 61 * DAY);
    engine(3024);
    assertNotNull(shown(main, "praiseFrag"));
  }

  @Test public void promptAfterAShortUseFollowsTheDayStreak() throws Exception {
    MainActivity main = startMain();
    // First day: streak 1, no prompt.
    engine(3022);
    engine(3024);
    assertNull(shown(main, "praiseFrag"));
    assertEquals(1, PrefsUtil.getInt(host.app, "serial_use_vpn_days", 0));

    // The next day: streak 2 prompts on the first stop of the day only.
    long yesterday = System.currentTimeMillis() - DAY;
    // Day numbers are milliseconds divided by DAY, so yesterday's number is one less than today's,
    // and this connect raises the streak to 2.
    PrefsUtil.putLong(host.app, "last_use_vpn_day", yesterday / DAY);
    // A disconnect day of yesterday makes the stop below the first one today.
    PrefsUtil.putString(host.app, "last_dis_connect_day", TimeUtil.formatDay(yesterday));
    engine(3022);
    engine(3024);
    assertEquals(2, PrefsUtil.getInt(host.app, "serial_use_vpn_days", 0));
    shown(main, "praiseFrag").getDialog().findViewById(R.id.id_cancel_praise).performClick();
    assertNull(shown(main, "praiseFrag"));
    // A second stop on the same day shows no prompt, even though the streak is still 2.
    engine(3024);
    assertNull(shown(main, "praiseFrag"));
  }

  @Test public void adsOnlyForNonVip() throws Exception {
    MainActivity main = startMain();
    // At start: requested, answered and shown in the foreground, then its time on screen.
    assertEquals(1, events("AdRequest").size());
    assertTrue(events("AdRequest").get(0).contains("\"slot_id\":\"YOUR_MOPUB_AD_UNIT_ID_1\""));
    assertTrue(events("AdResponse").get(0).contains("\"result\":\"Success\""));
    assertTrue(events("AdShow").get(0).contains("\"is_background\":false"));
    assertTrue(events("AdDuration").get(0).contains("\"slot_id\":\"YOUR_MOPUB_AD_UNIT_ID_1\""));
    // A connect requests and shows an ad from the second slot.
    engine(3022);
    assertEquals(2, events("AdRequest").size());
    assertTrue(events("AdRequest").get(1).contains("\"slot_id\":\"YOUR_MOPUB_AD_UNIT_ID_2\""));
    assertTrue(events("AdShow").get(1).contains("\"slot_id\":\"YOUR_MOPUB_AD_UNIT_ID_2\""));

    // The user becomes VIP (seen on the VIP screen); from the next start on no ad is asked for.
    host.server.setVipEndTime(PrefsUtil.getString(host.app, "login_open_id", ""),
        System.currentTimeMillis() + 30 * DAY);
    // The server now holds an end time 30 days ahead for this open id, and opening the VIP screen
    // lets the app fetch it and mark the user VIP.
    main.findViewById(R.id.id_rl_go_vip).performClick();
    host.next(MyVipActivity.class);
    host.waitFor(() -> AccountUtil.getInstance().isVip(host.app), 10000);
    // A fresh main-screen start and a connect leave both counts at 2, so neither an ad request nor
    // an ad show happened.
    startMain();
    engine(3022);
    assertEquals(2, events("AdRequest").size());
    assertEquals(2, events("AdShow").size());
  }
}
