/*
 * Lets the one child be pulled past its top or bottom edge to refresh. onInterceptTouchEvent
 * watches gestures on their way to the child; once a move passes the touch slop at an edge the
 * child can't scroll past, mPulling is set and the gesture is taken over. onTouchEvent then moves
 * the child and decides on release whether to refresh. startRefresh sets mRefreshing, which blocks
 * all touch handling until setRefreshing(false) hides the spinner.
 */
package cc.dorledex.major1.view.swiperefresh;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import cc.dorledex.major1.R;

/**
 * Pull-to-refresh around one scrolling child. The child can be pulled down at its top or up at its
 * bottom, as setDirection allows. A pull past the trigger distance shows the spinner at that edge
 * and calls the listener with the edge; setRefreshing(false) ends it. setRefreshing(true) from
 * code shows the spinner at the top and calls no listener.
 */
public class SwipyRefreshLayout extends FrameLayout {

    // Pull distance, in dp, that starts a refresh; the child moves half of the finger's distance.
    private static final int TRIGGER_DP = 64;
    /**
     * Side of the spinner, 8 dp of padding included.
     */
    private static final int SPINNER_DP = 40;

    private View mTarget;
    private ProgressBar mSpinner;
    private SwipyRefreshLayoutDirection mDirection = SwipyRefreshLayoutDirection.BOTH;
    private OnRefreshListener mListener;
    private boolean mRefreshing;

    private final int mTouchSlop;
    /**
     * Trigger distance in pixels. With density 2 it is 128 px, so the child must have moved 64 px.
     */
    private final float mTriggerDistance;
    private float mDownY;
    // TOP or BOTTOM while a pull is dragging, otherwise null.
    private SwipyRefreshLayoutDirection mPulling;

    public SwipyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        float density = getResources().getDisplayMetrics().density;
        mTriggerDistance = TRIGGER_DP * density;
        int size = (int) (SPINNER_DP * density);
        int padding = (int) (8 * density);
        mSpinner = new ProgressBar(context);
        mSpinner.setIndeterminate(true);
        mSpinner.setBackgroundResource(R.drawable.swipy_indicator_bg);
        mSpinner.setPadding(padding, padding, padding, padding);
        mSpinner.setVisibility(GONE);
        // Added in the constructor, the spinner comes before any child inflated from the layout,
        // which findTarget relies on to skip it.
        addView(mSpinner, new LayoutParams(size, size, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    }

    /**
     * The spinner takes the first colour (from API 21; before that it keeps its own).
     */
    public void setColorSchemeResources(int... colorResIds) {
        if (colorResIds != null && colorResIds.length > 0
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mSpinner.setIndeterminateTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), colorResIds[0])));
        }
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    public void setDirection(SwipyRefreshLayoutDirection direction) {
        mDirection = direction;
    }

    public void setRefreshing(boolean refreshing) {
        if (refreshing) {
            if (!mRefreshing) {
                // A refresh started from code always shows at the top and, with notify false,
                // never calls the listener.
                startRefresh(SwipyRefreshLayoutDirection.TOP, false);
            }
        } else {
            // This runs even with no refresh active: it hides the spinner and springs the child
            // back.
            mRefreshing = false;
            mSpinner.setVisibility(GONE);
            resetTarget();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // No gesture is taken during a refresh, so a second pull can't start.
        if (!isEnabled() || mRefreshing || findTarget() == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mPulling = null;
                break;
            case MotionEvent.ACTION_MOVE:
                // The edge is chosen once per gesture, at the first move past the slop; later
                // moves don't change it.
                if (mPulling == null) {
                    mPulling = pullFor(ev.getY() - mDownY);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mPulling = null;
                break;
        }
        // Returning true takes the gesture away from the child, which then gets ACTION_CANCEL, and
        // the following events go to onTouchEvent.
        return mPulling != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || mRefreshing || findTarget() == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Taken so that the moves of a pull on an area the child ignores arrive here.
                mDownY = ev.getY();
                mPulling = null;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mDownY;
                if (mPulling == null) {
                    mPulling = pullFor(dy);
                }
                if (mPulling == SwipyRefreshLayoutDirection.TOP) {
                    // The finger's travel past the slop is halved, and max keeps a top pull from
                    // lifting the child above its rest. Example: slop 16 px and dy 144 px give a
                    // translation of 64 px, which is the trigger at density 2.
                    mTarget.setTranslationY(Math.max(0, dy - mTouchSlop) / 2);
                } else if (mPulling == SwipyRefreshLayoutDirection.BOTTOM) {
                    // Mirrors the top pull: translation is negative, and min stops the child from
                    // going below its rest.
                    mTarget.setTranslationY(Math.min(0, dy + mTouchSlop) / 2);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                SwipyRefreshLayoutDirection pulled = mPulling;
                mPulling = null;
                // Only a release triggers a refresh; ACTION_CANCEL always springs back. The
                // translation is compared with half the trigger because it is half the finger's
                // distance.
                if (pulled != null && ev.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(mTarget.getTranslationY()) >= mTriggerDistance / 2) {
                    startRefresh(pulled, true);
                } else {
                    resetTarget();
                }
                return true;
        }
        return false;
    }

    /**
     * The edge a finger moving by dy pulls, or null: down at the child's top, up at its bottom,
     * each only where the direction allows it.
     */
    private SwipyRefreshLayoutDirection pullFor(float dy) {
        // canScrollVertically(-1) false means the child is already at its top; (1) below means it
        // is at its bottom.
        if (dy > mTouchSlop && mDirection != SwipyRefreshLayoutDirection.BOTTOM && !mTarget.canScrollVertically(-1)) {
            return SwipyRefreshLayoutDirection.TOP;
        }
        if (dy < -mTouchSlop && mDirection != SwipyRefreshLayoutDirection.TOP && !mTarget.canScrollVertically(1)) {
            return SwipyRefreshLayoutDirection.BOTTOM;
        }
        return null;
    }

    private void startRefresh(SwipyRefreshLayoutDirection edge, boolean notify) {
        mRefreshing = true;
        LayoutParams lp = (LayoutParams) mSpinner.getLayoutParams();
        // The spinner is moved to the edge that was pulled.
        lp.gravity = (edge == SwipyRefreshLayoutDirection.BOTTOM ? Gravity.BOTTOM : Gravity.TOP) | Gravity.CENTER_HORIZONTAL;
        mSpinner.setLayoutParams(lp);
        mSpinner.setVisibility(VISIBLE);
        // Children added later draw above the spinner, so it is brought to the front.
        mSpinner.bringToFront();
        // The child springs back while the spinner shows.
        resetTarget();
        if (notify && mListener != null) {
            mListener.onRefresh(edge);
        }
    }

    private void resetTarget() {
        if (mTarget != null && mTarget.getTranslationY() != 0) {
            // A child that is already at rest is not animated.
            mTarget.animate().translationY(0).setDuration(200).start();
        }
    }

    private View findTarget() {
        // The first child other than the spinner is found on the first touch and kept from then
        // on.
        if (mTarget == null) {
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) != mSpinner) {
                    mTarget = getChildAt(i);
                    break;
                }
            }
        }
        return mTarget;
    }

    public interface OnRefreshListener {
        void onRefresh(SwipyRefreshLayoutDirection direction);
    }
}
