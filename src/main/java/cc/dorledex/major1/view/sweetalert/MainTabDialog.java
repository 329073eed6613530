package cc.dorledex.major1.view.sweetalert;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cc.dorledex.major1.R;

/**
 * Dialog of the main screen in one of two models. LinePrompt explains the line choice before the
 * first connect; its button only calls the listener, which closes the dialog. NewVersion offers an
 * optional update with update, later and ignore; each button calls the listener and closes the
 * dialog.
 */
public class MainTabDialog extends Dialog implements View.OnClickListener {

    public enum DialogType {
        LinePrompt, NewVersion
    }

    private DialogType mDialogType = DialogType.LinePrompt;
    private String mContentText;
    private View mDialogView;
    private TextView mContentTV;

    private OnLinePromptClickListener mLinePromptClickListener;
    private OnNewVersionClickListener mNewVersionClickListener;

    public MainTabDialog(Context context) {
        super(context, R.style.alert_dialog);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_main_tab);
        if (getWindow() != null) {
            mDialogView = getWindow().getDecorView().findViewById(android.R.id.content);
        }
        TextView titleTV = (TextView) findViewById(R.id.id_tv_tab_dlg_title);
        mContentTV = (TextView) findViewById(R.id.id_tv_tab_dlg_content);
        View linePromptSure = findViewById(R.id.id_btn_line_prompt_sure);
        View newVersionButtons = findViewById(R.id.id_ll_new_version_btns);
        linePromptSure.setOnClickListener(this);
        findViewById(R.id.id_btn_version_sure).setOnClickListener(this);
        findViewById(R.id.id_btn_version_later).setOnClickListener(this);
        findViewById(R.id.id_tv_version_ignore).setOnClickListener(this);

        if (mDialogType == DialogType.NewVersion) {
            titleTV.setText(R.string.main_tab_new_version_title);
            linePromptSure.setVisibility(View.GONE);
            newVersionButtons.setVisibility(View.VISIBLE);
        } else {
            titleTV.setText(R.string.main_tab_line_prompt_title);
            linePromptSure.setVisibility(View.VISIBLE);
            newVersionButtons.setVisibility(View.GONE);
        }
        setContentText(mContentText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mDialogView != null) {
            mDialogView.startAnimation(OptAnimationLoader.loadAnimation(getContext(), R.anim.modal_in));
        }
    }

    /**
     * Must be called before show().
     */
    public MainTabDialog setDialogModel(DialogType type) {
        mDialogType = type;
        return this;
    }

    /**
     * Without a text, the line prompt shows its own note; the new version shows none.
     */
    public MainTabDialog setContentText(String text) {
        mContentText = text;
        if (mContentTV != null) {
            if (TextUtils.isEmpty(text) && mDialogType == DialogType.LinePrompt) {
                mContentTV.setText(R.string.main_tab_line_prompt_content);
            } else {
                mContentTV.setText(text);
            }
            mContentTV.setVisibility(mContentTV.getText().length() > 0 ? View.VISIBLE : View.GONE);
        }
        return this;
    }

    public MainTabDialog setLinePromptClickListener(OnLinePromptClickListener listener) {
        mLinePromptClickListener = listener;
        return this;
    }

    public MainTabDialog setNewVersionClickListener(OnNewVersionClickListener listener) {
        mNewVersionClickListener = listener;
        return this;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_btn_line_prompt_sure:
                if (mLinePromptClickListener != null) {
                    mLinePromptClickListener.onSure();
                } else {
                    dismiss();
                }
                break;
            case R.id.id_btn_version_sure:
                dismiss();
                if (mNewVersionClickListener != null) {
                    mNewVersionClickListener.onSure();
                }
                break;
            case R.id.id_btn_version_later:
                dismiss();
                if (mNewVersionClickListener != null) {
                    mNewVersionClickListener.onLater();
                }
                break;
            case R.id.id_tv_version_ignore:
                dismiss();
                if (mNewVersionClickListener != null) {
                    mNewVersionClickListener.onIgnore();
                }
                break;
        }
    }

    public interface OnLinePromptClickListener {
        void onSure();
    }

    public interface OnNewVersionClickListener {
        void onSure();

        void onLater();

        void onIgnore();
    }
}
