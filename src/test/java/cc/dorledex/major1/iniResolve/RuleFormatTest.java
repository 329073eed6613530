package cc.dorledex.major1.iniResolve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cc.dorledex.major1.AppHost;
import cc.dorledex.major1.common.util.AppConstants;
import cc.dorledex.major1.common.util.JsonUtils;
import cc.dorledex.major1.common.util.PrefsUtil;
import cc.dorledex.major1.db.RuleFileCache;
import cc.dorledex.major1.entity.VpnLine;

import com.evtatix.inesdk.iniResolve.IniUtil;
import com.evtatix.inesdk.sdkEntity.Line;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The rule-file format: the DNS entry the connect reads from the selected line's rule file, and
 * the [General] entries still read after IniUtil puts the proxy sections in front.
 */
@RunWith(RobolectricTestRunner.class)
public class RuleFormatTest {

  @Rule public AppHost host = new AppHost();

  private static String rule(String dns) {
    // Builds a minimal rule file whose dns entry and default entry carry the same address. The
    // default entry has the form address,type,transport, which the second test rewrites so that
    // the parsed type and transport can be told apart from their fallbacks.
    return "[General]\n# dns = 0.0.0.0\ndns = " + dns + "\ndefault = " + dns + ",normaldns,tcp\n"
        + "[Rule]\nDOMAIN-SUFFIX,example.com,PROXY\nFINAL,PROXY\n";
  }

  /** The DNS MainActivity's connect takes from the rule file PrefsUtil writes for it. */
  private String dnsOfSelectedLine() {
    // Null is passed as the fallback file name. The two null checks below let the helper return
    // null while no rule file is cached, which is what the first assertion expects.
    IneRule rules = IniParser.parseRule(PrefsUtil.getRuleFileName(host.app, null));
    Leaf leaf = rules == null ? null : rules.getLeaf(IneRule.KEY_DNS);
    return leaf == null ? null : leaf.getValue();
  }

  @Test public void connectReadsTheDnsOfTheSelectedLinesRuleFile() {
    Context context = host.app;
    PrefsUtil.saveSelectedLine(context, JsonUtils.fromJson2(
        "{\"host\":\"h\",\"port\":1,\"ruleUrl\":\"http://r/smart\",\"defaultRuleUrl\":\"http://r/all\"}",
        VpnLine.class));
    // its rule file not downloaded yet: the connect falls back to the system DNS
    assertNull(dnsOfSelectedLine());
    RuleFileCache cache = new RuleFileCache(context, AppConstants.databasePathFormat);
    // Each of the line's two URLs gets its own file with a different DNS, so every assertion shows
    // which of the two was read.
    cache.saveRuleFile("http://r/smart", rule("1.0.0.1"));
    cache.saveRuleFile("http://r/all", rule("8.8.4.4"));

    // With the smart-mode switch unset, the defaultRuleUrl file is read; setting the switch moves
    // the read to the ruleUrl file.
    assertEquals("8.8.4.4", dnsOfSelectedLine());
    PrefsUtil.saveBoolean(context, AppConstants.smartmodelsSwitchB, true);
    assertEquals("1.0.0.1", dnsOfSelectedLine());
  }

  @Test public void generalEntriesSurviveTheProxySectionsIniUtilAdds() {
    String merged = IniUtil.createProxyGroupRuleFile(
        rule("1.1.1.1").replace("1.1.1.1,normaldns,tcp", "1.1.1.1,systemdns,udp"),
        Arrays.asList(new Line("a.example", 443), new Line("b.example", 8443)), "key", "aes-256-cfb");
    IneRule rules = IniParser.parse(merged);

    assertEquals("1.1.1.1", rules.getLeaf(IneRule.KEY_DNS).getValue());
    Leaf dns = rules.getLeaf(IneRule.DEFAULT_KEY);
    assertEquals("1.1.1.1", dns.getDns());
    assertEquals("systemdns", dns.getDnsType());
    assertFalse(dns.isDnsOverTcp());
    // The sections IniUtil adds can't be looked up as leaves, so lookups by a line or group name
    // return null.
    assertNull(rules.getLeaf("line1"));
    assertNull(rules.getLeaf("PROXY"));

    // A default entry with only an address falls back to normaldns over TCP.
    Leaf bare = IniParser.parse("[General]\ndefault = 9.9.9.9\n").getLeaf(IneRule.DEFAULT_KEY);
    assertEquals("normaldns", bare.getDnsType());
    assertTrue(bare.isDnsOverTcp());
  }
}
