/*
 * Builds a confirm/cancel prompt dialog. The setters store each text in a field and, once onCreate
 * has made the views, also push it to the view, so they work in any order before or after show.
 * onStart plays the enter animation on the content frame and re-arms dismissWithAnimation. The two
 * buttons route through onClick to the listeners, and every animated close passes through
 * dismissWithAnimation, which waits for the exit animation before the real dismiss.
 */
package cc.dorledex.major1.view.sweetalert;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;

import cc.dorledex.major1.R;

/**
 * Prompt dialog with a title, an optional content text, a confirm button and, once a cancel text
 * is set, a cancel button. Confirm calls its listener, if any, then closes the dialog unless it
 * can't be cancelled. Cancel with a listener only calls it and leaves closing to the caller; cancel
 * without one closes the dialog.
 */
public class CommonDlg extends Dialog implements View.OnClickListener {

    /**
     * The window's content frame; both animations run on it, not on the window.
     */
    private View mDialogView;
    private TextView mTitleTV, mContentTV;
    private Button mConfirmBtn, mCancelBtn;
    private String mTitleText, mContentText, mConfirmText, mCancelText;

    private OnSureClickListener mSureClickListener;
    private OnCancelClickListener mCancelClickListener;

    /**
     * Loaded once in the constructor and reused on every show.
     */
    private Animation mModalInAnim, mModalOutAnim;
    // Set while the exit animation runs, so a second dismissWithAnimation does nothing.
    private boolean mCloseFromAnim;

    public CommonDlg(Context context) {
        super(context, R.style.alert_dialog);
        setCanceledOnTouchOutside(false);
        mModalInAnim = OptAnimationLoader.loadAnimation(getContext(), R.anim.modal_in);
        mModalOutAnim = OptAnimationLoader.loadAnimation(getContext(), R.anim.modal_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_common);
        if (getWindow() != null) {
            mDialogView = getWindow().getDecorView().findViewById(android.R.id.content);
        }
        mTitleTV = (TextView) findViewById(R.id.id_tv_dlg_title);
        mContentTV = (TextView) findViewById(R.id.id_tv_dlg_content);
        mConfirmBtn = (Button) findViewById(R.id.id_btn_dlg_confirm);
        mCancelBtn = (Button) findViewById(R.id.id_btn_dlg_cancel);
        mConfirmBtn.setOnClickListener(this);
        mCancelBtn.setOnClickListener(this);
        // The texts set before the views existed are applied now.
        setTitleText(mTitleText);
        setContentText(mContentText);
        setConfirmText(mConfirmText);
        setCancelText(mCancelText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reset on each start, so a dialog shown again after an animated close can be closed
        // again.
        mCloseFromAnim = false;
        if (mDialogView != null) {
            mDialogView.startAnimation(mModalInAnim);
        }
    }

    public CommonDlg setTitleText(String text) {
        mTitleText = text;
        if (mTitleTV != null) {
            mTitleTV.setText(text);
            // An empty title hides its row, just as an empty content does below.
            mTitleTV.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
        return this;
    }

    public CommonDlg setContentText(String text) {
        mContentText = text;
        if (mContentTV != null) {
            mContentTV.setText(text);
            mContentTV.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
        return this;
    }

    /**
     * Without a confirm text the button keeps its default "确定".
     */
    public CommonDlg setConfirmText(String text) {
        mConfirmText = text;
        if (mConfirmBtn != null && !TextUtils.isEmpty(text)) {
            mConfirmBtn.setText(text);
        }
        return this;
    }

    /**
     * The cancel button shows only with a non-empty text.
     */
    public CommonDlg setCancelText(String text) {
        mCancelText = text;
        if (mCancelBtn != null) {
            mCancelBtn.setText(text);
            // Before show, the text is only stored and applied in onCreate; after show, it takes
            // effect at once.
            mCancelBtn.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
        return this;
    }

    public CommonDlg setSureClickListener(OnSureClickListener listener) {
        mSureClickListener = listener;
        return this;
    }

    public CommonDlg setCancelClickListener(OnCancelClickListener listener) {
        mCancelClickListener = listener;
        return this;
    }

    /**
     * Plays the exit animation and closes the dialog when it has run.
     */
    public void dismissWithAnimation() {
        if (mCloseFromAnim) {
            return;
        }
        mCloseFromAnim = true;
        // With no content view or no dialog showing there is nothing to animate, so the dialog is
        // dismissed at once.
        if (mDialogView != null && isShowing()) {
            mDialogView.startAnimation(mModalOutAnim);
            // The real dismiss is posted for the animation's duration, so the window closes after
            // the exit animation has run.
            mDialogView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Calls Dialog's own dismiss, going round this class.
                    CommonDlg.super.dismiss();
                }
            }, mModalOutAnim.getDuration());
        } else {
            super.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_btn_dlg_confirm:
                if (mSureClickListener != null) {
                    // There is no input field, so the input text is always empty.
                    mSureClickListener.onSure("");
                }
                // A dialog that can't be cancelled (the forced update) stays open.
                if (mSureClickListener == null || mCancelable) {
                    dismissWithAnimation();
                }
                break;
            case R.id.id_btn_dlg_cancel:
                // With a listener set, the dialog stays open until the listener closes it, for
                // example through dismissWithAnimation.
                if (mCancelClickListener != null) {
                    mCancelClickListener.onCancel();
                } else {
                    dismissWithAnimation();
                }
                break;
        }
    }

    public interface OnSureClickListener {
        void onSure(String inputText);
    }

    public interface OnCancelClickListener {
        void onCancel();
    }
}
