/*
 * Exercises connect and disconnect from the main screen through the engine's service. It watches
 * the button text, INEControler's state, the foreground notification and the child process the
 * engine starts. startMain waits for the server's lines; chooseFirstLine saves a selected line and
 * marks the prompt as seen, so the button connects straight away; awaitConsentAndConnect approves
 * the VPN consent and waits until the button reads disconnect. Failures are caused by stopping
 * host.server, by sending a status datagram to the proxy client's -q port, or by replacing the
 * ine-lol file on disk.
 */
package cc.dorledex.major1.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.support.design.widget.BottomSheetBehavior;
import android.view.View;
import android.widget.TextView;

import cc.dorledex.major1.AppHost;
import cc.dorledex.major1.R;
import cc.dorledex.major1.common.util.PrefsUtil;
import cc.dorledex.major1.ui.line.LineManager;
import cc.dorledex.major1.ui.user.ReLoginActivity;

import com.evtatix.inesdk.INEControler;
import com.evtatix.inesdk.utils.Constants;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import shadows.ShadowVpnServiceBuilder;

/**
 * Connect and disconnect on the main screen from the app's start, through the engine's service
 * and its stand-ins: the main button, the start_vpn / stop_vpn broadcasts, the cmd=start_vpn
 * extra, and the connect errors.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

  @Rule public AppHost host = new AppHost();

  private MainActivity main;

  /** Launch, splash, main, with the server's lines loaded. */
  private void startMain() throws Exception {
    main = host.startMain();
    host.waitFor(() -> LineManager.getInstance().hasRequestedLines(main)
        && LineManager.getInstance().hasOtherLines(), 10000);
  }

  /** A user who connected before: the prompt seen, the first server line chosen. */
  private void chooseFirstLine() {
    PrefsUtil.putString(host.app, "dialog_flag", "true");
    // With these three prefs set, clickButton starts a connect at once instead of showing the line
    // prompt or the sheet.
    PrefsUtil.putString(host.app, "auto_select_tab", "TabUser");
    PrefsUtil.saveSelectedLine(host.app, LineManager.getInstance().getLines("fragmentB").get(0));
  }

  private String button() {
    return ((TextView) main.findViewById(R.id.id_iv_vpn_btn)).getText().toString();
  }

  private void clickButton() {
    main.findViewById(R.id.id_iv_vpn_btn).performClick();
  }

  private void awaitConsentAndConnect() throws Exception {
    host.waitFor(() -> shadowOf(host.app).peekNextStartedActivity() != null, 10000);
    host.approveVpn();
    // The button switching to its disconnect text is the sign that the engine finished connecting.
    host.waitFor(() -> button().equals(main.getString(R.string.disconnect)), 20000);
  }

  /** The arguments the engine's proxy client was started with. */
  private static List<String> proxyClientArgs() {
    // Searches this JVM's descendant processes for one whose first argument ends in /ine-lol and
    // returns its arguments. orElseThrow fails the test when no such process runs.
    return ProcessHandle.current().descendants()
        .map(p -> p.info().arguments().map(List::of).orElse(List.of()))
        .filter(a -> !a.isEmpty() && a.get(0).endsWith("/ine-lol"))
        .findFirst().orElseThrow();
  }

  private View row(String text) {
    return AppHost.sheetRow(main, text);
  }

  @Test public void buttonConnectsThroughTheEngineAndDisconnects() throws Exception {
    startMain();
    clickButton();
    // The first connect explains the line choice; no line is chosen yet, so the sheet opens.
    ShadowDialog.getLatestDialog().findViewById(R.id.id_btn_line_prompt_sure).performClick();
    host.idleFor(200);
    row("Free").findViewById(R.id.id_rl_group_switch).performClick();
    host.idleFor(200);
    row("Local Free 2").findViewById(R.id.id_item_rl_line_content).performClick();
    awaitConsentAndConnect();

    assertEquals("Local Free 2", ((TextView) main.findViewById(R.id.id_tv_current_line)).getText());
    Notification n = shadowOf(host.service).getLastForegroundNotification();
    assertEquals(main.getString(R.string.ine_notify_title), n.tickerText.toString());
    assertEquals(main.getString(R.string.ine_notify_content),
        n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // The DNS of the line's rule file (default.conf: 8.8.8.8, normal DNS) reached the engine.
    assertEquals(List.of("8.8.8.8"), ShadowVpnServiceBuilder.getLastEstablished().getDnsServers());
    List<String> args = proxyClientArgs();
    assertEquals("wifiin-ss|8.8.8.8|0|normaldns", args.get(args.indexOf("-r") + 1));

    clickButton();
    host.waitFor(() -> button().equals(main.getString(R.string.launch)), 20000);
    // After the stop the engine reports state 4, as every stop in these tests does, and the
    // foreground notification is gone.
    assertEquals(4, INEControler.getInstance(host.app).getINEState());
    assertNull(shadowOf(host.service).getLastForegroundNotification());
  }

  @Test public void noConnectParametersShowTheMessage() throws Exception {
    startMain();
    chooseFirstLine();
    // A line is saved but the server is down, so the connect can't get its parameters and ends
    // with ine_err_4000.
    host.server.stop();
    clickButton();
    host.waitFor(() -> main.getString(R.string.ine_err_4000).equals(ShadowToast.getTextOfLatestToast()), 10000);
    assertEquals(main.getString(R.string.launch), button());
    assertEquals(4, INEControler.getInstance(host.app).getINEState());
  }

  @Test public void proxyTokenMissingAsksForLoginAgain() throws Exception {
    startMain();
    chooseFirstLine();
    clickButton();
    awaitConsentAndConnect();
    // The proxy client reports 3031 to the status port it was given with -q.
    List<String> args = proxyClientArgs();
    byte[] status = "3031 Token不存在".getBytes(StandardCharsets.UTF_8);
    try (DatagramSocket socket = new DatagramSocket()) {
      socket.send(new DatagramPacket(status, status.length, InetAddress.getByName("127.0.0.1"),
          Integer.parseInt(args.get(args.indexOf("-q") + 1))));
    }
    host.waitFor(() -> shadowOf(host.app).peekNextStartedActivity() != null, 10000);
    Intent relogin = shadowOf(host.app).getNextStartedActivity();
    // The relogin screen carries ine_err_3031 as its msg extra, and the connection then stops.
    assertEquals(ReLoginActivity.class.getName(), relogin.getComponent().getClassName());
    assertEquals(main.getString(R.string.ine_err_3031), relogin.getStringExtra("msg"));
    host.waitFor(() -> INEControler.getInstance(host.app).getINEState() == 4, 20000);
    assertEquals(main.getString(R.string.launch), button());
  }

  @Test public void broadcastsStartAndStopTheVpn() throws Exception {
    startMain();
    chooseFirstLine();
    // setPackage limits the broadcast to the app's own package.
    host.app.sendBroadcast(new Intent("cc.speedin.international.global.main.start_vpn")
        .setPackage(host.app.getPackageName()));
    awaitConsentAndConnect();
    host.app.sendBroadcast(new Intent("cc.speedin.international.global.main.stop_vpn")
        .setPackage(host.app.getPackageName()));
    host.waitFor(() -> button().equals(main.getString(R.string.launch)), 20000);
    assertEquals(4, INEControler.getInstance(host.app).getINEState());
    // A stop while off: the stopped state comes back and the button reads 连接 again.
    host.app.sendBroadcast(new Intent("cc.speedin.international.global.main.stop_vpn")
        .setPackage(host.app.getPackageName()));
    // Idling first lets the second stop broadcast be handled before the button text is checked.
    host.idle();
    host.waitFor(() -> button().equals(main.getString(R.string.launch)), 5000);
  }

  @Test public void belowApi33OnlyTheAppItselfMaySendTheVpnBroadcasts() throws Exception {
    int sdk = Build.VERSION.SDK_INT;
    // SDK_INT is lowered to 32 only while the main screen starts, since the receiver is registered
    // then. The finally block restores it for the rest of the JVM.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
    try {
      startMain();
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
    ShadowApplication.Wrapper receiver = shadowOf(host.app).getRegisteredReceivers().stream()
        .filter(w -> w.intentFilter.hasAction("cc.speedin.international.global.main.start_vpn"))
        .findFirst().orElseThrow();
    PermissionInfo permission = host.app.getPackageManager()
        .getPermissionInfo(receiver.broadcastPermission, 0);
    // Signature protection means only apps signed with the same key hold the permission the
    // receiver requires.
    assertEquals(PermissionInfo.PROTECTION_SIGNATURE, permission.getProtection());
  }

  /** The proxy client (ine-lol) that fails to start, exits at once, or writes a lot of output. */
  @Test public void proxyClientFailuresEndTheConnectAndItsOutputIsRead() throws Exception {
    startMain();
    chooseFirstLine();
    // Once ine-tus is executable the engine has written its binaries, so ine-lol can be replaced
    // without being overwritten afterwards.
    host.waitFor(() -> new File(Constants.Path.BASE + "ine-tus").canExecute(), 10000);
    File proxy = new File(Constants.Path.BASE + "ine-lol");
    String error = main.getString(R.string.ine_err_3006);

    // First case: ine-lol can't be executed, so the connect fails with ine_err_3006 and the button
    // returns to launch.
    proxy.setExecutable(false, false);
    clickButton();
    host.waitFor(() -> shadowOf(host.app).peekNextStartedActivity() != null, 10000);
    host.approveVpn();
    host.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()), 20000);
    assertEquals(main.getString(R.string.launch), button());

    // Second case: a script that exits with status 1 at once. Consent was given in the first case,
    // so the click alone runs the connect, which must fail the same way.
    Files.writeString(proxy.toPath(), "#!/bin/sh\nexit 1\n");
    proxy.setExecutable(true, false);
    ShadowToast.reset();
    clickButton();
    host.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()), 20000);
    assertEquals(4, INEControler.getInstance(host.app).getINEState());

    File done = new File(proxy + ".done");
    // Third case: the script writes a million zero bytes to its output, then creates ine-lol.done
    // and stays alive while its parent runs. The connect succeeding and the marker appearing show
    // the output was read, since head blocks on a full pipe that no one reads and touch is never
    // reached.
    Files.writeString(proxy.toPath(), "#!/bin/sh\nhead -c 1000000 /dev/zero\ntouch \"$0.done\"\n"
        + "while kill -0 \"$PPID\" 2>/dev/null; do sleep 1; done\n");
    clickButton();
    host.waitFor(() -> button().equals(main.getString(R.string.disconnect)), 20000);
    host.waitFor(done::exists, 10000);
  }

  @Test public void startCommandWithNoLineOpensTheSheet() throws Exception {
    startMain();
    PrefsUtil.putString(host.app, "dialog_flag", "true");
    // Starting MainActivity with cmd=start_vpn while no line is selected expands the bottom sheet
    // instead of connecting.
    main = host.start(new Intent(host.app, MainActivity.class).putExtra("cmd", "start_vpn"));
    host.idleFor(200);
    assertEquals(BottomSheetBehavior.STATE_EXPANDED,
        BottomSheetBehavior.from(main.findViewById(R.id.bottom_sheet)).getState());
    assertTrue(row("Free") != null && row("VIP") != null);
  }
}
