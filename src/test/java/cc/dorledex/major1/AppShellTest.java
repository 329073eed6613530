/*
 * Drives the app through Robolectric from its real entry points to check routing and session
 * recovery. A speedin link and a clicked push message both have to end on the VIP screen. An order
 * list opened with a token the server has expired brings up a dialog whose buttons relogin, fall
 * back to the login screen, or log out. startMain and tokenDialog build the shared preconditions
 * on the AppHost rule's application and server, so the tests differ only in the button they press
 * and what they expect afterwards.
 */
package cc.dorledex.major1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import cc.dorledex.major1.common.ServiceClient;
import cc.dorledex.major1.common.util.AccountUtil;
import cc.dorledex.major1.common.util.PrefsUtil;
import cc.dorledex.major1.common.util.ServicePath;
import cc.dorledex.major1.ui.MyVipActivity;
import cc.dorledex.major1.ui.main.MainActivity;
import cc.dorledex.major1.ui.shop.OrderListAty;
import cc.dorledex.major1.ui.user.LogInActivity;
import cc.dorledex.major1.ui.user.MineAty;

import com.umeng.message.PushAgent;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's shell: a deep link, a push message click, the token-expiry dialog and the login
 * screen, each reached the way the app reaches it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

  /**
   * The rule gives each test its own host, so server state such as an expired token does not carry
   * over from one test to the next.
   */
  @Rule public AppHost host = new AppHost();

  /** launch -> splash -> main, with the device login done. */
  private MainActivity startMain() throws Exception {
    MainActivity main = host.startMain();
    // The device login finishes after main appears, and later steps read the user id and token, so
    // this waits up to 10000 ms for it.
    host.waitFor(() -> AccountUtil.getInstance().isLoggedIn(host.app), 10000);
    return main;
  }

  @Test public void deepLinkOpensShop() throws Exception {
    Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("speedin://shop"));
    // Resolving through the package manager lets the manifest's intent filters choose the target,
    // so the filter is tested as well as the router.
    link.setComponent(link.resolveActivity(host.app.getPackageManager()));
    UrlAty router = host.start(link);
    // The router finishes itself after handing over, so it leaves no screen of its own behind.
    assertTrue(router.isFinishing());
    host.next(MyVipActivity.class);
  }

  @Test public void pushClickOpensItsLink() throws Exception {
    startMain();
    // The push SDK hands a clicked message to the handler the app gave it.
    Field handler = PushAgent.class.getDeclaredField("notificationClickHandler");
    handler.setAccessible(true);
    UMessage message = new UMessage();
    // The payload is the same link as in the deep-link test, so both routes are expected to land
    // on MyVipActivity.
    message.custom = "speedin://shop";
    ((UmengNotificationClickHandler) handler.get(PushAgent.getInstance(host.app)))
        .dealWithCustomAction(host.app, message);
    host.next(MyVipActivity.class);
  }

  /** main -> Mine -> orders with a token the server no longer takes: the token dialog. */
  private Dialog tokenDialog() throws Exception {
    MainActivity main = startMain();
    // Expiring the stored open id's token on the server makes the next authenticated request fail
    // while the app still counts itself logged in.
    host.server.expireToken(PrefsUtil.getString(host.app, "login_open_id", ""));
    main.findViewById(R.id.id_rl_mine).performClick();
    host.next(MineAty.class).findViewById(R.id.id_item_orders).performClick();
    host.next(OrderListAty.class);
    // The dialog follows the reply to the order list's request, so it appears only after that
    // background call returns.
    host.waitFor(() -> ShadowDialog.getLatestDialog() != null, 10000);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    // Matching the title tells the token dialog apart from any other dialog that was shown last.
    assertTrue(AppHost.texts(dialog.getWindow().getDecorView())
        .contains(host.app.getString(R.string.user_tokne_err_title)));
    return dialog;
  }

  @Test public void reloginKeepsTheUser() throws Exception {
    Dialog dialog = tokenDialog();
    // Id and token are read before confirming, so the relogin can be checked as the same user with
    // a new token.
    long user = AccountUtil.getInstance().getUserId(host.app);
    String token = AccountUtil.getInstance().getToken(host.app);
    dialog.findViewById(R.id.id_btn_dlg_confirm).performClick();
    // The success toast marks the relogin's reply; the dialog and account checks below mean
    // nothing before it.
    host.waitFor(() -> host.app.getString(R.string.user_login_success)
        .equals(ShadowToast.getTextOfLatestToast()), 10000);
    assertFalse(dialog.isShowing());
    assertEquals(user, (long) AccountUtil.getInstance().getUserId(host.app));
    assertNotEquals(token, AccountUtil.getInstance().getToken(host.app));
  }

  @Test public void failedReloginOpensLogin() throws Exception {
    Dialog dialog = tokenDialog();
    // With the server stopped the relogin request fails, and the app is expected to log out and
    // open LogInActivity.
    host.server.stop();
    dialog.findViewById(R.id.id_btn_dlg_confirm).performClick();
    host.waitFor(() -> !AccountUtil.getInstance().isLoggedIn(host.app), 10000);
    host.next(LogInActivity.class);
  }

  @Test public void cancelLogsOutAndAVipLineAsksForLogin() throws Exception {
    tokenDialog().findViewById(R.id.id_btn_dlg_cancel).performClick();
    assertFalse(AccountUtil.getInstance().isLoggedIn(host.app));
    // peekNextStartedActivity leaves the intent queued, so host.next below can still take it.
    Intent home = shadowOf(host.app).peekNextStartedActivity();
    // The flags must equal FLAG_ACTIVITY_CLEAR_TOP exactly, with no other flag set beside it.
    assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
    MainActivity main = host.next(MainActivity.class);

    // Line sheet -> VIP group -> its line.
    main.findViewById(R.id.id_rl_line_switch).performClick();
    // Running the posted work first makes the line sheet show before the list is laid out.
    host.idle();
    RecyclerView lines = main.findViewById(R.id.id_recycler_line);
    // The RecyclerView binds rows only during layout, so each poll lays out the window again; two
    // children mean the list's data has arrived.
    host.waitFor(() -> {
      layout(main);
      return lines.getChildCount() == 2;
    }, 10000);
    lines.getChildAt(1).findViewById(R.id.id_rl_group_switch).performClick();
    // A second layout binds the row that the expanded group added at index 2.
    layout(main);
    lines.getChildAt(2).findViewById(R.id.id_item_rl_line_content).performClick();
    LogInActivity login = host.next(LogInActivity.class);

    // With both fields empty, pressing login only shows the empty-account toast.
    login.findViewById(R.id.id_btn_login).performClick();
    assertEquals(login.getString(R.string.login_account_empty), ShadowToast.getTextOfLatestToast());

    // A mail account the user made before; the screen logs in to it through the server.
    Map<String, Object> account = new HashMap<>();
    account.put("openId", "user@mail.example");
    account.put("password", "secret1");
    account.put("loginType", "1");
    // The account is created on the same server through ServiceClient, so the login screen has a
    // mail account to log in to; loginType "1" is checked again after login.
    assertEquals(1, new ServiceClient().request(host.app, ServicePath.UrlTypeEnum.Register, account, "").getStatus());
    ((EditText) login.findViewById(R.id.id_et_login_account)).setText("user@mail.example");
    ((EditText) login.findViewById(R.id.id_et_login_password)).setText("secret1");
    login.findViewById(R.id.id_btn_login).performClick();
    // The login screen finishes itself on success, so isFinishing marks the end of its request.
    host.waitFor(login::isFinishing, 10000);
    // After login the stored id is the server's id for this mail, no longer the device account's.
    assertEquals(host.server.getUserId("user@mail.example"), (long) AccountUtil.getInstance().getUserId(host.app));
    assertEquals(1, AccountUtil.getInstance().getLoginType(host.app));

    // The VIP screen's restore hint names the account's mail.
    main.findViewById(R.id.id_rl_go_vip).performClick();
    host.next(MyVipActivity.class).findViewById(R.id.id_tv_restore).performClick();
    // The hint is my_vip_pls_login formatted with the mail, so this text only appears once the
    // mail login has reached the VIP screen.
    assertTrue(AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(
        host.app.getString(R.string.my_vip_pls_login, "user@mail.example")));
  }

  /**
   * Measures and lays out the whole window as exactly 480 by 800 pixels; calling it again after a
   * change makes the RecyclerView bind the rows now in view.
   */
  private static void layout(Activity a) {
    View root = a.getWindow().getDecorView();
    root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, 480, 800);
  }
}
