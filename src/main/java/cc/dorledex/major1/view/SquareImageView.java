/*
 * An image view that sizes itself as a square, using its measured width for both sides.
 */
package cc.dorledex.major1.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import cc.dorledex.major1.common.util.AppLogger;

public class SquareImageView extends AppCompatImageView {

    private static final String TAG = SquareImageView.class.getSimpleName();

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Square: the height is set to the superclass's measured width. Both are logged before and
     * after.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);


        AppLogger.logError(TAG, "w:" + getMeasuredWidth() + ",h:" + getMeasuredHeight());
        // If the superclass measures 300 by 120, the final size is 300 by 300; the height spec
        // plays no part after super runs.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
        AppLogger.logError(TAG, "af w:" + getMeasuredWidth() + ",h:" + getMeasuredHeight());

    }
}
