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
import java.util.List;

/**
 * CommonDlg's close rule: a button with a listener leaves closing to the caller, a button
 * without one closes the dialog; the cancel button shows only with a cancel text.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonDlgTest {

  @Rule public AppHost host = new AppHost();

  @Test public void buttonWithListenerLeavesClosingToCallerOtherCloses() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final List<String> clicks = new ArrayList<>();
    CommonDlg dlg = new CommonDlg(activity).setTitleText("t").setCancelText("c")
        .setSureClickListener(new CommonDlg.OnSureClickListener() {
          @Override public void onSure(String inputText) {
            clicks.add("sure");
          }
        });
    dlg.show();
    dlg.findViewById(R.id.id_btn_dlg_confirm).performClick();
    settle();
    assertEquals(1, clicks.size());
    assertTrue(dlg.isShowing());

    dlg.findViewById(R.id.id_btn_dlg_cancel).performClick();
    settle();
    assertFalse(dlg.isShowing());

    CommonDlg noCancel = new CommonDlg(activity).setTitleText("t")
        .setCancelClickListener(new CommonDlg.OnCancelClickListener() {
          @Override public void onCancel() {
            clicks.add("cancel");
          }
        });
    noCancel.show();
    assertEquals(View.GONE, noCancel.findViewById(R.id.id_btn_dlg_cancel).getVisibility());
    noCancel.findViewById(R.id.id_btn_dlg_confirm).performClick();
    settle();
    assertFalse(noCancel.isShowing());
    assertEquals(1, clicks.size());
  }

  private static void settle() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
  }
}
