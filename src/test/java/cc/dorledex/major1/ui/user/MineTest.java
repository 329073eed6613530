/*
 * Every test except the connected one reaches Mine through openMine, which starts the app with
 * AppHost, waits for the device login and clicks the Mine tab. Rows are clicked on the Mine
 * activity, and each started screen is taken with host.next. Lists are read only after layout()
 * has measured the window at 480 by 800, since child rows, their texts and item clicks need
 * laid-out views. The smart-mode tests register launcher apps with the shadow package manager
 * before the app starts. They check saved settings through PrefsUtil and read the engine's rule
 * through engineRule's reflection.
 */
package cc.dorledex.major1.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import cc.dorledex.major1.AppHost;
import cc.dorledex.major1.R;
import cc.dorledex.major1.common.util.AccountUtil;
import cc.dorledex.major1.common.util.PrefsUtil;
import cc.dorledex.major1.common.util.TimeUtil;
import cc.dorledex.major1.ui.MoreLanguageActivity;
import cc.dorledex.major1.ui.MyVipActivity;
import cc.dorledex.major1.ui.intelligentmodel.SearchAppsAty;
import cc.dorledex.major1.ui.intelligentmodel.SmartAppCache;
import cc.dorledex.major1.ui.line.LineManager;
import cc.dorledex.major1.ui.main.MainActivity;
import cc.dorledex.major1.ui.shop.OrderListAty;

import com.evtatix.inesdk.INEControler;
import com.evtatix.inesdk.utils.InnerLog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/**
 * The Mine screen, from the app's start: each row opens its screen; the language screen and the
 * smart-mode apps screen do their jobs.
 */
@RunWith(RobolectricTestRunner.class)
public class MineTest {

  @Rule public AppHost host = new AppHost();

  /** launch -> splash -> main (device login done) -> Mine. */
  private MineAty openMine() throws Exception {
    MainActivity main = host.startMain();
    host.waitFor(() -> AccountUtil.getInstance().isLoggedIn(host.app), 10000);
    main.findViewById(R.id.id_rl_mine).performClick();
    return host.next(MineAty.class);
  }

  @Test public void rowsOpenTheirScreens() throws Exception {
    MineAty mine = openMine();
    // The four row labels must all appear among the texts of Mine's window.
    assertTrue(AppHost.texts(mine.getWindow().getDecorView()).containsAll(Arrays.asList(
        mine.getString(R.string.my_vip), mine.getString(R.string.mine_orders),
        mine.getString(R.string.mine_smart_apps), mine.getString(R.string.more_language))));
    TextView endTime = mine.findViewById(R.id.id_item_vip).findViewById(R.id.id_item_vip_end_time);
    // A fresh device account is not VIP, so the row hides its end time.
    assertEquals(View.GONE, endTime.getVisibility());

    // The user became VIP on the server; the VIP screen refreshes the account, and back on Mine
    // the row shows the end time.
    long end = System.currentTimeMillis() + 30 * 24 * 3600 * 1000L;
    host.server.setVipEndTime(PrefsUtil.getString(host.app, "login_open_id", ""), end);
    mine.findViewById(R.id.id_item_vip).performClick();
    MyVipActivity vip = host.next(MyVipActivity.class);
    // Opening the VIP screen makes the app fetch the account again; the wait lasts until the
    // account reports VIP.
    host.waitFor(() -> AccountUtil.getInstance().isVip(host.app), 10000);
    assertEquals(View.VISIBLE, vip.findViewById(R.id.id_rl_current_vip).getVisibility());
    // Mine is resumed by hand, as it would be on returning from the VIP screen; its end-time text
    // must then match TimeUtil.formatDate of the value set on the server.
    InstrumentationRegistry.getInstrumentation().callActivityOnResume(mine);
    assertEquals(View.VISIBLE, endTime.getVisibility());
    assertEquals(TimeUtil.formatDate(end), endTime.getText().toString());

    // These clicks are still made on Mine, and each started screen is taken with host.next in
    // turn.
    mine.findViewById(R.id.id_item_orders).performClick();
    View noOrders = host.next(OrderListAty.class).findViewById(R.id.id_view_orders_empty);
    // The new account has no orders, so the empty view must show once loading ends.
    host.waitFor(noOrders::isShown, 10000);
    mine.findViewById(R.id.id_item_smart_apps).performClick();
    assertTrue(host.next(SearchAppsAty.class).findViewById(R.id.id_et_input_search).isShown());
    mine.findViewById(R.id.id_item_language).performClick();
    ListView languages = host.next(MoreLanguageActivity.class).findViewById(R.id.language_list);
    // The language list offers 10 entries.
    assertEquals(10, languages.getAdapter().getCount());
  }

  @Test public void languageIsSavedAndApplied() throws Exception {
    MineAty mine = openMine();
    mine.findViewById(R.id.id_item_language).performClick();
    MoreLanguageActivity screen = host.next(MoreLanguageActivity.class);
    TextView save = screen.findViewById(R.id.actionbar_right_btn);
    // Save stays disabled until a language other than the saved one is picked.
    assertFalse(save.isClickable());
    pick(screen, 9); // 日本語
    assertTrue(save.isClickable());
    save.performClick();
    assertEquals("ja", PrefsUtil.getString(host.app, "language", ""));
    Intent back = shadowOf(host.app).getNextStartedActivity();
    // Compared with equals, so the intent back to main must carry CLEAR_TOP and no other flag.
    assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags());
    // Main is started from that intent, so it comes up with the saved language applied.
    MainActivity main = host.start(back);
    // The main screen now reads in Japanese (values-ja), not in the default Chinese.
    assertTrue(AppHost.texts(main.getWindow().getDecorView()).containsAll(Arrays.asList("マイページ", "接続")));

    // Opened again, the saved language is marked; picking it again leaves save disabled.
    main.findViewById(R.id.id_rl_mine).performClick();
    host.next(MineAty.class).findViewById(R.id.id_item_language).performClick();
    screen = host.next(MoreLanguageActivity.class);
    // Picking row 9 again, the saved language, must leave save disabled while that row shows the
    // selected mark.
    ListView list = pick(screen, 9);
    assertTrue(list.getChildAt(9).findViewById(R.id.selected).isShown());
    assertFalse(screen.findViewById(R.id.actionbar_right_btn).isClickable());
  }

  @Test public void smartModeAppsAreKept() throws Exception {
    // Installed before the app starts; the wait below for two installed apps is the smart-apps
    // cache listing both.
    installApp("com.example.maps", "Maps");
    installApp("com.example.mail", "Mail");
    MineAty mine = openMine();
    host.waitFor(() -> SmartAppCache.getInstance().getInstalledApps().size() == 2, 10000);
    mine.findViewById(R.id.id_item_smart_apps).performClick();
    SearchAppsAty screen = host.next(SearchAppsAty.class);
    EditText input = screen.findViewById(R.id.id_et_input_search);
    input.setText("Xyz");
    // A query matching no label shows the nothing view.
    assertTrue(screen.findViewById(R.id.id_view_nothing).isShown());
    input.setText("Ma");
    RecyclerView list = screen.findViewById(R.id.id_recycler_search_app);
    // Both labels match "Ma"; with nothing selected yet, both sit under the other section, Mail
    // before Maps.
    assertEquals(Arrays.asList(screen.getString(R.string.app_category_other), "Mail", "Maps"), texts(screen, list));

    // The first app added turns smart mode on and hands the engine a rule for it.
    list.getChildAt(1).findViewById(R.id.id_iv_app_selected).performClick();
    assertEquals(Arrays.asList(screen.getString(R.string.app_category_accelerated), "Maps",
        screen.getString(R.string.app_category_other), "Mail"), texts(screen, list));
    assertTrue(PrefsUtil.getBoolean(host.app, "smartmodels_switch_b", false));
    // The rule handed to the engine sends the selected package through PROXY and everything else
    // DIRECT.
    assertEquals("[Rule]\nAPP,com.example.maps,PROXY\nFINAL,DIRECT", engineRule());

    // A new start restores the choice.
    Field cache = SmartAppCache.class.getDeclaredField("instance");
    cache.setAccessible(true);
    cache.set(null, null);
    mine = openMine();
    host.waitFor(() -> SmartAppCache.getInstance().getSelectedApps().size() == 1, 10000);
    mine.findViewById(R.id.id_item_smart_apps).performClick();
    screen = host.next(SearchAppsAty.class);
    ((EditText) screen.findViewById(R.id.id_et_input_search)).setText("Map");
    list = screen.findViewById(R.id.id_recycler_search_app);
    assertEquals(Arrays.asList(screen.getString(R.string.app_category_accelerated), "Maps"), texts(screen, list));

    // Removing asks first; the last app removed turns smart mode off.
    list.getChildAt(0).findViewById(R.id.id_iv_app_selected).performClick();
    // Confirms the removal; half a second of idling then lets the dialog close before isShowing is
    // read.
    ShadowDialog.getLatestDialog().findViewById(R.id.id_btn_dlg_confirm).performClick();
    host.idleFor(500);
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    assertEquals(Arrays.asList(screen.getString(R.string.app_category_other), "Maps"), texts(screen, list));
    assertFalse(PrefsUtil.getBoolean(host.app, "smartmodels_switch_b", true));
    // With no app left, the rule keeps only FINAL,DIRECT and the saved app list is the empty JSON
    // array.
    assertEquals("[Rule]\nFINAL,DIRECT", engineRule());
    assertEquals("[]", PrefsUtil.getString(host.app, "accelerate_app_list", ""));
  }

  @Test public void smartModeAppAddedWhileConnectedReachesTheEngine() throws Exception {
    installApp("com.example.maps", "Maps");
    // Main is started directly, because this test needs the lines loaded rather than openMine's
    // login wait.
    MainActivity main = host.startMain();
    host.waitFor(() -> LineManager.getInstance().hasOtherLines(), 10000);
    PrefsUtil.putString(host.app, "dialog_flag", "true");
    PrefsUtil.saveSelectedLine(host.app, LineManager.getInstance().getLines("fragmentB").get(0));
    main.findViewById(R.id.id_iv_vpn_btn).performClick();
    host.waitFor(() -> shadowOf(host.app).peekNextStartedActivity() != null, 10000);
    host.approveVpn();
    // Waits out the permission approval and the engine start, so the app is added only while the
    // engine runs.
    host.waitFor(() -> INEControler.getInstance(host.app).getINEState() == 2, 20000);
    // Turned on before the app is added, because the final wait looks for the engine's log line
    // with the merged rule.
    InnerLog.isLog = true;
    host.waitFor(() -> SmartAppCache.getInstance().getInstalledApps().size() == 1, 10000);
    main.findViewById(R.id.id_rl_mine).performClick();
    host.next(MineAty.class).findViewById(R.id.id_item_smart_apps).performClick();
    SearchAppsAty screen = host.next(SearchAppsAty.class);
    ((EditText) screen.findViewById(R.id.id_et_input_search)).setText("Ma");
    RecyclerView list = screen.findViewById(R.id.id_recycler_search_app);
    // Called only for its layout, so the row view exists for getChildAt(0).
    texts(screen, list);
    // With one matching app, child 0 is Maps.
    list.getChildAt(0).findViewById(R.id.id_iv_app_selected).performClick();
    // The running engine got the merged rule with the app at once.
    host.waitFor(() -> ShadowLog.getLogsForTag("INEControler").stream().anyMatch(l ->
        l.msg.startsWith("合并后的规则文件2") && l.msg.contains("com.example.maps")), 5000);
  }

  /** The app rule the VPN engine holds for its next start (or now, while connected). */
  private String engineRule() throws Exception {
    // userRuleFile is private in INEControler, so it is read by reflection from the instance that
    // getInstance returns.
    Field rule = INEControler.class.getDeclaredField("userRuleFile");
    rule.setAccessible(true);
    return (String) rule.get(INEControler.getInstance(host.app));
  }

  /** An installed app with a launcher entry. */
  private void installApp(String pkg, String label) throws Exception {
    ComponentName c = new ComponentName(pkg, pkg + ".Main");
    // addActivityIfNotPresent returns the activity info, whose fixed label is the name the app
    // then shows.
    shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(c).nonLocalizedLabel = label;
    // The MAIN/LAUNCHER filter makes the activity appear among launcher apps, which is how the
    // smart-apps list finds it here.
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    filter.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(c, filter);
  }

  /**
   * Lays out first so the row exists as a child, clicks it with its position as id, then lays out
   * again so the selection shows in the row views; returns the list for further checks.
   */
  private static ListView pick(Activity screen, int row) {
    ListView list = screen.findViewById(R.id.language_list);
    layout(screen);
    list.performItemClick(list.getChildAt(row), row, row);
    layout(screen);
    return list;
  }

  /**
   * Lays out the window before collecting texts, so rows created by the layout are included.
   */
  private static List<String> texts(Activity screen, View view) {
    layout(screen);
    return AppHost.texts(view);
  }

  /**
   * Measures the whole window at exactly 480 by 800, the size that all list reads in this class
   * assume.
   */
  private static void layout(Activity a) {
    View root = a.getWindow().getDecorView();
    root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, 480, 800);
  }
}
