/*
 * One dialog layout serving two models. The setters only store the model, content text and
 * listeners; onCreate reads them once when the dialog is first shown, setting the title and
 * content and which button group is visible. onStart plays the enter animation on every show.
 * onClick routes the buttons to the listener of the active model, so the listener for that model
 * must be set before a tap.
 */
package cc.dorledex.major1.view.sweetalert;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cc.dorledex.major1.R;

/**
 * Dialog of the main screen in one of two models, set before show(). LinePrompt explains the line
 * choice before the first connect; its button only calls the listener, which closes the dialog.
 * NewVersion offers an optional update (the content text) with update, later and ignore; each
 * button closes the dialog and calls the listener.
 */
public class MainTabDialog extends Dialog implements View.OnClickListener {

    public enum DialogType {
        LinePrompt, NewVersion
    }

    /**
     * LinePrompt is used when no model is set.
     */
    private DialogType mDialogType = DialogType.LinePrompt;
    /**
     * Read only in the NewVersion model; LinePrompt uses its own fixed text.
     */
    private String mContentText;
    private View mDialogView;

    private OnLinePromptClickListener mLinePromptClickListener;
    private OnNewVersionClickListener mNewVersionClickListener;

    public MainTabDialog(Context context) {
        super(context, R.style.alert_dialog);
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
        TextView contentTV = (TextView) findViewById(R.id.id_tv_tab_dlg_content);
        View linePromptSure = findViewById(R.id.id_btn_line_prompt_sure);
        View newVersionButtons = findViewById(R.id.id_ll_new_version_btns);
        linePromptSure.setOnClickListener(this);
        findViewById(R.id.id_btn_version_sure).setOnClickListener(this);
        findViewById(R.id.id_btn_version_later).setOnClickListener(this);
        findViewById(R.id.id_tv_version_ignore).setOnClickListener(this);

        // Dialog runs onCreate only on the first show, so a model or text set after that does not
        // change a dialog that was already built.
        if (mDialogType == DialogType.NewVersion) {
            titleTV.setText(R.string.main_tab_new_version_title);
            contentTV.setText(mContentText);
            linePromptSure.setVisibility(View.GONE);
            newVersionButtons.setVisibility(View.VISIBLE);
        } else {
            titleTV.setText(R.string.main_tab_line_prompt_title);
            contentTV.setText(R.string.main_tab_line_prompt_content);
            linePromptSure.setVisibility(View.VISIBLE);
            newVersionButtons.setVisibility(View.GONE);
        }
        // An empty content text hides the line. For example, NewVersion with a null text shows
        // only the title and the buttons.
        contentTV.setVisibility(contentTV.getText().length() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mDialogView != null) {
            // The animation is loaded again on each start, not cached.
            mDialogView.startAnimation(OptAnimationLoader.loadAnimation(getContext(), R.anim.modal_in));
        }
    }

    public MainTabDialog setDialogModel(DialogType type) {
        mDialogType = type;
        return this;
    }

    public MainTabDialog setContentText(String text) {
        mContentText = text;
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
                mLinePromptClickListener.onSure();
                break;
            case R.id.id_btn_version_sure:
                // Each update button dismisses first, so the dialog is already closing when the
                // listener runs.
                dismiss();
                mNewVersionClickListener.onSure();
                break;
            case R.id.id_btn_version_later:
                dismiss();
                mNewVersionClickListener.onLater();
                break;
            case R.id.id_tv_version_ignore:
                dismiss();
                mNewVersionClickListener.onIgnore();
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
