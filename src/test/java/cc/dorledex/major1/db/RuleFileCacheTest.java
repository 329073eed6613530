/*
 * Exercises RuleFileCache on the app's database. Verify rows are keyed by user and order, so
 * saving the same pair again replaces the row, and removal touches only that pair. Rule files are
 * keyed by URL, and getOutdatedUrls keeps only the URLs with no stored file. Fresh instances read
 * what another instance wrote, so the data lives in the database, not in the object.
 */
package cc.dorledex.major1.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cc.dorledex.major1.AppHost;
import cc.dorledex.major1.common.util.AppConstants;
import cc.dorledex.major1.entity.VerifyParams;
import cc.dorledex.major1.entity.VpnLine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The local cache: payment verifications kept per user and order for a resend, and which rule
 * file URLs still need a download.
 */
@RunWith(RobolectricTestRunner.class)
public class RuleFileCacheTest {

  @Rule public AppHost host = new AppHost();

  private RuleFileCache cache() {
    return new RuleFileCache(host.app, AppConstants.databasePathFormat);
  }

  /**
   * The order code and extra are built from the order id, so a row read back can be matched to the
   * one saved.
   */
  private static VerifyParams row(long uid, long orderId, String sign) {
    VerifyParams p = new VerifyParams();
    p.setUserId(uid);
    p.setOrderId(orderId);
    p.setOrderCode("C" + orderId);
    p.setPayPlatform("GOOGLE");
    p.setSign(sign);
    p.setCategory("MetroVIP");
    p.setExtra("e" + orderId);
    return p;
  }

  @Test public void verifyRowsAreKeptPerUserAndOrder() {
    RuleFileCache cache = cache();
    cache.save(row(1, 20, "a"));
    cache.save(row(1, 10, "b"));
    cache.save(row(2, 10, "c"));
    // User 1 and order 20 again replace the first row, leaving user 1 with two rows.
    cache.save(row(1, 20, "a2"));

    assertEquals(2, cache.getVerifyParamsList(1).size());
    VerifyParams kept = cache().getVerifyParams(host.app, 1, 20);
    assertEquals(Arrays.asList("C20", "GOOGLE", "a2", "MetroVIP", "e20"), Arrays.asList(kept.getOrderCode(),
        kept.getPayPlatform(), kept.getSign(), kept.getCategory(), kept.getExtra()));

    cache.remove(1, 20);
    assertNull(cache.getVerifyParams(host.app, 1, 20));
    // With order 20 removed, user 1's only row is order 10; user 2's order 10 stays untouched.
    assertEquals(10, cache.getVerifyParamsList(1).get(0).getOrderId());
    assertEquals("c", cache.getVerifyParams(host.app, 2, 10).getSign());
    // A user with no rows gives an empty list, not null.
    assertEquals(0, cache.getVerifyParamsList(3).size());
  }

  @Test public void onlyUrlsWithoutAKeptFileAreOutdated() {
    RuleFileCache cache = cache();
    cache.saveRuleFile("http://r/a", "[Rule]\nFINAL,PROXY\n");
    // A second save for the same URL replaces the stored content, as the read below shows.
    cache.saveRuleFile("http://r/a", "[Rule]\nFINAL,DIRECT\n");
    Map<String, VpnLine> urls = new LinkedHashMap<>();
    urls.put("http://r/a", new VpnLine());
    urls.put("http://r/b", new VpnLine());

    // A LinkedHashMap keeps the insertion order, so the result's keys can be compared as a list;
    // only b has no stored file.
    assertEquals(Arrays.asList("http://r/b"), Arrays.asList(cache.getOutdatedUrls(urls).keySet().toArray()));
    assertEquals("[Rule]\nFINAL,DIRECT\n", cache().findByUrl("http://r/a").getRuleFile());
    assertNull(cache.findByUrl("http://r/b"));
  }
}
