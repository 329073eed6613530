/*
 * Each test starts the app through the AppHost rule and waits for the device login before it seeds
 * the server. order() sends the logged-in user's id and token, so it only works after startApp has
 * run. Screens are reached by clicking rows and taking each started activity with host.next. Every
 * read of the list goes through list(), which runs pending main-looper work and lays the list out
 * 8000 pixels tall so that every row exists as a child. Dialogs are read through ShadowDialog's
 * latest dialog. host.waitFor polls each expected state for up to 10 seconds, because the screens'
 * results arrive after the click returns.
 */
package cc.dorledex.major1.ui.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cc.dorledex.major1.AppHost;
import cc.dorledex.major1.R;
import cc.dorledex.major1.common.ServiceClient;
import cc.dorledex.major1.common.util.AccountUtil;
import cc.dorledex.major1.common.util.AppConstants;
import cc.dorledex.major1.common.util.JsonUtils;
import cc.dorledex.major1.common.util.PrefsUtil;
import cc.dorledex.major1.common.util.ServicePath;
import cc.dorledex.major1.entity.Goods;
import cc.dorledex.major1.entity.ServiceData;
import cc.dorledex.major1.ui.MyVipActivity;
import cc.dorledex.major1.ui.main.MainActivity;
import cc.dorledex.major1.ui.user.MineAty;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The orders screen from the app's start (splash -> main -> Mine -> the orders row) against the
 * backend stand-in: pages, the row's actions by state, cancel, buy again with the stock check,
 * and the token dialog on -5.
 */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

  /** The 7-day and the monthly VIP goods, and the monthly one's SKU, in the stand-in's catalog. */
  private static final long GOODS = 103;
  private static final long MONTH_GOODS = 101;
  private static final long MONTH_SKU = 1001;

  /**
   * Supplies the app, its server (host.server) and the navigation and waiting helpers every test
   * uses.
   */
  @Rule public AppHost host = new AppHost();

  /**
   * Set by startApp; openOrders clicks on it, so startApp must run first.
   */
  private MainActivity main;

  /** Launch -> splash -> main, once the device login is done. */
  private void startApp() throws Exception {
    main = host.startMain();
    // The login must finish before any order is placed, because order() reads the user id and
    // token that the login stored.
    host.waitFor(() -> AccountUtil.getInstance().isLoggedIn(host.app), 10000);
  }

  /** Main -> Mine -> the orders row. */
  private OrderListAty openOrders() throws Exception {
    // Each click starts the next screen; host.next returns it, and the following click is made on
    // that returned activity.
    main.findViewById(R.id.id_rl_mine).performClick();
    host.next(MineAty.class).findViewById(R.id.id_item_orders).performClick();
    return host.next(OrderListAty.class);
  }

  /** What another client (or the VIP screen) leaves on the server: an order, or its cancel. */
  private ServiceData order(ServicePath.UrlTypeEnum type, Map<String, Object> params) {
    // The credentials come from the app's own login, so the server sees the same user whose orders
    // the screen will list.
    params.put("userId", AccountUtil.getInstance().getUserId(host.app));
    params.put("token", AccountUtil.getInstance().getToken(host.app));
    ServiceData data = new ServiceClient().request(host.app, type, params);
    // A refused request fails the test here, during setup, rather than later as a missing row.
    assertEquals(1, data.getStatus());
    return data;
  }

  /**
   * Builds one line per goods id, each with count 1: placeOrder(GOODS, MONTH_GOODS) sends goods
   * [{goodsId 103, count 1}, {goodsId 101, count 1}] as a single order and returns its order id.
   */
  private long placeOrder(long... goodsIds) {
    List<Map<String, Object>> lines = new ArrayList<>();
    for (long goodsId : goodsIds) {
      Map<String, Object> line = new HashMap<>();
      line.put("goodsId", goodsId);
      line.put("count", 1);
      lines.add(line);
    }
    Map<String, Object> params = new HashMap<>();
    params.put("goods", lines);
    return order(ServicePath.UrlTypeEnum.PlaceOrder, params).getFields().getOrderId();
  }

  /** The list laid out tall enough for every row, after the main looper's pending work. */
  private ListView list(OrderListAty orders) {
    // Running 1.5 seconds of the main looper first lets results posted by the screen reach the
    // adapter before the layout.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    View root = orders.findViewById(R.id.id_swipe_refresh_recharge_order);
    // An exact 480 by 8000 layout gives the ListView room for every row, so getChildCount matches
    // getCount and getChildAt(i) is row i.
    root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, 480, 8000);
    return orders.findViewById(R.id.id_lv_recharge_order);
  }

  private String state(View row) {
    return ((TextView) row.findViewById(R.id.id_tv_order_state)).getText().toString();
  }

  private static boolean shown(View row, int id) {
    return row.findViewById(id).getVisibility() == View.VISIBLE;
  }

  /** The title of the dialog on top, "" for one without (the progress). */
  private static String dialogTitle() {
    // Null before any dialog has been shown; returning "" then, and for a dialog without the title
    // view, lets waitFor keep polling instead of throwing.
    View title = ShadowDialog.getLatestDialog() == null ? null
        : ShadowDialog.getLatestDialog().findViewById(R.id.id_tv_dlg_title);
    return title == null ? "" : ((TextView) title).getText().toString();
  }

  private static void touch(View view, int action, float y) {
    // Every event gets the current uptime as both down time and event time; x is fixed at 240, the
    // middle of the 480-pixel layout that list() uses.
    long now = SystemClock.uptimeMillis();
    MotionEvent event = MotionEvent.obtain(now, now, action, 240, y, 0);
    view.dispatchTouchEvent(event);
    // Events from obtain() come from a pool and go back to it once dispatched.
    event.recycle();
  }

  @Test public void listsOrdersPageByPageWithPullUp() throws Exception {
    startApp();
    // Eleven orders, one more than the first page of 10 that the next wait expects.
    for (int i = 0; i < 11; i++) {
      placeOrder(GOODS);
    }
    OrderListAty orders = openOrders();
    host.waitFor(() -> list(orders).getCount() == 10, 10000);
    // All 10 rows are laid out as children, which relies on the 8000-pixel layout from list().
    assertEquals(10, list(orders).getChildCount());
    View pull = orders.findViewById(R.id.id_swipe_refresh_recharge_order);
    // An upward drag of 1000 pixels on the refresh layout (from y 1200 through 600 to 200, then
    // release), which is what brings in the eleventh order.
    touch(pull, MotionEvent.ACTION_DOWN, 1200);
    touch(pull, MotionEvent.ACTION_MOVE, 600);
    touch(pull, MotionEvent.ACTION_MOVE, 200);
    touch(pull, MotionEvent.ACTION_UP, 200);
    host.waitFor(() -> list(orders).getCount() == 11, 10000);
  }

  @Test public void unpaidOrderOffersCancelAndCancelsAfterConfirming() throws Exception {
    startApp();
    placeOrder(GOODS);
    OrderListAty orders = openOrders();
    host.waitFor(() -> list(orders).getCount() == 1, 10000);
    // With one order there is one row, read as a laid-out child.
    View row = list(orders).getChildAt(0);
    assertEquals(orders.getString(R.string.order_state_unpaid), state(row));
    assertTrue(shown(row, R.id.id_tv_order_cancel) && shown(row, R.id.id_tv_order_check)
        && shown(row, R.id.id_tv_order_pay));
    assertFalse(shown(row, R.id.id_tv_order_buy_again));

    // Cancel asks first: the dialog's title is checked before its confirm button is pressed.
    row.findViewById(R.id.id_tv_order_cancel).performClick();
    assertEquals(orders.getString(R.string.detail_does_cancel), dialogTitle());
    ShadowDialog.getLatestDialog().findViewById(R.id.id_btn_dlg_confirm).performClick();
    host.waitFor(() -> orders.getString(R.string.order_state_cancelled)
        .equals(state(list(orders).getChildAt(0))), 10000);
    // Fetched again because the list is refreshed after the cancel, and the row's view may have
    // been rebuilt.
    row = list(orders).getChildAt(0);
    assertTrue(shown(row, R.id.id_tv_order_buy_again));
    assertFalse(shown(row, R.id.id_tv_order_cancel) || shown(row, R.id.id_tv_order_check)
        || shown(row, R.id.id_tv_order_pay));
  }

  @Test public void buyAgainWithOneGoodsOutOfStockOffersTheRest() throws Exception {
    startApp();
    // The order is placed with both goods and then cancelled on the server directly, so its row
    // offers buy again; the order id is sent as a string.
    Map<String, Object> cancel = new HashMap<>();
    cancel.put("orderId", String.valueOf(placeOrder(GOODS, MONTH_GOODS)));
    order(ServicePath.UrlTypeEnum.OrderCancel, cancel);
    OrderListAty orders = openOrders();
    host.waitFor(() -> list(orders).getCount() == 1, 10000);
    // Stock drops only after the list has loaded, so only the buy-again stock check sees the
    // monthly SKU at 0.
    host.server.setInventory(MONTH_SKU, 0);

    list(orders).getChildAt(0).findViewById(R.id.id_tv_order_buy_again).performClick();
    // The title names the goods that can't be bought, after the part-invalid text; the remaining
    // goods are still offered.
    host.waitFor(() -> dialogTitle().equals(
        orders.getString(R.string.order_bug_goods_invalid_part) + "VIP月度订阅"), 10000);
    Dialog partly = ShadowDialog.getLatestDialog();
    partly.findViewById(R.id.id_btn_dlg_confirm).performClick();
    // Confirming starts the VIP screen; the wait makes sure the start is queued before host.next
    // takes it.
    host.waitFor(() -> shadowOf(host.app).peekNextStartedActivity() != null, 10000);
    host.next(MyVipActivity.class);
    // Half a second of idling lets the dialog's dismissal run before isShowing is read.
    host.idleFor(500);
    assertFalse(partly.isShowing());
  }

  @Test public void stockCheckAnswersAgainAfterAFailedOne() throws Exception {
    // Only the id is set; the loader is driven directly, without starting the app or logging in.
    Goods goods = JsonUtils.fromJson2("{\"goodsId\":" + GOODS + "}", Goods.class);
    GoodsDetailLoader loader = new GoodsDetailLoader();
    // Starts at -1 so neither wait can pass before the callback runs; it is an array because the
    // lambdas can only capture effectively final locals.
    int[] code = {-1};
    // With the server stopped, the first load fails and reports code 0.
    host.server.stop();
    loader.load(host.app, List.of(goods), (c, msg, available, unavailable) -> code[0] = c);
    host.waitFor(() -> code[0] == 0, 10000);
    // start() binds a new free port, so its new URL must be written to server_dynamic_host for the
    // second load to reach it.
    PrefsUtil.putString(host.app, "server_dynamic_host", host.server.start());
    loader.load(host.app, List.of(goods), (c, msg, available, unavailable) -> code[0] = c);
    host.waitFor(() -> code[0] == 1, 10000);
  }

  @Test public void expiredTokenOpensTheTokenDialog() throws Exception {
    startApp();
    // The server gets a new token for the app's open id while the app still sends the old one, so
    // the orders request is answered -5 and the token dialog appears.
    host.server.expireToken(PrefsUtil.getString(host.app, AppConstants.loginOpenId, ""));
    OrderListAty orders = openOrders();
    host.waitFor(() -> orders.getString(R.string.user_tokne_err_title).equals(dialogTitle()), 10000);
  }
}
