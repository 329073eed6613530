/*
 * The screen takes a token snapshot, shows the token dialog, and reports whether the token
 * changed. onCreate stores the current token before showTokenErrorDialog, so any login made
 * through the dialog yields a different token. The result is settled in finishWithLoginState,
 * reached either when the window gets its focus back from the dialog or when the activity restarts
 * after the login screen. Only launch asks for a result; start opens the same flow with no result.
 */
package cc.dorledex.major1.ui.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cc.dorledex.major1.BaseActivity;
import cc.dorledex.major1.common.util.AccountUtil;

/**
 * Re-login after the session expired or was taken over elsewhere. It shows only the token dialog
 * of BaseActivity over the screen below. Once the dialog (or the login screen it may open) is
 * gone, it closes with RESULT_OK if the account logged in again (a login issues a new token),
 * otherwise with RESULT_CANCELED.
 */
public class ReLoginActivity extends BaseActivity {

    private static final String EXTRA_MSG = "msg";

    /**
     * Holds the token read before the dialog shows; it is the baseline for deciding whether a new
     * login happened.
     */
    private String tokenAtStart;

    /**
     * Starts the screen for a result with request code 0; msg replaces the dialog's default note.
     */
    public static void launch(Activity activity, String msg) {
        Intent intent = new Intent(activity, ReLoginActivity.class);
        intent.putExtra(EXTRA_MSG, msg);
        activity.startActivityForResult(intent, 0);
    }

    /**
     * startActivity is used here, so the caller gets no onActivityResult and the chosen result
     * code goes nowhere.
     */
    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, ReLoginActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tokenAtStart = AccountUtil.getInstance().getToken(getApplicationContext());
        showTokenErrorDialog(getIntent().getStringExtra(EXTRA_MSG));
    }

    /**
     * The dialog holds the focus while it shows, so the screen gets it back when the dialog closes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus to the dialog is ignored; only getting the focus back ends the screen.
        if (hasFocus) {
            finishWithLoginState();
        }
    }

    /**
     * Back from the login screen that a failed re-login opens.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        finishWithLoginState();
    }

    private void finishWithLoginState() {
        String token = AccountUtil.getInstance().getToken(getApplicationContext());
        // Example: the token was "A" at start and is "B" afterwards while logged in, so the result
        // is RESULT_OK. If the token is still "A" or empty, or the account is logged out, the
        // result is RESULT_CANCELED.
        boolean loggedInAgain = AccountUtil.getInstance().isLoggedIn(getApplicationContext())
                && !token.isEmpty() && !token.equals(tokenAtStart);
        setResult(loggedInAgain ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
