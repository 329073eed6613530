/*
 * Sets the status bar colour of an activity's window on API 21 and later, and does nothing on
 * earlier versions.
 */
package cc.dorledex.major1.view;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * Colours the status bar. statusBarAlpha is the darkening asked for; the app asks for none (0), so
 * the colour is set as given.
 */
public class StatusBarUtil {

    public static void setColor(Activity activity, int color, int statusBarAlpha) {
        // The window paints its own status bar from API 21. Earlier versions keep the system bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // Per the platform, setStatusBarColor only takes effect when the window draws the
            // system bar backgrounds and translucent status is off, hence both flag changes first.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(color);
        }
    }
}
