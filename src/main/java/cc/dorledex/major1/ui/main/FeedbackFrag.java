/*
 * Dialog fragment that receives a star count through its arguments and offers a feedback button
 * and a cancel button. The feedback button marks the flag, dismisses the dialog, opens the
 * feedback screen and tells the listener. Cancel only dismisses. When the fragment is destroyed,
 * it reports the star count and whether feedback was chosen as a "ReviewPopup" analytics event.
 */
package cc.dorledex.major1.ui.main;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;

import cc.dorledex.major1.R;
import cc.dorledex.major1.common.util.AnalyticsUtil;
import cc.dorledex.major1.common.util.AppLogger;
import cc.dorledex.major1.common.util.PrefsUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 反馈
 */

public class FeedbackFrag extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Called only after the feedback button, never on cancel or outside touch.
     */
    public interface FeedbackListener{
        void onFeedbackSubmitted();
    }
    private static final String ARG_STAR_KEY = "arg_star";
    private static final String TAG = FeedbackFrag.class.getSimpleName();

    /**
     * Stays 1 when the fragment has no arguments.
     */
    private int starCount = 1;

    private FeedbackListener listener;

    public static FeedbackFrag newInstance(int star) {
        FeedbackFrag fragment = new FeedbackFrag();
        Bundle args = new Bundle();
        // Stored as a boxed Integer; getInt in onCreate reads it back as an int.
        args.putSerializable(ARG_STAR_KEY, star);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            starCount = bundle.getInt(ARG_STAR_KEY);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.BottomDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.dialog_feedback);
        // Touching outside dismisses the dialog without either button, which leaves feedbackSent
        // false.
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.AnimDown);
        WindowManager.LayoutParams lp = window.getAttributes();
        // Centered and stretched to the full screen width.
        lp.gravity = Gravity.CENTER;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        bindDialogButtons(dialog);
        return dialog;
    }

    private void bindDialogButtons(Dialog dialog) {
        dialog.findViewById(R.id.id_tv_go_feedback).setOnClickListener(this);
        dialog.findViewById(R.id.id_cancel_feedback).setOnClickListener(this);
    }

    public void setFeedbackListener(FeedbackListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 点击列表子项
    }

    @Override
    public void onClick(View v) {
        // 响应按钮
        switch (v.getId()) {
            case R.id.id_tv_go_feedback:
                // Set first so onDestroy reports true for this visit.
                feedbackSent = true;
                // Dismiss errors are only logged, so the feedback screen still opens.
                try {
                    dismissAllowingStateLoss();
                } catch (Exception e) {
                    AppLogger.logError(TAG, "dismiss err");
                }
                PrefsUtil.openFeedback(getActivity());
                if (listener != null) {
                    listener.onFeedbackSubmitted();
                }
                break;
            case R.id.id_cancel_feedback:
                try {
                    dismissAllowingStateLoss();
                } catch (Exception e) {
                    AppLogger.logError(TAG, "dismiss err");
                }
                break;
        }
    }

    /**
     * Written only by the feedback button and read in onDestroy.
     */
    boolean feedbackSent = false;
    @Override
    public void onDestroy() {
        super.onDestroy();

        Map<String, Object> data = new HashMap<>();
        data.put("stars", starCount);
        data.put("feedback", feedbackSent);

        // Sent on every destroy, including cancel and outside touch, with feedback false in those
        // cases.
        AnalyticsUtil.trackEvent(getContext(), "ReviewPopup", data);
    }
}
