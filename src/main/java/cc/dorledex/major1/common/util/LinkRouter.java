/*
 * Turns link strings and push messages into activity starts. open parses a link and picks a target
 * by scheme and host, then start launches it. Links whose scheme is neither the app's own nor
 * http(s) are logged and dropped. start adds FLAG_ACTIVITY_NEW_TASK for non-activity contexts and
 * logs, rather than throws, when no activity can handle the intent.
 */
package cc.dorledex.major1.common.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cc.dorledex.major1.ui.MyVipActivity;
import cc.dorledex.major1.ui.main.MainActivity;

import com.umeng.message.entity.UMessage;

/**
 * Opens in-app links and push messages. "speedin://shop" opens the VIP screen (the app's shop),
 * any other speedin link the main screen; http(s) links go to the browser.
 */
public class LinkRouter {

    private static final String TAG = LinkRouter.class.getSimpleName();

    private static final String SCHEME = "speedin";

    public static void openUrl(Activity activity, String url) {
        open(activity, url);
    }

    public static void open(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) {
            return;
        }
        Uri uri = Uri.parse(url.trim());
        Intent intent;
        if (SCHEME.equalsIgnoreCase(uri.getScheme())) {
            intent = new Intent(context,
                    "shop".equalsIgnoreCase(uri.getHost()) ? MyVipActivity.class : MainActivity.class);
        } else if ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) {
            intent = new Intent(Intent.ACTION_VIEW, uri);
        } else {
            AppLogger.logError(TAG, "no route: " + url);
            return;
        }
        start(context, intent);
    }

    /**
     * A clicked push message: its custom content is a link; without one the main screen opens.
     */
    public static void openMessage(Context context, UMessage message) {
        // With a null context and a message link, the call goes to open, which returns without
        // doing anything.
        if (message != null && !TextUtils.isEmpty(message.custom)) {
            open(context, message.custom);
        } else if (context != null) {
            start(context, new Intent(context, MainActivity.class));
        }
    }

    private static void start(Context context, Intent intent) {
        // Starting an activity from a context that isn't an Activity requires a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLogger.logError(TAG, "no activity for " + intent);
        }
    }
}
