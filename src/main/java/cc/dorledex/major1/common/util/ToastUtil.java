/*
 * Shows short toasts from any thread. Every public overload funnels into show(Context,
 * CharSequence), which returns silently on a null context or empty text. Text is shown at once on
 * the main thread; from any other thread it is posted to the main looper, so the call returns
 * before the toast appears.
 */
package cc.dorledex.major1.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Short toasts. All the names show a toast the same way; a call off the UI thread is posted to
 * it, and empty text shows nothing.
 */
public class ToastUtil {

    public static void show(Context context, final CharSequence text) {
        if (context == null || TextUtils.isEmpty(text)) {
            return;
        }
        // The application context is used so that a posted toast does not hold on to the caller's
        // context, which may be an Activity.
        final Context appContext = context.getApplicationContext();
        // Toast must be made on a looper thread. Comparing with the main looper picks direct
        // display or a post.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
        } else {
            // A new Handler on the main looper is made per call; the text and context are captured
            // as finals for the Runnable.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * A null context is checked here before getString; an empty resource string then shows
     * nothing.
     */
    public static void show(Context context, int resId) {
        if (context != null) {
            show(context, context.getString(resId));
        }
    }

    /**
     * Alias of show(Context, CharSequence).
     */
    public static void showToast(Context context, String text) {
        show(context, text);
    }

    public static void showToast(Context context, int resId) {
        show(context, resId);
    }

    /**
     * Shows the text exactly like show; there is no separate error styling.
     */
    public static void showErrorToast(Context context, String text) {
        show(context, text);
    }

    /**
     * Alias of show(Context, int).
     */
    public static void showMessage(Context context, int resId) {
        show(context, resId);
    }
}
