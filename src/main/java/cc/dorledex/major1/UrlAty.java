/*
 * Handles VIEW intents by passing the full data string to LinkRouter.openUrl. It then finishes
 * itself.
 */
package cc.dorledex.major1;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import cc.dorledex.major1.common.util.LinkRouter;

public class UrlAty extends BaseActivity {
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    handleIntent();
  }

  void handleIntent() {
    Intent intent = getIntent();
    if (Intent.ACTION_VIEW.equals(intent.getAction())) {
      Uri data = intent.getData();
      if (data != null) {
        String dataString = intent.getDataString();
        LinkRouter.openUrl(this, dataString);
      }
    }
    // Reached for every intent, including a non-VIEW action or null data.
    finish();
  }

  @Override public void onDestroy() {
    super.onDestroy();
  }

}
