/*
 * Drives the VIP screen end to end through AppHost. startApp waits until both the device login and
 * the goods-cache timestamp exist. openVip taps the main screen's VIP entry and waits for goods
 * rows. buy and storeAnswers then walk a purchase through the store screen started for result.
 * State shared across screens lives in PrefsUtil (the goods cache and its time), in RuleFileCache
 * (pending verify parameters per user) and in host.server, whose stop and start let each test cut
 * the backend at a chosen step. Every wait has a bound in milliseconds, so a missing UI change
 * fails the test rather than hanging it.
 */
package cc.dorledex.major1.ui;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cc.dorledex.major1.AppHost;
import cc.dorledex.major1.R;
import cc.dorledex.major1.common.util.AccountUtil;
import cc.dorledex.major1.common.util.AppConstants;
import cc.dorledex.major1.common.util.PrefsUtil;
import cc.dorledex.major1.common.util.TimeUtil;
import cc.dorledex.major1.common.util.googlepayutil.GooglePayHelper;
import cc.dorledex.major1.db.RuleFileCache;
import cc.dorledex.major1.ui.main.MainActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The VIP screen from the app's start (splash -> main -> the VIP entry) against the backend
 * stand-in: the goods and their day cache, an unpaid purchase, a purchase the test allows (and
 * its second purchase, stopped), and a verify the server can't take, kept and resent on the next
 * open.
 */
@RunWith(RobolectricTestRunner.class)
public class VipTest {

  /**
   * Milliseconds in one day, used to age the goods cache and to bound the expected VIP end times.
   */
  private static final long DAY = 24 * 60 * 60 * 1000L;

  @Rule public AppHost host = new AppHost();

  private MainActivity main;

  /** Launch -> splash -> main, once the device login and the splash's goods load are done. */
  private void startApp() throws Exception {
    main = host.startMain();
    // Waiting on the goods timestamp as well means the splash's goods load has finished, so the
    // cache-age test starts from a known stored time.
    host.waitFor(() -> AccountUtil.getInstance().isLoggedIn(host.app)
        && PrefsUtil.getLong(host.app, "last_time_local_vip_goods", 0L) > 0, 10000);
  }

  private MyVipActivity openVip() throws Exception {
    main.findViewById(R.id.id_rl_go_vip).performClick();
    MyVipActivity vip = host.next(MyVipActivity.class);
    // Returns only once the adapter has rows, so callers can index positions 0 and 1 without
    // racing the load.
    host.waitFor(() -> goods(vip).getAdapter().getItemCount() > 0, 10000);
    return vip;
  }

  private RecyclerView goods(MyVipActivity vip) {
    host.idle();
    RecyclerView list = vip.findViewById(R.id.id_recycler_goods_list);
    // The list is measured and laid out by hand at a fixed 1440 by 400 size, so that
    // findViewHolderForAdapterPosition finds bound holders; RecyclerView returns null there for
    // positions that were never laid out.
    list.measure(View.MeasureSpec.makeMeasureSpec(1440, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 1440, 400);
    return list;
  }

  private List<String> names(MyVipActivity vip) {
    RecyclerView list = goods(vip);
    List<String> names = new ArrayList<>();
    for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
      View row = list.findViewHolderForAdapterPosition(i).itemView;
      names.add(((TextView) row.findViewById(R.id.id_tv_goods_name)).getText().toString());
    }
    return names;
  }

  /** Taps a goods row; returns the store's purchase screen, started for result. */
  private ShadowActivity.IntentForResult buy(MyVipActivity vip, int position) {
    goods(vip).findViewHolderForAdapterPosition(position).itemView
        .findViewById(R.id.id_item_vip_goods).performClick();
    ShadowActivity.IntentForResult[] store = new ShadowActivity.IntentForResult[1];
    host.waitFor(() -> {
      // Drains every activity started for result and keeps the last one with request code 12289,
      // so other starts caused by the tap are skipped. The wait ends once such a start has been
      // seen.
      for (ShadowActivity.IntentForResult s; (s = shadowOf(vip).getNextStartedActivityForResult()) != null; ) {
        store[0] = s.requestCode == 12289 ? s : store[0];
      }
      return store[0] != null;
    }, 10000);
    return store[0];
  }

  /** The store's screen closes with the answer the billing stand-in gave it. */
  private void storeAnswers(MyVipActivity vip, ShadowActivity.IntentForResult store) {
    // The result intent copies the request's extras, so the screen gets back exactly what it sent
    // the store, with RESULT_OK.
    shadowOf(vip).receiveResult(store.intent, Activity.RESULT_OK, new Intent().putExtras(store.intent));
  }

  private String openId() {
    return PrefsUtil.getString(host.app, AppConstants.loginOpenId, "");
  }

  private boolean showsVip(MyVipActivity vip) {
    // Counts as VIP only when the current-VIP panel is shown and the non-VIP panel is not, so a
    // half-updated screen reads as not VIP.
    return vip.findViewById(R.id.id_rl_current_vip).isShown() && !vip.findViewById(R.id.id_rl_non_vip).isShown();
  }

  @Test public void listsGoogleGoodsCheapestFirstAndKeepsThemADay() throws Exception {
    startApp();
    // A minute beyond a full day, so the stored time is older than the one-day cache limit.
    long stale = System.currentTimeMillis() - DAY - 60000;
    PrefsUtil.putLong(host.app, "last_time_local_vip_goods", stale);
    MyVipActivity vip = openVip();
    // A day-old cache is loaded anew: MetroVIP -> its category -> goods, the PayPal one left out.
    assertEquals(asList("VIP 7天", "VIP月度订阅", "VIP年度订阅"), names(vip));
    // The timestamp moving past the stale value shows the goods were fetched again, not served
    // from the cache.
    assertTrue(PrefsUtil.getLong(host.app, "last_time_local_vip_goods", 0L) > stale);
    assertFalse(showsVip(vip));

    vip.findViewById(R.id.actionbar_title_back).performClick();
    // With the server stopped, the second open can only list goods from the cache written above.
    // The toast reset lets the null check catch any load error.
    host.server.stop();
    ShadowToast.reset();
    MyVipActivity again = openVip();
    // Gives a failed request time to post its toast before checking that none was shown.
    host.idleFor(300);
    // Within the day the cache serves, with no server and no error.
    assertEquals(asList("VIP 7天", "VIP月度订阅", "VIP年度订阅"), names(again));
    assertNull(ShadowToast.getTextOfLatestToast());
  }

  @Test public void unpaidPurchaseShowsTheFailureAndLeavesTheUserNonVip() throws Exception {
    startApp();
    MyVipActivity vip = openVip();
    // No approveNextPurchase call was made, so this purchase comes back unpaid.
    storeAnswers(vip, buy(vip, 0));
    String failure = vip.getString(R.string.my_vip_google_play_pay_err);
    host.waitFor(() -> failure.equals(ShadowToast.getTextOfLatestToast()), 10000);
    host.idleFor(300);
    assertFalse(AccountUtil.getInstance().isVip(host.app));
    // A zero end time for the open id shows the server never recorded a purchase.
    assertEquals(0, host.server.getVipEndTime(openId()));
    assertFalse(showsVip(vip));
  }

  @Test public void goodsWithoutSkusCanBeOrdered() throws Exception {
    startApp();
    JsonArray cached = JsonParser.parseString(PrefsUtil.getString(host.app, "local_vip_goods", "")).getAsJsonArray();
    for (JsonElement goods : cached) {
      // Every cached goods entry gets an empty skues array. The goods timestamp is still fresh
      // from startup, so openVip lists these edited goods from the cache.
      goods.getAsJsonObject().add("skues", new JsonArray());
    }
    PrefsUtil.putString(host.app, "local_vip_goods", cached.toString());
    MyVipActivity vip = openVip();
    assertEquals("VIP 7天", names(vip).get(0));
    // The tap still reaches the store screen, which shows that a goods entry with no skus can be
    // ordered.
    assertEquals(12289, buy(vip, 0).requestCode);
  }

  @Test public void allowedSubscriptionMakesTheUserVipUntilTheServersEndTime() throws Exception {
    startApp();
    MyVipActivity vip = openVip();
    // Approval covers only the next purchase, so it is set just before the tap.
    GooglePayHelper.approveNextPurchase();
    storeAnswers(vip, buy(vip, 1));
    host.waitFor(() -> showsVip(vip), 10000);
    long end = host.server.getVipEndTime(openId());
    // For the goods at position 1, the server's end time must lie more than 29 days ahead.
    assertTrue(end > System.currentTimeMillis() + 29 * DAY);
    assertTrue(AccountUtil.getInstance().isVip(host.app));
    // The local expiry and the date on screen both equal the server's end time.
    assertEquals(end, AccountUtil.getInstance().getExpireTime(host.app));
    assertEquals(TimeUtil.formatDate(end),
        ((TextView) vip.findViewById(R.id.id_vip_end_time_valid)).getText().toString());

    // Bought again: the Google account owns it, so the purchase stops before the server is asked.
    host.server.stop();
    // The server is down, so the vip_has_sub toast can only come from a check made before any
    // server call.
    goods(vip).findViewHolderForAdapterPosition(1).itemView
        .findViewById(R.id.id_item_vip_goods).performClick();
    host.waitFor(() -> vip.getString(R.string.vip_has_sub).equals(ShadowToast.getTextOfLatestToast()), 10000);
  }

  @Test public void verifyTheServerMissedIsKeptAndResentOnTheNextOpen() throws Exception {
    startApp();
    MyVipActivity vip = openVip();
    GooglePayHelper.approveNextPurchase();
    // The store screen is reached first and the server stopped only afterwards, so only the verify
    // that follows the store's answer fails.
    ShadowActivity.IntentForResult store = buy(vip, 0);
    host.server.stop();
    storeAnswers(vip, store);
    RuleFileCache cache = new RuleFileCache(host.app, AppConstants.databasePathFormat);
    long userId = AccountUtil.getInstance().getUserId(host.app);
    // The failed verify leaves exactly one stored parameter set for this user.
    host.waitFor(() -> cache.getVerifyParamsList(userId).size() == 1, 10000);
    host.idleFor(300);
    assertFalse(showsVip(vip));

    // The restarted server gets a new address, saved as server_dynamic_host so the app's next
    // requests go there.
    PrefsUtil.putString(host.app, "server_dynamic_host", host.server.start());
    vip.findViewById(R.id.actionbar_title_back).performClick();
    MyVipActivity again = openVip();
    host.waitFor(() -> showsVip(again), 10000);
    // Reopening the screen resent the stored verify: the list is empty again, and the end time for
    // the goods at position 0 is more than 6 days ahead.
    assertTrue(cache.getVerifyParamsList(userId).isEmpty());
    assertTrue(host.server.getVipEndTime(openId()) > System.currentTimeMillis() + 6 * DAY);
  }
}
