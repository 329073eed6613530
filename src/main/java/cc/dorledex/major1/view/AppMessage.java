/*
 * Wraps one progress Dialog per instance. showProgress builds the dialog when none is showing and
 * updates the text of one that is, and cancelProgress closes it and drops the reference. Calls are
 * meant to come in pairs from the UI thread.
 */
package cc.dorledex.major1.view;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cc.dorledex.major1.R;

/**
 * Progress dialog with an optional message. One instance shows at most one dialog at a time;
 * cancelProgress may be called when nothing shows.
 */
public class AppMessage {

    private Dialog progressDialog;

    public void showProgress(Activity activity) {
        showProgress(activity, null);
    }

    /**
     * A dialog already showing only takes the new message. Nothing shows for a finishing activity.
     */
    public void showProgress(Activity activity, String message) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // A dialog that was dismissed is rebuilt rather than reused, so it always belongs to the
        // activity passed in this call.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new Dialog(activity, R.style.alert_dialog);
            progressDialog.setContentView(R.layout.dialog_app_message);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        TextView messageView = (TextView) progressDialog.findViewById(R.id.id_tv_app_message);
        messageView.setText(message);
        // A null or empty message hides the text line, leaving only the spinner.
        messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void cancelProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // The reference is dropped so the next showProgress builds a fresh dialog.
            progressDialog = null;
        }
    }
}
