/*
 * Each test starts the app through AppHost and waits until LineManager has the server's lines and
 * the speed_url_2 setting is filled before the screen is opened. open() walks main -> Mine -> the
 * speed-test row. The screen then asks for VPN permission by starting an activity, which
 * host.approveVpn answers so the run can go on. Progress is read from the status text, and results
 * are read from the list's LineSpeedResult items and from the row views the adapter builds.
 */
package cc.dorledex.major1.ui.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import cc.dorledex.major1.AppHost;
import cc.dorledex.major1.R;
import cc.dorledex.major1.common.util.PrefsUtil;
import cc.dorledex.major1.ui.line.LineManager;
import cc.dorledex.major1.ui.main.MainActivity;
import cc.dorledex.major1.ui.user.MineAty;

import com.evtatix.inesdk.INEControler;
import com.evtatix.inesdk.utils.Constants;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The line speed test from the app's start: Mine -> its row -> SpeedTestManager over the line
 * sheet's lines, each connected through the engine and disconnected again.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestTest {

  @Rule public AppHost host = new AppHost();

  /** launch -> splash -> main (the server's lines and download URL loaded). */
  private MainActivity startMain() throws Exception {
    MainActivity main = host.startMain();
    host.waitFor(() -> LineManager.getInstance().hasOtherLines()
        && !PrefsUtil.getString(host.app, "speed_url_2", "").isEmpty(), 10000);
    return main;
  }

  private SpeedTestAty open(MainActivity main) throws Exception {
    main.findViewById(R.id.id_rl_mine).performClick();
    host.next(MineAty.class).findViewById(R.id.id_item_speed_test).performClick();
    return host.next(SpeedTestAty.class);
  }

  private static String status(SpeedTestAty screen) {
    return ((TextView) screen.findViewById(R.id.id_tv_speed_test_status)).getText().toString();
  }

  @Test public void testsEachLineFastestFirstAndEndsDisconnected() throws Exception {
    MainActivity main = startMain();
    SpeedTestAty screen = open(main);
    // Up to 20 seconds for the permission request to be queued as a started activity.
    host.waitFor(() -> shadowOf(host.app).peekNextStartedActivity() != null, 20000);
    host.approveVpn();
    // Up to 90 seconds, because every line is connected, measured and disconnected in turn.
    host.waitFor(() -> screen.getString(R.string.speed_test_finished).equals(status(screen)), 90000);

    ListView list = screen.findViewById(R.id.id_list_speed_test);
    Set<String> names = new HashSet<>();
    // Starts at MAX_VALUE so the first row always passes; each later VPN speed must be positive
    // and no higher than the one before, e.g. 5.2, 3.1, 3.1 passes while 3.1, 5.2 fails.
    double previous = Double.MAX_VALUE;
    for (int i = 0; i < list.getCount(); i++) {
      LineSpeedResult r = (LineSpeedResult) list.getItemAtPosition(i);
      assertTrue("VPN speeds " + r.getVpnSpeed() + " after " + previous,
          r.getVpnSpeed() > 0 && r.getVpnSpeed() <= previous);
      previous = r.getVpnSpeed();
      // A row view built fresh by the adapter, with no view to reuse; its first text is the line
      // name and its second the three speeds formatted by speed_test_speeds.
      List<String> row = AppHost.texts(list.getAdapter().getView(i, null, list));
      names.add(row.get(0));
      assertEquals(screen.getString(R.string.speed_test_speeds, r.getVpnSpeed(), r.getDirectSpeed(),
          r.getProbeSpeed()), row.get(1));
    }
    // All three lines from the server, both free lines and the VIP one, appear under their English
    // names.
    assertEquals(Set.of("Local Free 1", "Local Free 2", "Local VIP"), names);
    assertEquals(3, list.getCount());
    assertEquals(4, INEControler.getInstance(host.app).getINEState());

    // Back on main, a stop while off: the main screen hears the stopped state again.
    screen.findViewById(R.id.actionbar_back_btn).performClick();
    // The speed-test screen is left first, so the stop broadcast below is handled with main back
    // on top.
    host.leave(screen);
    // The broadcast is limited to the app's own package; the button text must return to the launch
    // text within 5 seconds.
    host.app.sendBroadcast(new Intent("cc.speedin.international.global.main.stop_vpn")
        .setPackage(host.app.getPackageName()));
    host.idle();
    TextView button = main.findViewById(R.id.id_iv_vpn_btn);
    host.waitFor(() -> main.getString(R.string.launch).equals(button.getText().toString()), 5000);
  }

  @Test public void aLineTheEngineCannotStartEndsTheTest() throws Exception {
    MainActivity main = startMain();
    // Waits until the engine's files are executable, so the file changed next exists before it is
    // changed.
    host.waitFor(() -> new File(Constants.Path.BASE + "ine-tus").canExecute(), 10000);
    // With ine-lol no longer executable the engine can't start a line, and the run must stop with
    // a status ending in 3006.
    new File(Constants.Path.BASE + "ine-lol").setExecutable(false, false);
    SpeedTestAty screen = open(main);
    host.waitFor(() -> shadowOf(host.app).peekNextStartedActivity() != null, 20000);
    host.approveVpn();
    host.waitFor(() -> status(screen).endsWith("3006"), 20000);
    // The private manager field is read by reflection to check that the run itself stopped, not
    // just the status text.
    SpeedTestManager manager = ReflectionHelpers.getField(screen, "manager");
    assertFalse(manager.isRunning());
  }

  @Test public void noLinesShowsTheError() throws Exception {
    MainActivity main = startMain();
    // The test relies on getLines returning the list itself: cleared here, it leaves no line to
    // test, and the screen shows its empty-state message.
    LineManager.getInstance().getLines("fragmentB").clear();
    SpeedTestAty screen = open(main);
    host.waitFor(() -> "没有要测试的线路".equals(status(screen)), 10000);
    assertEquals(0, ((ListView) screen.findViewById(R.id.id_list_speed_test)).getCount());
  }
}
