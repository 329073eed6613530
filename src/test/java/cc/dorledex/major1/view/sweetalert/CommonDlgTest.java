/*
 * Shows CommonDlg over a plain Robolectric activity and presses its buttons. The listener calls
 * are recorded in order, and isShowing is read only after settle() has run the main looper, so
 * posted dismissals have taken effect.
 */
package cc.dorledex.major1.view.sweetalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import cc.dorledex.major1.AppHost;
import cc.dorledex.major1.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * CommonDlg's close rule: confirm calls its listener, then closes the dialog; cancel with a
 * listener leaves closing to the caller; the cancel button shows only with a cancel text. (A
 * dialog that can't be cancelled stays open: the forced update in StartupTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class CommonDlgTest {

  @Rule public AppHost host = new AppHost();

  @Test public void confirmClosesAfterItsListenerCancelListenerLeavesClosingToCaller() {
    // A bare Activity is enough to host the dialog; no app screen is started.
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final List<String> clicks = new ArrayList<>();
    CommonDlg dlg = new CommonDlg(activity).setTitleText("t").setCancelText("c")
        .setCancelClickListener(() -> clicks.add("cancel"))
        .setSureClickListener(inputText -> clicks.add("sure"));
    dlg.show();
    dlg.findViewById(R.id.id_btn_dlg_cancel).performClick();
    settle();
    assertTrue(dlg.isShowing());
    dlg.findViewById(R.id.id_btn_dlg_confirm).performClick();
    settle();
    assertFalse(dlg.isShowing());
    // Cancel's listener ran first, then sure's, each exactly once.
    assertEquals(Arrays.asList("cancel", "sure"), clicks);

    CommonDlg noCancel = new CommonDlg(activity).setTitleText("t");
    noCancel.show();
    assertEquals(View.GONE, noCancel.findViewById(R.id.id_btn_dlg_cancel).getVisibility());
  }

  private static void settle() {
    // Two seconds of main-looper time let posted work such as a dismissal run before isShowing is
    // read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
  }
}
