/*
 * Builds fallback groups and lines from two JSON templates in the constructor, so a new instance
 * is ready to read at once; the single line's host is taken from the configured server URL. Each
 * instance builds its own lists, and the getters return those same lists rather than copies.
 */
package cc.dorledex.major1.ui.line;

import android.net.Uri;

import cc.dorledex.major1.InVpnApplication;
import cc.dorledex.major1.common.util.AccountUtil;
import cc.dorledex.major1.common.util.JsonUtils;
import cc.dorledex.major1.entity.GroupLine;
import cc.dorledex.major1.entity.VpnLine;

import java.util.ArrayList;
import java.util.List;

/**
 * Built-in groups and lines for the abroad list, used outside China before the first successful
 * fetch. The line sits on the backend's own host. Every group is a parent row of the line sheet.
 */
public class GroupLoader {

	private static final String GROUPS = "[{\"groupId\":1,\"groupName\":\"Default\",\"groupDesc\":\"\"}]";

	// %s is the backend host
	private static final String LINES = "[{\"host\":\"%s\",\"port\":8388,\"os\":\"android\",\"abroad\":1,"
			+ "\"groupId\":1,\"mode\":0,\"delay\":0,\"auto\":1,\"provider\":\"\",\"lineName\":["
			+ "{\"language\":\"zh\",\"name\":\"默认线路\"},{\"language\":\"en\",\"name\":\"Default\"}]}]";

	private List<GroupLine> groups = new ArrayList<GroupLine>();
	private List<VpnLine> lines = new ArrayList<VpnLine>();

	public GroupLoader() {
		List<GroupLine> groupList = JsonUtils.jsonToList(GROUPS, GroupLine[].class);
		// A null result from jsonToList leaves the group list empty.
		if (groupList != null) {
			for (GroupLine group : groupList) {
				group.setClientParentZ(true);
				groups.add(group);
			}
		}
		String host = Uri.parse(AccountUtil.getInstance().getServerUrl(InVpnApplication.getInstance())).getHost();
		if (host != null) {
			// String.format puts the host into %s; groupId 1 ties the line to the Default group
			// built above.
			List<VpnLine> lineList = JsonUtils.jsonToList(String.format(LINES, host), VpnLine[].class);
			if (lineList != null) {
				lines.addAll(lineList);
			}
		}
	}

	public List<GroupLine> getGroups() {
		return groups;
	}

	public List<VpnLine> getLines() {
		return lines;
	}
}
