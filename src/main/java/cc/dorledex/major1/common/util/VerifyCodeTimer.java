/*
 * Runs one 60-second countdown, shown on a bound button as its label plus the remaining seconds,
 * and restores the button when time runs out. The CountDownTimer is static and shared. getInstance
 * builds a new instance, and with it a new timer, only while no timer exists, so until the running
 * timer finishes every call returns the same instance and ignores its Context. Bind the button and
 * set labels before start, since each tick reads them.
 */
package cc.dorledex.major1.common.util;

import android.content.Context;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.widget.Button;
import android.widget.EditText;

import cc.dorledex.major1.R;

public class VerifyCodeTimer {

    private static final String TAG = VerifyCodeTimer.class.getSimpleName();
    private static VerifyCodeTimer instance = null;
    private static CountDownTimer countDownTimer = null;

    private Button button = null;
    private EditText editText = null;
    private String timerKey;
    private String originalText;

    private boolean counting = false; // 倒计时是否在进行
    private Context context;

    private String code; // 验证码

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    private VerifyCodeTimer(Context context) {
        this.context = context;
        if (countDownTimer == null) {
            countDownTimer = new CountDownTimer(60 * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    counting = true;
                    AppLogger.logError(TAG, "剩余时间：" + millisUntilFinished);
                    if (button != null) {
                        AppLogger.logError(TAG, "设置倒计时");
                        // Integer division floors the seconds: at 59,999 ms a label Send shows
                        // Send(59).
                        button.setText(originalText + "(" + millisUntilFinished / 1000 + ")");
                    }
                }

                @Override
                public void onFinish() {

                    if (button != null) {
                        AppLogger.logError(TAG, "orignStr:" + originalText);
                        button.setText(originalText);
                        button.setTextColor(ContextCompat.getColor(context, R.color.clDF5578));
                        button.setClickable(true);
                        button.setEnabled(true);
                    }
                    // Clearing the shared timer lets the next getInstance create a fresh instance
                    // and timer; nothing here disables the button, only re-enables it.
                    countDownTimer = null;
                    counting = false;
                }
            };
        }
    }

    public static VerifyCodeTimer getInstance(Context context) {
        if (countDownTimer == null) {
            instance = new VerifyCodeTimer(context);
        }
        return instance;
    }

    public void bind(Button button, EditText editText) {
        this.button = button;
        this.editText = editText;
    }

    public void setLabels(String timerKey, String originalText) {
        this.timerKey = timerKey;
        this.originalText = originalText;
    }

    public void start() {
        // counting turns true on the first tick, not on this call. After onFinish clears the
        // timer, start does nothing on this instance until getInstance supplies a new one.
        if (countDownTimer != null && !counting) {
            countDownTimer.start();
        }
    }

    public boolean isCounting() {
        return counting;
    }
}
