/*
 * Opens the main screen's line sheet through AppHost and finds group and line rows by their text
 * with AppHost.sheetRow, which gives null for a row that isn't shown. openSheet waits for
 * LineManager to hold the server's lines before tapping the sheet switch, and expand opens a group
 * so its line rows appear. The connect tests wait for the consent screen, approve it, then poll
 * INEControler's state; the chosen line is read back from PrefsUtil and from the current-line
 * label. LineManager is a singleton, so the cached-lines test swaps its static instance to act as
 * a new process.
 */
package cc.dorledex.major1.ui.line;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import cc.dorledex.major1.AppHost;
import cc.dorledex.major1.R;
import cc.dorledex.major1.common.util.AccountUtil;
import cc.dorledex.major1.common.util.PrefsUtil;
import cc.dorledex.major1.ui.MyVipActivity;
import cc.dorledex.major1.ui.main.MainActivity;

import com.evtatix.inesdk.INEControler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The main screen's line sheet from the app's start: the server's groups and lines with their
 * ping, a group tap (auto-select and connect), a VIP line tap, and the retry view.
 */
@RunWith(RobolectricTestRunner.class)
public class LineSheetTest {

  @Rule public AppHost host = new AppHost();

  private MainActivity main;

  /** Launch, splash, main (with the server's lines loaded if it is up), then the sheet. */
  private void openSheet(boolean serverUp) throws Exception {
    main = host.startMain();
    // When the server is meant to be down the wait passes at once, since no lines will arrive.
    // Otherwise it waits for both the requested lines and the other lines.
    host.waitFor(() -> !serverUp || LineManager.getInstance().hasRequestedLines(main)
        && LineManager.getInstance().hasOtherLines(), 10000);
    main.findViewById(R.id.id_rl_line_switch).performClick();
    // Lets posted UI work run before any row is looked up.
    host.idleFor(200);
  }

  private View row(String text) {
    return AppHost.sheetRow(main, text);
  }

  private void expand(String group) {
    row(group).findViewById(R.id.id_rl_group_switch).performClick();
    host.idleFor(200);
  }

  private boolean pinged(String line) {
    View row = row(line);
    // A line counts as pinged once its signal icon shows and its ping progress is gone.
    return row.findViewById(R.id.id_iv_line_signal).getVisibility() == View.VISIBLE
        && row.findViewById(R.id.id_progress_ping).getVisibility() == View.GONE;
  }

  @Test public void listsTheServersGroupsAndLinesWithTheirPing() throws Exception {
    openSheet(true);
    assertTrue(AppHost.texts(row("Free")).contains("免费线路"));
    assertTrue(AppHost.texts(row("VIP")).contains("VIP线路"));
    // Line rows stay hidden until their group is expanded.
    assertNull(row("Local Free 1"));
    expand("Free");
    host.waitFor(() -> pinged("Local Free 1") && pinged("Local Free 2"), 10000);
    expand("VIP");
    assertEquals(View.VISIBLE, row("Local VIP").findViewById(R.id.id_iv_is_vip).getVisibility());
    assertEquals(View.GONE, row("Local Free 1").findViewById(R.id.id_iv_is_vip).getVisibility());
  }

  @Test public void groupTapConnectsAndALineTapReconnectsAfterTheConfirm() throws Exception {
    openSheet(true);
    row("Free").findViewById(R.id.id_item_rl_line_title).performClick();
    // The first connect shows the line prompt; confirming it starts the group's auto-select.
    ShadowDialog.getLatestDialog().findViewById(R.id.id_btn_line_prompt_sure).performClick();
    // The consent activity must have started before approveVpn can answer it.
    host.waitFor(() -> shadowOf(host.app).peekNextStartedActivity() != null, 10000);
    host.approveVpn();
    // Connecting through the engine gets a longer bound than the UI waits.
    host.waitFor(() -> INEControler.getInstance(host.app).getINEState() == 2, 20000);
    // The group's line that answered first.
    assertEquals(1, PrefsUtil.getSelectedLine(host.app).getGroupId());
    // Whichever Free line was picked, the other one becomes the target of the switch.
    String other = lineName().equals("Local Free 1") ? "Local Free 2" : "Local Free 1";

    // Another line while connected: confirmed, the tunnel restarts on it.
    main.findViewById(R.id.id_rl_line_switch).performClick();
    host.idleFor(200);
    expand("Free");
    row(other).findViewById(R.id.id_item_rl_line_content).performClick();
    // Switching lines while connected asks for a confirm before the tunnel restarts.
    ShadowDialog.getLatestDialog().findViewById(R.id.id_btn_dlg_confirm).performClick();
    host.waitFor(() -> lineName().equals(other)
        && INEControler.getInstance(host.app).getINEState() == 2, 20000);
  }

  @Test public void autoGroupWithoutLinesAsksForALine() throws Exception {
    main = host.startMain();
    host.waitFor(() -> LineManager.getInstance().hasOtherLines(), 10000);
    // dialog_flag marks the line prompt as seen, and the auto group id is set to 99, which leaves
    // the auto group with no line to pick.
    PrefsUtil.putString(host.app, "dialog_flag", "true");
    PrefsUtil.putInt(host.app, "KEY_AUTO_GROUP_ID", 99);
    TextView button = main.findViewById(R.id.id_iv_vpn_btn);
    button.performClick();
    host.waitFor(() -> main.getString(R.string.please_first_choose)
        .equals(ShadowToast.getTextOfLatestToast()), 10000);
    // The button keeps its launch text, so no connect was started.
    assertEquals(main.getString(R.string.launch), button.getText().toString());
  }

  private String lineName() {
    return ((TextView) main.findViewById(R.id.id_tv_current_line)).getText().toString();
  }

  @Test public void vipLineForAUserWithoutVipOpensTheVipScreen() throws Exception {
    openSheet(true);
    // Waits for a user id above zero so the tap is checked for a logged-in user without VIP.
    host.waitFor(() -> AccountUtil.getInstance().getUserId(host.app) > 0, 10000);
    expand("VIP");
    row("Local VIP").findViewById(R.id.id_item_rl_line_content).performClick();
    host.next(MyVipActivity.class);
    // No line was saved, so the VIP line tap did not select it.
    assertNull(PrefsUtil.getSelectedLine(host.app));
  }

  @Test public void aLaterStartWithTheServerDownShowsTheCachedLines() throws Exception {
    openSheet(true);
    // A new process: a fresh LineManager, and the server can't be reached.
    ReflectionHelpers.setStaticField(LineManager.class, "instance", new LineManager());
    host.server.stop();
    openSheet(true); // waits for the lines, here from the cache
    assertTrue(row("Free") != null && row("VIP") != null);
  }

  @Test public void retryViewReloadsTheLines() throws Exception {
    // The SIM country is set to cn before the start. With the server stopped, no lines load and
    // the error view appears.
    shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
        .setSimCountryIso("cn");
    host.server.stop();
    openSheet(false);
    View err = main.findViewById(R.id.id_line_err);
    assertEquals(View.VISIBLE, err.getVisibility());
    assertTrue(AppHost.texts(err).contains(main.getString(R.string.err_view_line_unavailable)));
    // The retry reaches the restarted server through the address saved under server_dynamic_host.
    PrefsUtil.putString(host.app, "server_dynamic_host", host.server.start());
    err.findViewById(R.id.id_btn_err_retry).performClick();
    host.waitFor(() -> row("Free") != null, 10000);
    assertEquals(View.GONE, err.getVisibility());
  }
}
