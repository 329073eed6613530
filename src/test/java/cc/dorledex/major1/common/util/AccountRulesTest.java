/*
 * Checks the account rules through ConnectParamUtil, AccountUtil and PrefsUtil on the Robolectric
 * application: saving and refreshing login fields, clearing login data, the encoding of stored
 * strings, the daily update wait, and the routing of a link with no route.
 */
package cc.dorledex.major1.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cc.dorledex.major1.AppHost;
import cc.dorledex.major1.UrlAty;
import cc.dorledex.major1.entity.Fields;
import cc.dorledex.major1.ui.main.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The account store and the rules on it: state after a refresh and after a logout, the
 * stored-value encoding, the update-due wait, and a link with no route.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

  @Rule public AppHost host = new AppHost();

  private static final long DAY = AppConstants.millisPerDay;

  /**
   * Test JSON is written with single quotes and turned into double quotes here, which keeps the
   * Java strings free of escapes.
   */
  private static Fields fields(String json) {
    return JsonUtils.fromJson2(json.replace('\'', '"'), Fields.class);
  }

  @Test public void refreshKeepsIdAndTokenExpiryEndsVipAndClearLogsOut() {
    Context context = host.app;
    AccountUtil account = AccountUtil.getInstance();
    // The VIP end time is five days ahead, so the account starts out as VIP.
    ConnectParamUtil.saveUserInfo(context, fields("{'userId':42,'token':'t1','vip':true,'vipEndTime':"
        + (System.currentTimeMillis() + 5 * DAY) + ",'loginType':4}"), "111111");
    PrefsUtil.markUserLoggedIn(context);
    // With login data and VPN authority info both stored, getModeParam yields a parameter set that
    // isValidParam accepts.
    PrefsUtil.putString(context, AppConstants.vpnAuthorityInfo, "{'authKey':'k','token':'t'}".replace('\'', '"'));
    assertTrue(ConnectParamUtil.isValidParam(ConnectParamUtil.getModeParam(context)));

    // a user refresh without id and token keeps them; its VIP end time has passed
    ConnectParamUtil.saveLoginFields(context, fields("{'vip':true,'vipEndTime':1000}"), "");
    assertEquals("t1", account.getToken(context));
    assertEquals(Long.valueOf(42), account.getUserId(context));
    account.update();
    assertFalse(account.isVip(context));

    ConnectParamUtil.clearLoginData(context);
    assertFalse(account.isLoggedIn(context));
    // clearLoginData also removes what getModeParam needs, so it then returns null.
    assertNull(ConnectParamUtil.getModeParam(context));
  }

  @Test public void storedValuesDecodeToWhatWasEncoded() {
    // The key mixes plus, slash, punctuation and non-ASCII text, so the round trips cover
    // characters that differ between the two encodings.
    String key = "MIIBIjANBgkq+/hkiG9w0BAQEFAAOC?>~密钥";
    ConnectParamUtil.savePayResource(host.app, fields("{'googlePublicKey':'" + key + "'}"));
    // as MyVipActivity reads it back
    assertEquals(key, PrefsUtil.decode(
        PrefsUtil.getString(host.app, AppConstants.keyPayGooglePublicKey, ""), false));
    // With true the encoding has no plus or slash; savePayResource writes the false form, decoded
    // above.
    String urlSafe = PrefsUtil.encode(key, true);
    assertFalse(urlSafe.contains("+") || urlSafe.contains("/"));
    assertEquals(key, PrefsUtil.decode(urlSafe, true));
  }

  @Test public void updateIsDueAfterADay() {
    ConnectParamUtil.savePayResource(host.app, fields("{}"));
    // A time just saved is not yet due; one day and one minute back is.
    assertFalse(PrefsUtil.needsUpdate(PrefsUtil.getLong(host.app, AppConstants.keyPayResourceUpdate, 0L)));
    assertTrue(PrefsUtil.needsUpdate(System.currentTimeMillis() - DAY - 60000));
  }

  @Test public void speedinLinkWithoutARouteOpensMain() throws Exception {
    // The explicit component sends the link straight to UrlAty without going through intent
    // filters.
    host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("speedin://nowhere/x"), host.app, UrlAty.class));
    Intent next = shadowOf(host.app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
  }
}
