/*
 * Starts the app from its launcher activity under native graphics, lets the splash hand over to
 * MainActivity, and saves a picture of each screen through AppHost.screenshot.
 */
package cc.dorledex.major1;

import android.app.Activity;

import cc.dorledex.major1.ui.main.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command of the README: starts the app from its manifest's launcher activity, with
 * the host's part done by {@link AppHost}, lets the splash hand over to the main screen, and
 * leaves a picture of each screen in target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

  @Rule public AppHost host = new AppHost();

  @Test public void start() throws Exception {
    Activity splash = host.launch();
    // The file name carries the launcher activity's class name, so it follows whichever activity
    // the manifest names.
    AppHost.screenshot(splash, "1-" + splash.getClass().getSimpleName());
    // Advancing 300 ms lets the splash hand over to main; the later 2000 ms lets main's loads
    // settle before its picture.
    host.idleFor(300);
    MainActivity main = host.next(MainActivity.class);
    host.idleFor(2000);
    AppHost.screenshot(main, "2-MainActivity");
  }
}
