/*
 * Keeps the VPN line lists and their groups in one shared instance, split into a China set and an
 * abroad set. The lines come from a server reply, from JSON cached in preferences, or from a
 * GroupLoader. loadLines and refreshLines fetch the reply and pass it to applyServiceData.
 * applyServiceData keeps the Android lines, classifyLines splits them by their abroad flag, and
 * saveLines and saveGroups persist the result; loadCachedLines refills only lists that are empty.
 * Speed tests run on the TaskExecutor pool and post messages to the Handler registered for the tab
 * being tested. Auto selection pings candidates and reports through a LineCallback, with shared
 * counters changed under the LineManager class lock.
 */
package cc.dorledex.major1.ui.line;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cc.dorledex.major1.InVpnApplication;
import cc.dorledex.major1.common.ServiceClient;
import cc.dorledex.major1.common.net.RuleDownloader;
import cc.dorledex.major1.common.util.AccountUtil;
import cc.dorledex.major1.common.util.AnalyticsUtil;
import cc.dorledex.major1.common.util.AppConstants;
import cc.dorledex.major1.common.util.AppLogger;
import cc.dorledex.major1.common.util.ConnectParamUtil;
import cc.dorledex.major1.common.util.DensityUtil;
import cc.dorledex.major1.common.util.JsonUtils;
import cc.dorledex.major1.common.util.PrefsUtil;
import cc.dorledex.major1.common.util.ServicePath;
import cc.dorledex.major1.common.util.TaskExecutor;
import cc.dorledex.major1.db.RuleFileCache;
import cc.dorledex.major1.entity.GroupLine;
import cc.dorledex.major1.entity.RepMsg;
import cc.dorledex.major1.entity.ServiceData;
import cc.dorledex.major1.entity.VpnLine;

import com.net.test.TestSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class LineManager {

	private static final String logTag = LineManager.class.getSimpleName();

	/**
	 * getLines and getGroups treat only tabFragmentB specially, so any other name, tabUser,
	 * tabChina and tabOther included, gets the China lists.
	 */
	public static final String tabUser = "TabUser";
	public static final String tabChina = "TabChina";
	public static final String tabOther = "TabOther";
	public static final String tabFragmentB = "fragmentB";

	/**
	 * Created in the static block, so getInstance never returns null.
	 */
	private static LineManager instance;

	/**
	 * Set from whether otherLines is non-empty, in loadCachedLines, loadCachedChinaLines and
	 * classifyLines.
	 */
	private boolean otherLinesAvailable;
	/**
	 * True once either list holds a line, as set by classifyLines or the cache loaders;
	 * loadRuleData does not change it.
	 */
	private boolean linesReady;

	private List<VpnLine> chinaLines;
	private List<VpnLine> otherLines;
	/**
	 * Reset by startSpeedTest and raised in testLineSpeed under the class lock; each result's
	 * count is stored on its line as its finish order.
	 */
	private int chinaTestedCount, otherTestedCount;
	/**
	 * Keyed by the tab name that startSpeedTest receives; testLineSpeed looks the handler up when
	 * each result arrives, so a tab registered late still gets the later results.
	 */
	private Map<String, Handler> handlers;

	private List<GroupLine> chinaGroups, otherGroups;

	/**
	 * Volatile, because it is cleared on a pool thread and read by later callers of
	 * downloadRuleFiles.
	 */
	private volatile boolean ruleUpdating = false;

	static {
		instance = new LineManager();
	}

	public LineManager() {
		linesReady = false;
		otherLinesAvailable = false;
		chinaLines = new ArrayList<VpnLine>();
		otherLines = new ArrayList<VpnLine>();
		handlers = new HashMap<String, Handler>();
		chinaGroups = new ArrayList<GroupLine>();
		otherGroups = new ArrayList<GroupLine>();
	}

	public static LineManager getInstance() {
		return instance;
	}

	public void registerHandler(String tabName, Handler handler) {
		handlers.put(tabName, handler);
		AppLogger.logError("#####", "registerHandler");
	}

	public void unRegisterHandler(String tabName) {
		handlers.remove(tabName);
		AppLogger.logError("#####", "unRegisterHandler");
	}

	/**
	 * Returns the live list, so callers see the refills made by classifyLines, loadRuleData and
	 * the cache loaders.
	 */
	public List<VpnLine> getLines(String tabName) {
		List<VpnLine> lines = null;
		if (tabFragmentB.equals(tabName)) {
			lines = otherLines;
		} else {
			lines = chinaLines;
		}
		return lines;
	}

	public boolean hasLines() {
		return linesReady;
	}

	// 判断是否已经请求过线路
	public boolean hasRequestedLines(Context context) {
		// The stamp is written only after a reply with status 1, so a failed or rejected request
		// leaves this false.
		boolean has = false;
		long lastRequestTime = PrefsUtil.getLong(context,
				"lasttime_request_line", 0L);
		if (lastRequestTime > 0) {
			has = true;
		}
		return has;
	}

	public boolean hasOtherLines() {
		return otherLinesAvailable;
	}

	/**
	 * Only the exact name "fragmentA" tests the China lines; every other name, null included,
	 * resets the abroad count and tests otherLines.
	 */
	public void startSpeedTest(String tabName) {
		AppLogger.logError("#####", "开始测试线路延迟");
		if ("fragmentA".equals(tabName)) {
			chinaTestedCount = 0;
			testLines(tabName, chinaLines);
		} else {
			otherTestedCount = 0;
			testLines(tabName, otherLines);
		}
	}

	public List<GroupLine> getGroups(String tabName) {
		List<GroupLine> groups = null;
		if (tabFragmentB.equals(tabName)) {
			groups = otherGroups;
		} else {
			groups = chinaGroups;
		}
		return groups;
	}

	/**
	 * Shared by every pickFastestLine run and reset at its start, so pingLine tasks of one
	 * selection compete through these two fields.
	 */
	private int firstResultFound, failedPingCount;

	public interface LineCallback {
		/**
		 * @param status
		 *            -1:context=null, -2:加载不到线路, 0:ping不通,
		 * 
		 *            1:ping通,或随机到的可选线路,line不为空
		 * @param line
		 *            可选的最佳线路
		 */
		void onResult(int status, VpnLine line);
	}

	/**
	 * 距上次请求超过24小时则请求服务获取线路,否则加载本地缓存线路
	 * 
	 * @param context
	 */
	public void loadLines(Context context, boolean auto, Handler handler) {
		// what starts at 0, so any branch that never sets it reports failure to the handler.
		Message msg = handler.obtainMessage();
		// When the application flag or auto is set, only the cache is read, and what is 1 whatever
		// loadCachedLines returns.
		if (InVpnApplication.enabled || auto) {
			msg.what = 1;
			loadCachedLines(context);
		} else {
			// Also true when no stamp exists, because the default 0 makes the gap the whole
			// current time.
			if (isRequestExpired(context)) {
				ServiceData serverData = fetchServiceData(context);
				if (serverData != null) {
					// A reply whose status is not 1 leaves what at its default 0, and the cache is
					// not consulted. With status 1, what is 1 only if lines were loaded.
					if (serverData.getStatus() == 1) {
						PrefsUtil.setLong(context, "lasttime_request_line",
								System.currentTimeMillis());
						msg.what = applyServiceData(context, serverData);
					}
				} else {
					// A non-200 reply makes fetchServiceData return null, so the cache stands in
					// for the server.
					msg.what = loadCachedLines(context) ? 1 : 0;
				}
			} else {
				msg.what = loadCachedLines(context) ? 1 : 0;
			}
		}
		// Runs on every path. loadRuleData may replace the abroad lists, then downloadRuleFiles
		// gathers rule URLs from the lists as they now stand.
		loadRuleData(context);
		downloadRuleFiles(context);
		// The handler gets the message 200 ms later, after the lists above are filled.
		handler.sendMessageDelayed(msg, 200);
	}

	/**
	 * 上报请求线路的结果
	 */
	private void reportRequestResult(Context context, RepMsg repMsg) {
		// fetchServiceData calls this for every request, including successful ones. status becomes
		// the parsed reply status, 0 if the body does not parse, 200 for an empty 200 body, or the
		// HTTP state otherwise.
		int status = 0;
		String msgStr = "";

		Map<String, Object> params = new HashMap<String, Object>(16);
		params.put("smart_mode", ConnectParamUtil.isSmartMode(context) ? 1 : 0);

		if (repMsg.getState() == 200) {
			String json = repMsg.getText();
			if (!TextUtils.isEmpty(json)) {
				ServiceData data = JsonUtils.fromJson2(json, ServiceData.class);
				if (data != null) {
					status = data.getStatus();
					if (data.getMsg() != null) {
						msgStr = data.getMsg();
					} else {
						msgStr = "";
					}
				} else {
					msgStr = "";
				}
			} else {
				msgStr = "";
				status = 200;
			}
		} else {
			status = repMsg.getState();
			if (repMsg.getText() != null) {
				msgStr = repMsg.getText();
			} else {
				msgStr = "";
			}
		}
		params.put("status", status);
		params.put("msg", msgStr);
		AnalyticsUtil.trackEvent(context, "FailRequestLine", params);
	}

	/**
	 * 从服务器刷新线路,成功时在后台更新规则文件; 始终返回false
	 */
	public boolean refreshLines(final Context context) {
		// While the application flag is set, nothing is fetched, tested or downloaded, and only
		// false is returned.
		if (!InVpnApplication.enabled) {
			ServiceData serverData = fetchServiceData(context);
			if (serverData != null && serverData.getStatus() == 1) {
				PrefsUtil.setLong(context, "lasttime_request_line",
						System.currentTimeMillis());
				applyServiceData(context, serverData);
				// Speed tests for both tabs start at once, so their Handlers, if registered, get
				// messages 0 and 2 as results come in.
				if (!InVpnApplication.enabled) {
					startSpeedTest("fragmentA");
					startSpeedTest("fragmentB");
				}
				// The scan runs on a pool thread; downloadRuleFiles then hands the downloads to a
				// further pool task.
				TaskExecutor.execute2(new Runnable() {
					@Override
					public void run() {
						downloadRuleFiles(context);
					}
				});
			}
			// Runs even when the fetch failed or the status was not 1.
			loadRuleData(context);
		}
		return false;
	}

	/**
	 * Sends the client's OS, version, edition, time and language, and reports every outcome before
	 * parsing. Returns null for any state other than 200.
	 */
	private ServiceData fetchServiceData(Context context) {
		Map<String, Object> params = new HashMap<String, Object>(16);
		params.put("os", "ANDROID");
		params.put("clientVersion", DensityUtil.getVersionName(context));
		params.put("edition", "MAJOR");
		params.put("time", DensityUtil.getCurrentTime());

		params.put("lang", PrefsUtil.getLanguage(context));

		RepMsg repMsg = new ServiceClient().requestRaw(context,
				ServicePath.UrlTypeEnum.VpnLines, params);
		reportRequestResult(context, repMsg);

		if (repMsg.getState() == 200) {
			return JsonUtils.fromJson2(repMsg.getText(),
					ServiceData.class);
		} else {
			return null;
		}
	}

	/**
	 * Returns 1 when Android lines were classified and saved. Returns 0 when the reply holds no
	 * fields or no lines. If lines exist but none is Android, it returns the cache's result.
	 */
	private int applyServiceData(Context context, ServiceData serverData) {
		int status = 0;
		AppLogger.logError(logTag, "line server data:" + serverData);
		if (serverData.getFields() != null
				&& serverData.getFields().getLines() != null
				&& serverData.getFields().getLines().size() > 0) {
			List<VpnLine> lines = serverData.getFields().getLines();
			List<GroupLine> groups = serverData.getFields().getGroups();

			List<VpnLine> androidLines = new ArrayList<VpnLine>();
			// The OS match ignores case. For example, lines with OS "Android", "android" and "ios"
			// keep the first two; duplicates are dropped through List.contains, which uses
			// VpnLine.equals.
			for (VpnLine line : lines) {
				if ("android".equalsIgnoreCase(line.getOs())) {
					if (!androidLines.contains(line)) {
						androidLines.add(line);
					}
				}
			}
			AppLogger.logError(logTag, "groups !:" + groups);
			// A reply without groups still classifies its lines; they simply get no group icon.
			if (groups == null) {
				groups = new ArrayList<GroupLine>();
			}
			AppLogger.logError(logTag, "groups 2:" + groups);
			if (androidLines.size() > 0) {
				classifyLines(androidLines, groups);
				saveLines(context);
				saveGroups(context);
				status = 1;
			} else {
				status = loadCachedLines(context) ? 1 : 0;
			}
		}
		return status;
	}

	/**
	 * 加载缓存线路，若失败，应该请求服务器刷新
	 */
	public boolean loadCachedLines(Context context) {
		// The stored JSON is read only when both lists are empty, so lines already in memory are
		// never replaced or added twice.
		if (chinaLines.size() <= 0 && otherLines.size() <= 0) {
			String jsonChina = PrefsUtil.getString(context,
					"managered_line_china", "");
			if (!TextUtils.isEmpty(jsonChina)) {
				List<VpnLine> serverListChina = JsonUtils.jsonToList(jsonChina,
						VpnLine[].class);
				if (serverListChina != null && serverListChina.size() > 0) {
					chinaLines.addAll(serverListChina);
				}
			}

			String jsonOther = PrefsUtil.getString(context,
					"managered_line_ohter", "");
			if (!TextUtils.isEmpty(jsonOther)) {
				List<VpnLine> serverListOther = JsonUtils.jsonToList(jsonOther,
						VpnLine[].class);
				if (serverListOther != null && serverListOther.size() > 0) {
					otherLines.addAll(serverListOther);
				}
			}
		}
		// loadGroups has its own emptiness check, so groups already held are kept.
		loadGroups(context);

		otherLinesAvailable = otherLines.size() > 0;
		boolean has;
		if (chinaLines.size() <= 0 && otherLines.size() <= 0) {
			linesReady = false;
			has = false;
		} else {
			linesReady = true;
			has = true;
		}
		return has;
	}

	/**
	 * 加载分组和线路
	 */
	private void loadRuleData(Context context) {
		// 是否是国内，使用国家代码判断
		if (!hasRequestedLines(context)) {
			// Applies only before any successful request, and only when a country code is known
			// and is not "cn"; it then replaces the abroad lines and groups with GroupLoader's.
			String country = DensityUtil.getCountryCode(context);
			if (country != null && !"cn".equalsIgnoreCase(country)) {
				GroupLoader gl = new GroupLoader();
				List<GroupLine> groups = gl.getGroups();
				List<VpnLine> lines = gl.getLines();
				otherGroups.clear();
				otherLines.clear();
				AppLogger.logError(logTag, "groups d:" + groups);
				AppLogger.logError(logTag, "lines d:" + lines);
				otherGroups.addAll(groups);
				otherLines.addAll(lines);
			}
		}
	}

	/**
	 * 分类为中国线和国外线路,填充至成员变量
	 */
	private void classifyLines(List<VpnLine> androidLines, List<GroupLine> groups) {
		// All four lists are cleared first, so the reply fully replaces earlier data and nothing
		// is merged.
		linesReady = true;
		otherLines.clear();
		chinaLines.clear();
		chinaGroups.clear();
		otherGroups.clear();

		List<Integer> chinaGroupIds = new ArrayList<Integer>();
		List<Integer> otherGroupIds = new ArrayList<Integer>();

		for (VpnLine line : androidLines) {
			// Lines with an abroad value other than 0 or 1 join neither list, but they are still
			// matched to a group below.
			if (line.getAbroad() == 1) {
				// defaultOrder is the 1-based position within the line's own list. For example,
				// abroad flags 1, 0, 1 give orders 1, 1 and 2.
				line.setDefaultOrder(otherLines.size() + 1);
				otherLines.add(line);
			} else if (line.getAbroad() == 0) {
				line.setDefaultOrder(chinaLines.size() + 1);
				chinaLines.add(line);
			}

			// 组合分组和线路
			for (GroupLine group : groups) {
				// Only the first group with the same id is used, because of the break.
				if (group.getGroupId() == line.getGroupId()) {
					line.setClientGroupImgUrlZ(group.getIconUrl());
					group.setClientParentZ(true);
					if (line.getAbroad() == 1) {
						if (!otherGroupIds.contains(group.getGroupId())) {
							otherGroupIds.add(group.getGroupId());
						}
					} else if (line.getAbroad() == 0) {
						// A China line with mode 0 still gets its group's icon but does not put
						// that group into chinaGroups.
						if (line.getMode() != 0) {
							if (!chinaGroupIds.contains(group.getGroupId())) {
								chinaGroupIds.add(group.getGroupId());
							}
						}
					}
					break;
				}
			}
		}

		otherLinesAvailable = otherLines.size() > 0;

		// 过滤分组
		for (GroupLine group : groups) {
			if (chinaGroupIds.contains(group.getGroupId())) {
				chinaGroups.add(group);
			}
			if (otherGroupIds.contains(group.getGroupId())) {
				otherGroups.add(group);
			}
		}
	}

	/**
	 * 初始化和刷新线路时保存
	 */
	public void saveLines(Context context) {
		// One buffer is reused: it is serialized with the China lines, then cleared and refilled
		// with the abroad lines.
		List<VpnLine> list = new ArrayList<VpnLine>();
		if (chinaLines != null) {
			list.addAll(chinaLines);
			PrefsUtil.setString(context, "managered_line_china",
					JsonUtils.toJson2(list));
		}
		if (otherLines != null) {
			list.clear();
			list.addAll(otherLines);
			PrefsUtil.setString(context, "managered_line_ohter",
					JsonUtils.toJson2(list));
		}
	}

	private void saveGroups(Context context) {
		if (chinaGroups != null) {
			List<GroupLine> list = new ArrayList<GroupLine>();
			list.addAll(chinaGroups);
			PrefsUtil.setString(context, "line_group_china",
					JsonUtils.toJson2(list));
		}
		if (otherGroups != null) {
			List<GroupLine> list = new ArrayList<GroupLine>();
			list.addAll(otherGroups);
			PrefsUtil.setString(context, "line_group_other",
					JsonUtils.toJson2(list));
		}
	}

	/**
	 * Stored groups are read only when both group lists are empty, which mirrors the line check in
	 * loadCachedLines.
	 */
	private void loadGroups(Context context) {
		if (chinaGroups.size() <= 0 && otherGroups.size() <= 0) {
			String jsonChina = PrefsUtil.getString(context,
					"line_group_china", "");
			if (!TextUtils.isEmpty(jsonChina)) {
				List<GroupLine> groups = JsonUtils.jsonToList(jsonChina,
						GroupLine[].class);
				if (groups != null && groups.size() > 0) {
					chinaGroups.addAll(groups);
				}
			}

			String jsonOther = PrefsUtil.getString(context,
					"line_group_other", "");
			if (!TextUtils.isEmpty(jsonOther)) {
				List<GroupLine> groups = JsonUtils.jsonToList(jsonOther,
						GroupLine[].class);
				if (groups != null && groups.size() > 0) {
					otherGroups.addAll(groups);
				}
			}
		}
	}

	/**
	 * 距上次请求线路是否已超过24小时
	 * 
	 * @param context
	 */
	private boolean isRequestExpired(Context context) {
		// A stamp later than now gives a negative gap, so it counts as not expired.
		long lastRequestTime = PrefsUtil.getLong(context,
				"lasttime_request_line", 0L);
		long now = System.currentTimeMillis();
		long gap = now - lastRequestTime;
		boolean isExpired = false;
		if (gap > AppConstants.millisPerDay) {
			isExpired = true;
		} else {
			isExpired = false;
		}
		return isExpired;
	}

	/**
	 * 测试所有线路(已联网至线程池)
	 * 
	 * @param tabName
	 */
	private void testLines(String tabName, List<VpnLine> lines) {
		// Speed text is blanked for every line before any test starts, so the page shows no stale
		// value. Any exception while iterating is caught and logged.
		try {
			for (VpnLine line : lines) {
				if (line != null) {
					line.setClientTestSpeed("");
				}
			}
			for (int i = 0; i < lines.size(); i++) {
				testLineSpeed(tabName, lines.get(i));
			}
		} catch (Exception e) {
			AppLogger.logError(logTag, "ConcurrentModificationException");
		}
	}

	/**
	 * The wrapper turns the final "all failed" status 0 into status 1 with a random line. For
	 * example, if all 4 lines fail, the fourth failure picks an index from 0 to 3.
	 */
	private void pickFastestLine(final List<VpnLine> lines,
			final LineCallback callback) {
		firstResultFound = 0;
		failedPingCount = 0;
		LineCallback c = new LineCallback() {

			@Override
			public void onResult(int status, VpnLine line) {
				if (status == 1) {
					callback.onResult(status, line);
				} else if (status == 0) {
					Random r = new Random();
					// Reached only after at least one ping ran, so the list is non-empty and the
					// bound is positive.
					int i = r.nextInt(lines.size());
					if (i >= 0 && i < lines.size() && lines.get(i) != null) {
						callback.onResult(1, lines.get(i));
					} else {
						// 极低概率不会出现
						callback.onResult(0, null);
					}
				}
			}
		};
		// No candidate to ping: reported as no lines (-2).
		if (lines.size() == 0) {
			callback.onResult(-2, null);
		}
		for (int i = 0; i < lines.size(); i++) {
			pingLine(lines.get(i), c, lines.size());
		}
	}

	private void pingLine(final VpnLine line, final LineCallback callback,
			final int max) {
		TaskExecutor.execute2(new Runnable() {

			@Override
			public void run() {
				if (line != null) {
					// ICMP is tried first; only when it returns -1 is the TCP ping on the fixed
					// port tried, with 5000 as its last argument.
					long pingTime = TestSDK.ICMPPing(line.getHost());
					if (pingTime == -1L) {
						pingTime = TestSDK.tcpPing("http://" + line.getHost()
								+ ":" + 61002, 5000);
					}
					AppLogger.logError(logTag,
							"line:" + line.getHost() + ",delay:" + pingTime);
					if (pingTime != -1) {
						// A line with a positive delay waits that many milliseconds before
						// competing, so other lines that answer can report first.
						if (line.getDelay() > 0) {
							try {
								Thread.sleep(line.getDelay());
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						// Only the first success under the class lock reports status 1; later
						// successes are dropped.
						synchronized (LineManager.class) {
							if (firstResultFound == 0) {
								firstResultFound = 1;
								callback.onResult(1, line);
							}
						}
					} else {
						// A status 0 callback is sent only when the count of failed pings reaches
						// max, which is the size of the list being tested. The pool threads count
						// under the same lock.
						synchronized (LineManager.class) {
							failedPingCount++;
							if (failedPingCount == max) {
								callback.onResult(0, null);
							}
						}
					}
				}
			}
		});
	}

	/**
	 * 测试单条线路的延迟,并通知对应页面的Handler
	 * 
	 * @param tabName
	 */
	private void testLineSpeed(final String tabName, final VpnLine line) {
		TaskExecutor.execute2(new Runnable() {

			@Override
			public void run() {
				if (line != null) {
					long pingTime = TestSDK.ICMPPing(line.getHost());
					if (pingTime == -1L) {
						pingTime = TestSDK.tcpPing("http://" + line.getHost()
								+ ":" + 61002, 5000);
					}
					if (pingTime == -1L) {
						line.setClientTestSpeed("超时P");
					} else {
						// The stored speed adds the line's delay. For example, a ping of 80 with a
						// delay of 20 shows "100P"; a failure shows the timeout text.
						long delay = pingTime + line.getDelay();
						line.setClientTestSpeed(delay + "P");
					}

					// 全部测试完成后刷新排序
					boolean refreshTab = false;
					// The pool threads count under one lock, so no result is lost.
					synchronized (LineManager.class) {
						if (tabName != null) {
							if (tabName.equalsIgnoreCase("fragmentA")) {
								chinaTestedCount++;
								line.setClientSignal(chinaTestedCount);
								// Compared with the list's size when each result arrives, so
								// message 2 is sent once, when the last line of this run reports.
								if (chinaTestedCount == chinaLines.size()) {
									refreshTab = true;
								}
							} else if (tabName.equalsIgnoreCase("fragmentB")) {
								otherTestedCount++;
								line.setClientSignal(otherTestedCount);
								if (otherTestedCount == otherLines.size()) {
									refreshTab = true;
								}
							}
						}
					}
					Handler handler = handlers.get(tabName);
					if (handler != null) {
						// Message 0 follows each result; message 2 follows the final one, for the
						// page to re-sort.
						handler.sendEmptyMessage(0);
						if (refreshTab) {
							handler.sendEmptyMessage(2);
						}
					}
				}
			}
		});
	}

	private void downloadRuleFiles(final Context context) {
		// While a download run is pending, later calls return at once and download nothing.
		if (ruleUpdating) {
			return;
		}
		ruleUpdating = true;
		// 所有线路的规则文件按URL分组
		final RuleFileCache ruleCache = new RuleFileCache(context,
				AppConstants.databasePathFormat);

		List<VpnLine> lines = new ArrayList<VpnLine>();
		Map<String, VpnLine> groupedUrl = new HashMap<String, VpnLine>();

		lines.addAll(chinaLines);
		lines.addAll(otherLines);

		// Both the rule URL and the default rule URL are collected. Each URL keeps the first line
		// that named it, and each empty field is reported once per line.
		for (VpnLine line : lines) {
			if (line != null) {
				if (!TextUtils.isEmpty(line.getRuleUrl())) {
					if (!groupedUrl.containsKey(line.getRuleUrl())) {
						groupedUrl.put(line.getRuleUrl(), line);
					}
				} else {
					// 上报url是空的情况
					reportEmptyRuleUrl(context, line);
				}
				if (!TextUtils.isEmpty(line.getDefaultRuleUrl())) {
					if (!groupedUrl.containsKey(line.getDefaultRuleUrl())) {
						groupedUrl.put(line.getDefaultRuleUrl(), line);
					}
				} else {
					// 上报url是空的情况
					reportEmptyRuleUrl(context, line);
				}
			}
		}

		// 其中URL不变的文件不需要下载
		final Map<String, VpnLine> urls = ruleCache
				.getOutdatedUrls(groupedUrl);
		AppLogger.logError(logTag, "需要跟新规则文件urls:" + urls);

		if (urls != null && urls.size() > 0) {
			TaskExecutor.execute2(new Runnable() {

				@Override
				public void run() {
					// The flag is cleared once the downloads are done, so no second run starts
					// while they go on.
					try {
						// Downloads run one after another in a single task. A success with a
						// non-empty body is saved, and anything else is reported with the line
						// that named the URL.
						for (String url : urls.keySet()) {
							RuleDownloader downloader = new RuleDownloader();
							RepMsg msg = downloader.download(url);
							if (msg.getState() == 200
									&& !TextUtils.isEmpty(msg.getText())) {
								ruleCache.saveRuleFile(url, msg.getText());
							} else {
								reportRuleDownloadFailure(context, urls.get(url),
										url, msg);
							}
						}
					} finally {
						ruleUpdating = false;
					}
				}
			});
		} else {
			// With nothing to download, the flag is cleared at once so the next call can scan
			// again.
			ruleUpdating = false;
		}
	}

	/**
	 * 上报url是空的情况
	 */
	private void reportEmptyRuleUrl(Context context, VpnLine line) {
		RepMsg msgEmptyUrl = new RepMsg();
		// State 4097 marks this local case, and reportRuleDownloadFailure then sends its text as
		// the message.
		msgEmptyUrl.setState(4097);
		msgEmptyUrl.setText("地址为空");
		reportRuleDownloadFailure(context, line, "", msgEmptyUrl);
	}

	
	/**
	 * 上报路由规则文件下载失败的细节
	 * @param context
	 * @param line
	 * @param url
	 */
	private void reportRuleDownloadFailure(Context context, VpnLine line,
			String url, RepMsg repMsg) {
		Map<String, Object> params = new HashMap<String, Object>();
		// A 200 reply with text adds no msg key; an empty 200 body adds the empty-content text;
		// any other state is sent as a number.
		if (repMsg.getState() == 200) {
			if (TextUtils.isEmpty(repMsg.getText())) {
				params.put("msg", "内容为空");
			}
		} else if (repMsg.getState() == 4097) {
			params.put("msg", repMsg.getText());
		} else {
			params.put("msg", repMsg.getState());
		}
		params.put("smart_mode", ConnectParamUtil.isSmartMode(context) ? 1 : 0);
		params.put("line", line.getHost());
		params.put("port", line.getPort());
		params.put("line_name", AnalyticsUtil.sanitize(line.getLineName()));
		params.put("download_url", url);
		AnalyticsUtil.trackEvent(context, "FailDownloadRulesFile", params);
	}

	/**
	 * 自动选择线路,结果通过callback返回
	 * 
	 * <0:context==null或加载不到缓存线路
	 */
	public void autoSelectLine(final Context context, final LineCallback callback) {
		// Runs on a pool thread. It reports -1 for a null context and -2 when neither the cache
		// nor refreshLines yields lines; otherwise it pings the filtered abroad lines.
		TaskExecutor.execute2(new Runnable() {

			@Override
			public void run() {
				if (context == null) {
					callback.onResult(-1, null);
				} else {
					// 1、加载缓存线路
					if (!loadCachedLines(context)) {
						refreshLines(context);
					}

					// 2、仍加载不到线路则返回-2
					if (!loadCachedLines(context)) {
						callback.onResult(-2, null);
					} else {
						List<VpnLine> pickedLines = new ArrayList<VpnLine>();
						PrefsUtil.setString(context, "auto_select_tab",
								tabOther);

						// 只使用国外的线路
						pickedLines.addAll(otherLines);

						// 3、过滤
						if (pickedLines.size() > 0) {
							// 3.1、过滤不支持测试的线路
							List<VpnLine> autoLines = new ArrayList<VpnLine>();
							autoLines.addAll(pickedLines);
							Iterator<VpnLine> iterator = autoLines.iterator();
							while (iterator.hasNext()) {
								VpnLine line = iterator.next();
								if (line != null) {
									if (line.getAuto() == 0) {
										// 0不支持
										AppLogger.logError(logTag, "不允许测速线路:"
												+ line);
										iterator.remove();
									}
								}
							}
							// A filter is applied only if it leaves some line. For example, auto
							// flags 0, 1, 1 keep two lines, while all 0 keep all three.
							if (autoLines.size() > 0) {
								pickedLines.clear();
								pickedLines.addAll(autoLines);
							}
							// 3.2、过滤普通账号
							if (!AccountUtil.getInstance().isLoggedIn(context)) {
								// 未登录
								List<VpnLine> filtered = new ArrayList<VpnLine>();
								filtered.addAll(pickedLines);

								Iterator<VpnLine> iterator2 = filtered
										.iterator();
								while (iterator2.hasNext()) {
									VpnLine line = iterator2.next();
									if (line != null) {
										// Without a login, mode 1 lines are removed, unless that
										// would leave none.
										if (line.getMode() == 1) {
											iterator2.remove();
										}
									}
								}
								if (filtered.size() > 0) {
									pickedLines.clear();
									pickedLines.addAll(filtered);
								}
							}
						}

						// 4、选择最低延迟的线路
						pickFastestLine(pickedLines, callback);
					}
				}
			}
		});
	}

	/**
	 * 在线路分组中选择线路
	 */
	public void autoSelectLineInGroup(final Context context,
			final int groupId, final LineCallback callback) {
		// Same flow as autoSelectLine, but the candidates are only the abroad lines whose group id
		// matches groupId.
		TaskExecutor.execute2(new Runnable() {

			@Override
			public void run() {
				if (context == null) {
					callback.onResult(-1, null);
				} else {
					// 1、加载缓存线路
					if (!loadCachedLines(context)) {
						refreshLines(context);
					}

					// 2、仍加载不到线路则返回-2
					if (!loadCachedLines(context)) {
						callback.onResult(-2, null);
					} else {
						List<VpnLine> pickedLines = new ArrayList<VpnLine>();
						PrefsUtil.setString(context, "auto_select_tab",
								tabOther);

						// 只使用国外的线路
						for (VpnLine line : otherLines) {
							if (groupId == line.getGroupId()) {
								pickedLines.add(line);
							}
						}

						// 3、过滤
						if (pickedLines.size() > 0) {
							// 3.1、过滤不支持测试的线路
							List<VpnLine> autoLines = new ArrayList<VpnLine>();
							autoLines.addAll(pickedLines);
							Iterator<VpnLine> iterator = autoLines.iterator();
							while (iterator.hasNext()) {
								VpnLine line = iterator.next();
								if (line != null) {
									if (line.getAuto() == 0) {
										// 0不支持
										AppLogger.logError(logTag, "不允许测速线路:"
												+ line);
										iterator.remove();
									}
								}
							}
							if (autoLines.size() > 0) {
								pickedLines.clear();
								pickedLines.addAll(autoLines);
							}
							// 3.2、过滤普通账号
							if (!AccountUtil.getInstance().isLoggedIn(context)) {
								// 未登录
								List<VpnLine> filtered = new ArrayList<VpnLine>();
								filtered.addAll(pickedLines);

								Iterator<VpnLine> iterator2 = filtered
										.iterator();
								while (iterator2.hasNext()) {
									VpnLine line = iterator2.next();
									if (line != null) {
										if (line.getMode() == 1) {
											iterator2.remove();
										}
									}
								}
								if (filtered.size() > 0) {
									pickedLines.clear();
									pickedLines.addAll(filtered);
								}
							}
						}

						// 4、选择最低延迟的线路
						pickFastestLine(pickedLines, callback);
					}
				}
			}
		});
	}

	/**
	 * Returns a new list holding only the mode 1 lines; null or empty input gives an empty list.
	 */
	public List<VpnLine> filterLinesByMode(List<VpnLine> allLines) {
		List<VpnLine> lines = new ArrayList<VpnLine>();
		if (allLines != null && allLines.size() > 0) {
			for (VpnLine ln : allLines) {
				if (ln.getMode() == 1) {
					lines.add(ln);
				}
			}
		}
		return lines;
	}

	/**
	 * 加载缓存的国内线路，若失败，应该请求服务器刷新
	 */
	public boolean loadCachedChinaLines(Context context) {
		// Like loadCachedLines, but only the China JSON is read, so otherLines stays as it was.
		if (chinaLines.size() <= 0 && otherLines.size() <= 0) {
			String jsonChina = PrefsUtil.getString(context,
					"managered_line_china", "");
			if (!TextUtils.isEmpty(jsonChina)) {
				List<VpnLine> serverListChina = JsonUtils.jsonToList(jsonChina,
						VpnLine[].class);
				if (serverListChina != null && serverListChina.size() > 0) {
					chinaLines.addAll(serverListChina);
				}
			}
		}
		loadGroups(context);
		otherLinesAvailable = otherLines.size() > 0;
		boolean has;
		if (chinaLines.size() <= 0 && otherLines.size() <= 0) {
			linesReady = false;
			has = false;
		} else {
			linesReady = true;
			has = true;
		}
		return has;
	}

}
