/*
 * Error panel inflated into this vertical, centred LinearLayout. The constructor sets the
 * unknown-error text and forwards retry clicks to the listener. setErrState swaps the message, and
 * setRetryListener may be called at any time before or after inflation.
 */
package cc.dorledex.major1.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.dorledex.major1.R;

/**
 * Error view with an icon, a message chosen by the error state and a retry button that calls the
 * RetryListener.
 */
public class MetroErrView extends LinearLayout {

    /**
     * The line list could not be had.
     */
    public static final int STATE_LINE_ERR = 257;

    private TextView mErrMsgTv;
    private RetryListener mRetryListener;

    public MetroErrView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // Because this view is the root, inflate attaches the layout to it and returns it, so the
        // lookups below search this view's own children.
        View view = View.inflate(context, R.layout.layout_metro_err_view, this);
        mErrMsgTv = (TextView) view.findViewById(R.id.id_tv_err_msg);
        // The unknown-error text shows until setErrState picks another.
        mErrMsgTv.setText(R.string.err_view_unknown);
        view.findViewById(R.id.id_btn_err_retry).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A retry tapped before any listener is set is ignored.
                if (mRetryListener != null) {
                    mRetryListener.onRetry();
                }
            }
        });
    }

    public void setErrState(int state) {
        // Any state other than STATE_LINE_ERR, including 0, shows the unknown-error text.
        if (state == STATE_LINE_ERR) {
            mErrMsgTv.setText(R.string.err_view_line_unavailable);
        } else {
            mErrMsgTv.setText(R.string.err_view_unknown);
        }
    }

    public void setRetryListener(RetryListener listener) {
        mRetryListener = listener;
    }

    public interface RetryListener {
        void onRetry();
    }
}
