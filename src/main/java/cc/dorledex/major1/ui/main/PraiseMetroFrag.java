/*
 * Dialog with five star images and a cancel button, used to pick a rating from 1 to 5. Tapping a
 * star fills that star and every star before it, hollows the rest, and passes the number to the
 * listener. Cancel dismisses the dialog. A star tap leaves the dialog open, and the fragment
 * stores no rating of its own.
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
import android.widget.ImageView;

import cc.dorledex.major1.R;
import cc.dorledex.major1.common.util.AppLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * 好评弹框
 */

public class PraiseMetroFrag extends DialogFragment implements View.OnClickListener {
    private static final String TAG = PraiseMetroFrag.class.getSimpleName();
    private StarSelectedListener listener;
    /**
     * Filled in layout order a to e, so index i is star i+1; highlightStars depends on this order.
     */
    List<ImageView> starViews = new ArrayList<>();

    public static PraiseMetroFrag newInstance() {
        return new PraiseMetroFrag();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.BottomDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.dialog_praise_metro);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        // Window attributes are set only when the dialog has a window.
        if (window != null) {
            window.setWindowAnimations(R.style.AnimDown);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.CENTER;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
        }
        bindViews(dialog);
        return dialog;
    }

    private void bindViews(Dialog dialog) {
        ImageView iv_a = (ImageView) dialog.findViewById(R.id.id_iv_start_a);
        ImageView iv_b = (ImageView) dialog.findViewById(R.id.id_iv_start_b);
        ImageView iv_c = (ImageView) dialog.findViewById(R.id.id_iv_start_c);
        ImageView iv_d = (ImageView) dialog.findViewById(R.id.id_iv_start_d);
        ImageView iv_e = (ImageView) dialog.findViewById(R.id.id_iv_start_e);

        // The add order sets the star order used by highlightStars.
        starViews.add(iv_a);
        starViews.add(iv_b);
        starViews.add(iv_c);
        starViews.add(iv_d);
        starViews.add(iv_e);

        iv_a.setOnClickListener(this);
        iv_b.setOnClickListener(this);
        iv_c.setOnClickListener(this);
        iv_d.setOnClickListener(this);
        iv_e.setOnClickListener(this);

        dialog.findViewById(R.id.id_cancel_praise).setOnClickListener(this);
    }

    public void setStarListener(StarSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_iv_start_a:
                // Each star maps to its rating, from a = 1 to e = 5.
                highlightStars(1);
                break;
            case R.id.id_iv_start_b:
                highlightStars(2);
                break;
            case R.id.id_iv_start_c:
                highlightStars(3);
                break;
            case R.id.id_iv_start_d:
                highlightStars(4);
                break;
            case R.id.id_iv_start_e:
                highlightStars(5);
                break;
            case R.id.id_cancel_praise:
                try {
                    dismissAllowingStateLoss();
                } catch (Exception e) {
                    AppLogger.logError(TAG, "dismiss err");
                }
                break;
        }
    }

    private void highlightStars(int num) {
        // For num = 3, indices 0 to 2 get the selected image and indices 3 and 4 the hollow one.
        for (int i = 0; i < starViews.size(); i++) {
            starViews.get(i).setBackgroundResource(i < num
                    ? R.drawable.parise_start_selected : R.drawable.parise_start_hollow);
        }
        // The listener is optional; without one the tap only changes the images.
        if (listener != null) {
            listener.onStarSelected(num);
        }
    }

    public interface StarSelectedListener {
        void onStarSelected(int star);
    }
}
