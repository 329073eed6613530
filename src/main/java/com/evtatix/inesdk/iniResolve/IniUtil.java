/*
 * Builds the rule text in pieces. createProxyGroupRuleFile writes the proxy and group sections and
 * then appends the given rule text. ruleMapToFile writes a rule section from a map, so its output
 * can be passed in as userRule.
 */
package com.evtatix.inesdk.iniResolve;

import com.evtatix.inesdk.sdkEntity.Line;
import com.evtatix.inesdk.sdkEntity.ModuleFields;

import java.util.List;
import java.util.Map;

/**
 * 规则文件拼接. The rule text sent to the engine has the format cc.dorledex.major1.iniResolve
 * reads:
 * <pre>
 * [General]
 * dns = 8.8.4.4                      DNS server the app connects with
 * default = 8.8.4.4,normaldns,tcp    default DNS: server, normaldns|systemdns, tcp|udp
 * [Proxy]
 * line1 = host,port,encryptType,encryptKey
 * [Proxy Group]
 * PROXY = line1,line2
 * [Rule]
 * DOMAIN-SUFFIX,example.com,PROXY    TYPE,VALUE,POLICY; "#" starts a comment
 * FINAL,PROXY
 * </pre>
 */
public class IniUtil {

	/**
	 * The [Proxy] and [Proxy Group] sections for the lines, followed by the user's rule text
	 * (may be null), whose PROXY policy is the group of these lines.
	 */
	public static String createProxyGroupRuleFile(String userRule, List<Line> lines, String encryptKey, String encryptType) {
		StringBuilder proxies = new StringBuilder("[Proxy]\n");
		StringBuilder group = new StringBuilder("PROXY = ");
		// Lines are named line1, line2 and so on by list position, and all share the one key and
		// cipher given. For example, a:443 and b:8443 with type t and key k give "line1 =
		// a,443,t,k", "line2 = b,8443,t,k" and "PROXY = line1,line2". An empty list leaves a group
		// with no members.
		for (int i = 0; i < lines.size(); i++) {
			String name = "line" + (i + 1);
			proxies.append(name).append(" = ").append(lines.get(i).getHost()).append(',')
					.append(lines.get(i).getPort()).append(',').append(encryptType).append(',')
					.append(encryptKey).append('\n');
			// The comma goes before every name but the first, so the group has no trailing comma.
			group.append(i > 0 ? "," : "").append(name);
		}
		proxies.append("[Proxy Group]\n").append(group).append('\n');
		// A null userRule adds nothing. Otherwise the text is appended as is, starting on a fresh
		// line thanks to the group's newline.
		if (userRule != null) {
			proxies.append(userRule);
		}
		return proxies.toString();
	}

	/**
	 * A [Rule] section with each traffic type's rules under a "# type" comment; "" for no rules.
	 */
	public static String ruleMapToFile(Map<String, String> ruleMap, ModuleFields moduleFields) {
		if (ruleMap == null || ruleMap.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder("[Rule]\n");
		// Entries come out in the map's iteration order. Null values are skipped, so a map of only
		// null values still yields a bare [Rule] header.
		for (Map.Entry<String, String> entry : ruleMap.entrySet()) {
			if (entry.getValue() != null) {
				sb.append("# ").append(entry.getKey()).append('\n').append(entry.getValue()).append('\n');
			}
		}
		return sb.toString();
	}
}
