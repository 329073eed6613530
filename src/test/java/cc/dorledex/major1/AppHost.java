/*
 * JUnit rule that sets up the app's world under Robolectric and tears it down after each test.
 * before starts the backend, marks the network as Wi-Fi, and wires bindService to a real
 * INEService. after stops any VPN session and the backend, then clears the static state the app
 * would carry into the next test. In between, tests move through screens with start, next and
 * leave. They advance time with idle, idleFor and waitFor, which pump the main looper while real
 * threads run. texts, sheetRow and screenshot read what a screen shows.
 */
package cc.dorledex.major1;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.dorledex.major1.common.util.AccountUtil;
import cc.dorledex.major1.common.util.AppConstants;
import cc.dorledex.major1.common.util.PrefsUtil;
import cc.dorledex.major1.common.util.googlepayutil.GooglePayHelper;
import cc.dorledex.major1.ui.intelligentmodel.SmartAppCache;
import cc.dorledex.major1.ui.line.LineManager;
import cc.dorledex.major1.ui.login.LoginManager;
import cc.dorledex.major1.ui.main.MainActivity;
import cc.dorledex.major1.ui.main.VpnStatusDispatcher;

import com.evtatix.inesdk.INEControler;
import com.evtatix.inesdk.INEService;
import com.evtatix.inesdk.StartVPN;
import com.evtatix.inesdk.utils.Constants;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * The host's part of a start, as Android would do it, for the tests and the start launcher: the
 * backend stand-in on 127.0.0.1 (the app's {@code server_dynamic_host} setting points at it),
 * INEService's binder handed to the app's bindService, the launcher activity resolved from the
 * manifest, the user's answer on the system VPN dialog, and the main looper run while the app's
 * worker threads talk to the server.
 */
public class AppHost extends ExternalResource {

  /**
   * Started in before and stopped in after; its address becomes the app's server host.
   */
  public final BackendServer server = new BackendServer();
  public Application app;
  public INEService service;
  /**
   * The controller of each activity this rule started, so leave can drive that activity through
   * the rest of its lifecycle.
   */
  private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

  @Override protected void before() throws Throwable {
    app = RuntimeEnvironment.getApplication();
    // The device is on Wi-Fi. Robolectric's default network has no type name, which the app
    // reads as "no network".
    NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
    // Set by reflection, since NetworkInfo offers no public setter for its type name.
    ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
        .setActiveNetworkInfo(wifi);
    // Stored before the service or any screen exists, so the first read already sees this address.
    PrefsUtil.putString(app, "server_dynamic_host", server.start());
    // The intent carries the action the controller binds with, because Robolectric matches
    // bindService calls by intent.
    Intent bind = new Intent(app, INEService.class)
        .setAction(String.format(Constants.Action.SERVICE, app.getPackageName()));
    // create runs onCreate once, and every bind then gets this same instance's binder.
    service = Robolectric.buildService(INEService.class, bind).create().get();
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
        new ComponentName(app, INEService.class), service.onBind(bind));
  }

  @Override protected void after() {
    INEControler ine = INEControler.getInstance(app);
    // A test that left the VPN running has it stopped here. Waiting for state 4 keeps its worker
    // threads from reaching into the next test.
    if (ine.getINEState() != 4) {
      ine.disconnect(app);
      // Allows up to 20 seconds; waitFor fails the test if the stop takes longer.
      waitFor(() -> ine.getINEState() == 4, 20000);
    }
    server.stop();
    // Robolectric keeps one class loader for all tests, so the app's singletons would carry the
    // last test's Application and service into the next one. LineManager makes its one instance
    // when its class loads, so it gets a new one.
    for (Class<?> c : new Class<?>[] {INEControler.class, AccountUtil.class, LineManager.class,
        LoginManager.class, VpnStatusDispatcher.class, SmartAppCache.class}) {
      for (Field f : c.getDeclaredFields()) {
        // Only a static field of the class's own type counts as its singleton. Other statics keep
        // their values.
        if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
          try {
            f.setAccessible(true);
            f.set(null, c == LineManager.class ? new LineManager() : null);
          } catch (IllegalAccessException e) {
            // Fails the teardown loudly instead of leaving stale state behind.
            throw new AssertionError(e);
          }
        }
      }
    }
    // Reset so every test starts from the same value.
    InVpnApplication.enabled = false;
    // The store account's subscriptions sold in this test.
    ((Set<?>) ReflectionHelpers.getStaticField(GooglePayHelper.class, "ownedSubscriptions")).clear();
    // InVpnApplication turns this format into the first test's path once and for all.
    AppConstants.databasePathFormat = "%s/databases/metro_app.db";
  }

  /** Starts the app the way the launcher does: the MAIN/LAUNCHER activity of the manifest. */
  public Activity launch() throws ClassNotFoundException {
    Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    assertNotNull("no launcher activity in the manifest", launcher);
    return start(launcher);
  }

  /** Launcher, splash, then the main screen the splash hands over to. */
  public MainActivity startMain() throws ClassNotFoundException {
    launch();
    // Six 50 ms looper steps give the splash time for its delayed hand-over.
    idleFor(300);
    return next(MainActivity.class);
  }

  /** Creates, starts and resumes the activity an intent names. */
  @SuppressWarnings("unchecked")
  public <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
    // The class comes from the intent's component, so the intent must name one explicitly.
    Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
    // setup runs create, start, postCreate and resume, then makes the window visible.
    ActivityController<T> controller = Robolectric.buildActivity(c, intent).setup();
    controllers.put(controller.get(), controller);
    // Runs what the new screen posted while starting.
    idle();
    return controller.get();
  }

  /** The next activity the app asked to start, started as the system would. */
  public <T extends Activity> T next(Class<T> expected) throws ClassNotFoundException {
    // Pops the oldest recorded start, so each call consumes one. Starts nobody looks at stay
    // queued.
    Intent intent = shadowOf(app).getNextStartedActivity();
    assertNotNull("no activity was started", intent);
    if (!expected.getName().equals(intent.getComponent().getClassName())) {
      fail("started " + intent.getComponent().getClassName() + ", not " + expected.getName());
    }
    return start(intent);
  }

  /** The user leaves a screen that has finished: the system pauses, stops and destroys it. */
  public void leave(Activity screen) {
    // The screen must have come from start or next; otherwise remove gives null.
    controllers.remove(screen).pause().stop().destroy();
    idle();
  }

  /** The user's OK on the system VPN dialog that StartVPN asks for. */
  public void approveVpn() throws ClassNotFoundException {
    StartVPN consent = next(StartVPN.class);
    // Consumes StartVPN's for-result record of the prepare intent; its intent is needed later to
    // route the answer.
    ShadowActivity.IntentForResult dialog = shadowOf(consent).getNextStartedActivityForResult();
    assertNotNull("StartVPN did not ask for consent", dialog);
    // Popped so that a later next sees the app's own starts, not the dialog.
    shadowOf(app).getNextStartedActivity(); // the system dialog, answered here
    // The system keeps the consent: from now on VpnService.prepare answers null.
    ShadowVpnService.setPrepareResult(null);
    // Routes RESULT_OK to StartVPN.onActivityResult under the matching request code, which reports
    // 5 to the controller.
    shadowOf(consent).receiveResult(dialog.intent, Activity.RESULT_OK, null);
    // Runs what the answer posted to the main thread.
    idle();
  }

  public void idle() {
    // Runs only tasks already due. Delayed messages and other threads' work are not waited for.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper, including delayed messages, for the given time of the app's clock. */
  public void idleFor(long ms) {
    // The looper's clock moves in 50 ms steps, with 20 ms of real sleep between them so worker
    // threads get real time to post. For example, 300 ms is six steps and about 120 ms of real
    // time.
    for (long done = 0; done < ms; done += 50) {
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
      sleep(20);
    }
  }

  /** Runs the main looper until the condition holds, while the app's workers run. */
  public void waitFor(BooleanSupplier condition, long timeoutMs) {
    // The timeout counts wall time, while each pass moves the looper 50 ms for about 20 ms of real
    // time. The app's clock therefore runs ahead: a 20000 ms wait can advance it by about 50 s.
    long end = System.currentTimeMillis() + timeoutMs;
    // The condition is checked before any pumping, so one that already holds returns at once.
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out after " + timeoutMs + " ms");
      }
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
      sleep(20);
    }
  }

  private static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      // Restores the interrupt flag so callers can still see it; the sleep just ends early.
      Thread.currentThread().interrupt();
    }
  }

  /** The texts a screen shows, in layout order. */
  public static List<String> texts(View view) {
    List<String> out = new ArrayList<>();
    collect(view, out);
    return out;
  }

  private static void collect(View view, List<String> out) {
    // An invisible or gone view hides its whole subtree, so nothing below it is read.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    // Empty texts are skipped. A TextView subclass such as a Button counts too.
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      out.add(((TextView) view).getText().toString());
    }
    // Depth-first, children in index order, which yields the texts in layout order.
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collect(((ViewGroup) view).getChildAt(i), out);
      }
    }
  }

  /** The row of the main screen's line sheet that shows the text, or null. */
  public static View sheetRow(Activity main, String text) {
    // Only the list's current child views are searched, and a list that recycles rows holds only
    // those laid out.
    ViewGroup list = main.findViewById(R.id.id_recycler_line);
    for (int i = 0; i < list.getChildCount(); i++) {
      // Matches a whole text exactly, anywhere in the row's subtree; the first matching row wins.
      if (texts(list.getChildAt(i)).contains(text)) {
        return list.getChildAt(i);
      }
    }
    return null;
  }

  /** Draws the activity's window to target/screens/name.png and prints its name and texts. */
  public static void screenshot(Activity activity, String name) throws Exception {
    View root = activity.getWindow().getDecorView();
    // A fixed 480 by 800 gives every screenshot the same size, whatever the emulated display is.
    root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    // Measure and layout must come first, because draw paints at the current positions.
    root.layout(0, 0, 480, 800);
    Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    File file = new File("target/screens/" + name + ".png");
    // Creates target/screens on first use, relative to the working directory.
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      // PNG is lossless, so the quality argument is ignored.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    // The texts follow collect's order, so the printed list can be compared with the image.
    System.out.println("screen " + activity.getClass().getSimpleName() + " -> " + file + ": "
        + texts(root));
  }
}
