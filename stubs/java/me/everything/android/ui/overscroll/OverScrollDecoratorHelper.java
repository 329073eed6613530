// Stand-in for the overscroll-decor library (me.everything.android.ui.overscroll), which no
// registry here serves.
package me.everything.android.ui.overscroll;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

/**
 * Gives a horizontal list the bounce effect at its ends: a drag past the start or end moves the
 * whole list by half the drag distance, and letting go slides it back.
 */
public class OverScrollDecoratorHelper {

    private static final float DRAG_RATIO = 0.5f;
    private static final long BOUNCE_BACK_MS = 200;

    /**
     * @param orientation 1, a horizontal list: the only kind the app sets up
     */
    public static void setUpOverScroll(RecyclerView recyclerView, int orientation) {
        // The orientation argument is ignored here, so every list gets horizontal bounce; the
        // library also handles vertical lists and returns the decor it installs.
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            private float edgeStart = Float.NaN;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                float position = event.getRawX();
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        edgeStart = position;
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        if (Float.isNaN(edgeStart)) {
                            edgeStart = position;
                        }
                        float drag = position - edgeStart;
                        // A drag towards the start needs the list to be at its start, and the
                        // other way round.
                        if (drag != 0 && !view.canScrollHorizontally(drag > 0 ? -1 : 1)) {
                            view.setTranslationX(drag * DRAG_RATIO);
                            return true;
                        }
                        edgeStart = position;
                        view.setTranslationX(0);
                        return false;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        edgeStart = Float.NaN;
                        view.animate().translationX(0).setDuration(BOUNCE_BACK_MS).start();
                        return false;
                    default:
                        return false;
                }
            }
        });
    }
}
