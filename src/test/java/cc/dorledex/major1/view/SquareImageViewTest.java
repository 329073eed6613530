/*
 * Measures a bare SquareImageView with an exact width of 120 and an exact height of 40 and expects
 * 120 by 120, so the width wins even over an exact height.
 */
package cc.dorledex.major1.view;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SquareImageView is as tall as it is wide, whatever height the layout offers. */
@RunWith(RobolectricTestRunner.class)
public class SquareImageViewTest {

  @Test public void heightFollowsWidth() {
    SquareImageView view = new SquareImageView(RuntimeEnvironment.getApplication());
    view.measure(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
    assertEquals(120, view.getMeasuredWidth());
    assertEquals(120, view.getMeasuredHeight());
  }
}
