/*
 * Measures VPN lines one after another. For each line it times a download from the line's probe
 * port and from a configured speed URL, then connects the VPN through that line, times the speed
 * URL again and disconnects. VPN callbacks chain the steps: testNextLine starts a connect, a
 * connect status runs finishLineTest, and a disconnect status calls testNextLine again. Because of
 * this chain, currentIndex, currentLine, resultMap and results are shared state across calls. A
 * separate static path, runProbeTasks, runs server-defined probe tasks from stored JSON and sends
 * each result as an analytics event.
 */
package cc.dorledex.major1.ui.speedtest;

import android.content.Context;
import android.support.annotation.NonNull;

import cc.dorledex.major1.InVpnApplication;
import cc.dorledex.major1.common.ServiceClient;
import cc.dorledex.major1.common.util.AppConstants;
import cc.dorledex.major1.common.util.AnalyticsUtil;
import cc.dorledex.major1.common.util.AppLogger;
import cc.dorledex.major1.common.util.ConnectParamUtil;
import cc.dorledex.major1.common.util.JsonUtils;
import cc.dorledex.major1.common.util.PrefsUtil;
import cc.dorledex.major1.db.RuleFileCache;
import cc.dorledex.major1.entity.LineRuleFileState;
import cc.dorledex.major1.entity.ServiceData;
import cc.dorledex.major1.entity.VpnLine;
import cc.dorledex.major1.entity.VpnLineName;
import cc.dorledex.major1.iniResolve.IniParser;
import cc.dorledex.major1.iniResolve.IneRule;
import cc.dorledex.major1.iniResolve.Leaf;
import cc.dorledex.major1.ui.main.MainActivity;

import com.net.test.TaskExecCallback;
import com.net.test.TestSDK;
import com.net.test.entity.NsLookUpResult;
import com.net.test.entity.PingResult;
import com.net.test.entity.SpeedTestResult;
import com.net.test.entity.Task;
import com.net.test.entity.TaskExecResult;
import com.net.test.entity.TraceResult;
import com.net.test.entity.VideoTestResult;
import com.net.test.entity.WebPageTestResult;
import com.evtatix.inesdk.Const;
import com.evtatix.inesdk.INECallback;
import com.evtatix.inesdk.INEControler;
import com.evtatix.inesdk.sdkEntity.ConnectParam;
import com.evtatix.inesdk.sdkEntity.Line;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 自动网络测试
 */

public class SpeedTestManager implements INECallback {


    /**
     * onLineChanged gets the English name of the line about to be tested. onResults fires after
     * each line with the growing list, and onFinished fires once with the sorted list. onError
     * ends a run early.
     */
    interface SpeedTestListener {
        void onLineChanged(String name);

        void onError(String message);

        // 完成测试
        void onFinished(List<LineSpeedResult> results);

        // 结果
        void onResults(List<LineSpeedResult> results);
    }

    private String TAG = "AutoNetTest";

    private INEControler controller;
    private Context context;
    private SpeedTestListener listener;
    private List<VpnLine> lines;
    /**
     * Starts at -1 so that the first testNextLine moves to index 0. Neither start nor stop resets
     * it or results, so a second start on the same instance goes past the end and finishes at once
     * with the old results.
     */
    private int currentIndex = -1;
    /**
     * Keyed by host, so two lines with the same host share one entry and the later line overwrites
     * the earlier one.
     */
    private Map<String, LineSpeedResult> resultMap = new HashMap<>();
    private List<LineSpeedResult> results = new ArrayList<>();
    private VpnLine currentLine;

    // 是否手动结束测试
    private boolean manualStop = false;

    // 是否在进行测试
    private boolean running = false;

    /**
     * Set from the speed_url_2 preference when it is non-empty, and stays empty otherwise. It is
     * used both outside and inside the VPN.
     */
    private String speedUrl = "";


    public SpeedTestManager(Context context, List<VpnLine> lines, INEControler controller) {
        this.context = context;
        this.lines = lines;
        this.controller = controller;
        String url = PrefsUtil.getString(context, "speed_url_2", "");
        if (url != null && url.length() > 0) {
            speedUrl = url;
        }
    }

    /**
     * Stores the listener, clears manualStop and starts the chain on the calling thread, so the
     * first line's two downloads block this call. With no lines, only onError is sent and running
     * stays false.
     */
    public void start(SpeedTestListener listener) {
        this.listener = listener;
        manualStop = false;
        if (lines != null && lines.size() > 0) {
            running = true;
            testNextLine();
        } else {
            if (this.listener != null) {
                this.listener.onError("没有要测试的线路");
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * When no run is active, stop only reports onError with an empty message.
     */
    public void stop() {
        if (running) {
            manualStop = true;
        } else {
            if (listener != null) {
                listener.onError("");
            }
        }
    }

    /**
     * Blocking download test with 5000 passed as the SDK's limit. It may return null, and every
     * caller checks for that.
     */
    private SpeedTestResult testDownloadSpeed(String url) {
        return TestSDK.downloadTestSpeed(url, 5000);
    }

    private void testNextLine() {
        AppLogger.logError(TAG, "");
        AppLogger.logError(TAG, "next line:" + currentIndex);
        AppLogger.logError(TAG, "lines:" + lines);
        SpeedTestResult result;
        if (lines != null && lines.size() > 0) {
            // The index advances before the bounds check. With 3 lines, the calls after indexes 0,
            // 1 and 2 reach 3, which sorts and finishes.
            currentIndex++;
            if (currentIndex >= lines.size()) {
                // done
                Collections.sort(results);
                AppLogger.logError(TAG, "");
                running = false;
                if (listener != null) {
                    listener.onFinished(results);
                }
                return;
            }
            currentLine = lines.get(currentIndex);

            // A null entry ends the whole run just as the end of the list does; the lines after it
            // are not tested.
            if (currentLine == null) {
                running = false;
                Collections.sort(results);
                AppLogger.logError(TAG, "");
                if (listener != null) {
                    listener.onFinished(results);
                }
                return;
            }
            // A requested stop is honoured only here, between lines, and never in the middle of
            // one.
            if (manualStop) {
                running = false;
                Collections.sort(results);
                AppLogger.logError(TAG, "VPN探测手动结束");
                if (listener != null) {
                    listener.onFinished(results);
                }
                return;
            }
            AppLogger.logError(TAG, "nextLine == " + currentIndex);
            if (listener != null) {
                listener.onLineChanged(enName(currentLine));
            }

            // Probe speed is a direct download from the line's own host on port 61002, measured
            // before the VPN is up.
            String url = "http://" + currentLine.getHost() + ":61002/probe";
            result = testDownloadSpeed(url);
            // Both measurements taken before the VPN is up are reported with business=false.
            reportResult(0, false, result, currentLine);
            LineSpeedResult r = new LineSpeedResult(currentLine.getHost(), enName(currentLine));
            if (result != null) r.setProbeSpeed(result.getDownloadSpeed());
            r.setProbeUrl(url);
            resultMap.put(currentLine.getHost(), r);

            // Direct speed fetches the configured URL outside the VPN, to compare with the in-VPN
            // figure taken in finishLineTest.
            result = testDownloadSpeed(speedUrl);
            if (result != null) r.setDirectSpeed(result.getDownloadSpeed());
            if (result != null) r.setDirectUrl(result.getDownloadUrl());
            reportResult(0, false, result, currentLine);

            // 连接VPN
            connectVpn();
        }
    }

    /**
     * Ignores null results. Otherwise it sends one analytics event per measurement, carrying the
     * line's host, port, English name and the SDK's delay, size and speed figures.
     */
    private void reportResult(int smartMode, boolean business, SpeedTestResult result, VpnLine line) {
        if (result == null) return;
        AppLogger.logError(TAG, "" + result.toString());
        Map<String, Object> params = new HashMap<>();
        params.put("smart_mode", smartMode);
        params.put("", business);
        params.put("line_name", enName(line));
        params.put("line", line.getHost());
        params.put("port", line.getPort());
        params.put("dns_delay", result.getDnsDelay());
        params.put("connect_delay", result.getConnectDelay());
        params.put("send_request_delay", result.getSendRequestDelay());
        params.put("receive_response_delay", result.getReceiveResponseDelay());
        params.put("first_package_delay", result.getFirstPackageDelay());
        params.put("download_speed", result.getDownloadSpeed());
        params.put("download_size", result.getDownloadSize());
        params.put("download_url", result.getDownloadUrl());
        // 最高速度
        params.put("download_speed_hight", result.getDownloadSpeedHight());
        // 最低速度
        params.put("download_speed_low", result.getDownloadSpeedLow());
        AnalyticsUtil.trackEvent(context, "AutomaticDetectionNetwork", params);
    }

    /**
     * If the stored connection parameters are invalid, they are fetched once more. If they are
     * still invalid, the run stops with onError and no connection is attempted. Otherwise the
     * parameters are set to this single line, the smart-mode settings, a flow limit and DNS
     * settings from the rule file, and the controller connects with this object as the callback.
     */
    private void connectVpn() {
        ConnectParam param = ConnectParamUtil.getConnectParam(context);
        if (!ConnectParamUtil.isValid(param)) {
            new ServiceClient().fetchConnectParam(context);
            param = ConnectParamUtil.getConnectParam(context);
        }
        if (!ConnectParamUtil.isValid(param)) {
            running = false;
            // 获取连接参数失败
            if (listener != null) {
                listener.onError("");
            }
        } else {
            String ruleFile = loadRuleFile(context, currentLine, controller);

            List<VpnLine> vpnLines = new ArrayList<>();
            vpnLines.add(currentLine);

            List<Line> lines = PrefsUtil.toLines(context, vpnLines);

            if (PrefsUtil.isSmartEnabled(context)) {
                // The smart check period comes from preferences and defaults to
                // AppConstants.oneHourSeconds.
                int lineSpeedCheckPeriod = PrefsUtil.getInt(context, "lineSpeedCheckPeriod", AppConstants.oneHourSeconds);
                param.setSmart(true);
                param.setSmartTime(lineSpeedCheckPeriod);
            } else {
                param.setSmart(false);
            }
            param.setLines(lines);

            // testNextLine only gets this far with a non-empty list, so currentLine supplies the
            // IP and port; the else branch uses the first converted line.
            VpnLine vpnLine = null;
            if (this.lines != null && this.lines.size() > 0) {
                vpnLine = currentLine;
            }

            if (vpnLine != null) {
                if ("".equalsIgnoreCase(vpnLine.getProvider())) {
                }
                param.setIp(vpnLine.getHost());
                param.setPort(vpnLine.getPort());
            } else {
                param.setIp(lines.get(0).getHost());
                param.setPort(lines.get(0).getPort());
            }
            // 设置流量数据
            param.setFlowLimit(999999999);
            param.setFlowCurrent(0);

            // 解析规则文件获取默认DNS 以及解析方式
            String defaultDns = "8.8.8.8";
            String dnsType = "normaldns";
            boolean dnsOverTcp = true;
            IneRule rule = IniParser.parse(ruleFile);
            if (rule != null) {
                Leaf leaf = rule.getLeaf(IneRule.DEFAULT_KEY);
                if (leaf != null) {
                    defaultDns = leaf.getDns();
                    dnsType = leaf.getDnsType();
                    dnsOverTcp = leaf.isDnsOverTcp();
                }
            }
            AppLogger.logError(TAG, defaultDns + "  " + dnsType + "  " + dnsOverTcp);
            param.setDnsOverTcp(dnsOverTcp);
            param.setUdpOverTcp(dnsOverTcp);
            param.setDns(defaultDns);
            param.setDnsType(dnsType);

            // 启动VPN
            controller.connect(
                    context,
                    param,
                    1,
                    "",
                    0,
                    MainActivity.class.getName(),
                    "",
                    "飞鸟正在为你加速", "",
                    this);
        }
    }

    /**
     * Runs on connect. It measures the speed URL through the VPN, fills this line's entry, appends
     * it to results and starts the disconnect, and the disconnect callback then moves to the next
     * line. The entry is appended even when this measurement is null, leaving its VPN fields
     * unset.
     */
    private void finishLineTest() {
        SpeedTestResult result = testDownloadSpeed(speedUrl);
        LineSpeedResult r = resultMap.get(currentLine.getHost());
        if (r != null && result != null) {
            r.setVpnUrl(result.getDownloadUrl());
            r.setVpnSpeed(result.getDownloadSpeed());
        }
        results.add(r);
        // 停止VPN
        controller.disconnect(context);
        // 结果
        reportResult(0, true, result, currentLine);
        if (listener != null) {
            listener.onResults(results);
        }
    }

    @Override
    public void vpnStatusChanged(int status, String accessSession) {
        AppLogger.logError(TAG, status + "vpnStatusChanged  " + accessSession);
        // 3022: VPN 已连接，测速后断开
        if (status == Const.vpnStatus.INE_CONNECT_SUCCESS) {
            // finishLineTest blocks on a download inside this callback before it disconnects.
            finishLineTest();
        }

        // 3024: VPN 已断开，继续下一条线路
        if (status == Const.vpnStatus.INE_DISCONNECT_SUCCESS) {
            testNextLine();
        }
    }

    @Override
    public void vpnStartError(int code, String msg) {
        // 线路启动失败, 测试结束 (与获取连接参数失败相同)
        running = false;
        if (listener != null) {
            listener.onError(msg + "  " + code);
        }
    }

    @Override
    public void proxyServerStatusChanged(int status, String msg) {

    }

    @Override
    public void bindServiceBack(boolean bound) {

    }

    @Override
    public void currentRate(String uploadRate, String downloadRate) {

    }

    @Override
    public void currentTotalTrafficData(long uploadTraffic, long downloadTraffic) {

    }

    // 线路名取"en"那一项, 与其它读取处一致
    private static String enName(VpnLine line) {
        // Returns an empty string when no entry has the language en.
        for (VpnLineName name : line.getLineName()) {
            if ("en".equalsIgnoreCase(name.getLanguage())) {
                return name.getName();
            }
        }
        return "";
    }

    /**
     * Looks up the cached rule text by the line's rule URL in smart mode, or by its default rule
     * URL otherwise, and returns null when nothing is cached. It also sets rules on the
     * controller: in smart mode an app filter of FINAL,PROXY; otherwise an empty app filter and a
     * rule file of FINAL,PROXY.
     */
    public String loadRuleFile(Context context, VpnLine currentLine, INEControler controller) {
        String ruleFile = null;
        final RuleFileCache fileCache = new RuleFileCache(context, AppConstants.databasePathFormat);
        if (ConnectParamUtil.isSmartMode(context)) {
            LineRuleFileState history = fileCache.findByUrl(currentLine.getRuleUrl());
            if (history != null) {
                ruleFile = history.getRuleFile();
            }
            controller.setAppFilterRule("[Rule]\nFINAL,PROXY");
        } else {
            LineRuleFileState history = fileCache.findByUrl(currentLine.getDefaultRuleUrl());
            if (history != null) {
                ruleFile = history.getRuleFile();
            }
            controller.setAppFilterRule("");
            controller.setRuleFile("[Rule]\nFINAL,PROXY");
        }
        return ruleFile;
    }


    /**
     * Logs any exception from runProbeTasks and does not rethrow it.
     */
    public static void startProbe(Context context) {
        try {
            runProbeTasks(context);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError("testTask", e.toString());
        }
    }


    /**
     * 运行探测任务
     * @param context
     */
    public static void runProbeTasks(Context context) {
        AppLogger.logError("probTest-->", "====0======1=======");

        // The speed_url preference holds ServiceData JSON whose fields carry the task list, while
        // speed_url_2 holds a plain download URL.
        String speedUrl = PrefsUtil.getString(context, "speed_url", "");

        AppLogger.logError("probTest-->", "====0=======2======");
        if (speedUrl != null && speedUrl.length() > 0) {
            AppLogger.logError("probTest-->", "====0======3=======");
            final ServiceData serviceData = JsonUtils.fromJson2(speedUrl, ServiceData.class);

            AppLogger.logError("probTest-->", "====0=======4======");
            if (serviceData != null && serviceData.getFields() != null) {
                AppLogger.logError("probTest-->", "====0=====5========");
                List<com.net.test.entity.Task> probTasks = serviceData.getFields().getTask();

                // 为第一个任务添加空的 ISOCountryCode
                if (probTasks != null && probTasks.size() > 0) {
                    // Only the first task's ISOCountryCode list gets an empty entry, so
                    // getISOCountryCode must return a list that can be changed.
                    com.net.test.entity.Task task0 = probTasks.get(0);
                    task0.getISOCountryCode().add("");

                    Task[] tasks = new Task[probTasks.size()];
                    AppLogger.logError("probTest-->", "====0======6=======");

                    // Every result callback builds the shared base parameters, adds its own fields
                    // and sends a NetworkProbeTask event. testEndingBack and deviceInfoBack do
                    // nothing.
                    TestSDK.task(context, probTasks.toArray(tasks), new TaskExecCallback() {
                        @Override
                        public void traceBack(int taskId, TraceResult traceResult) {
                            Map<String, Object> params = buildReportParams(taskId, traceResult.getTaskType(), context);

                            params.put("domain", traceResult.getDomain());
                            params.put("trace_route", traceResult.getTraceRoute());
                            AppLogger.logError("probTest-->", "taskId=" + taskId + "  " + params.toString());

                            AnalyticsUtil.trackEvent(context, "NetworkProbeTask", params);
                        }

                        @Override
                        public void nsLookUpBack(int taskId, NsLookUpResult nsLookUpResult) {
                            Map<String, Object> params = buildReportParams(taskId, nsLookUpResult.getTaskType(), context);

                            params.put("domain", nsLookUpResult.getDomain());
                            params.put("local_ip", nsLookUpResult.getLocalIp());
                            params.put("dns", nsLookUpResult.getDns());
                            params.put("", nsLookUpResult.getIp());
                            params.put("consum", nsLookUpResult.getConsum());

                            AppLogger.logError("probTest-->", "taskId=" + taskId + "  " + params.toString());

                            AnalyticsUtil.trackEvent(context, "NetworkProbeTask", params);
                        }

                        @Override
                        public void pingBack(int taskId, PingResult pingResult) {
                            Map<String, Object> params = buildReportParams(taskId, pingResult.getTaskType(), context);

                            params.put("domain", pingResult.getDomain());
                            params.put("consum", pingResult.getConsum());
                            AppLogger.logError("probTest-->", "taskId=" + taskId + "  " + params.toString());

                            AnalyticsUtil.trackEvent(context, "NetworkProbeTask", params);
                        }

                        @Override
                        public void downloadBack(int taskId, SpeedTestResult speedTestResult) {
                            Map<String, Object> params = buildReportParams(taskId, speedTestResult.getTaskType(), context);

                            params.put("dns_delay", speedTestResult.getDnsDelay());
                            params.put("connect_delay", speedTestResult.getConnectDelay());
                            params.put("send_request_delay", speedTestResult.getSendRequestDelay());
                            params.put("receive_response_delay", speedTestResult.getReceiveResponseDelay());
                            params.put("first_package_delay", speedTestResult.getFirstPackageDelay());
                            params.put("download_speed", speedTestResult.getDownloadSpeed());
                            params.put("download_size", speedTestResult.getDownloadSize());
                            params.put("download_url", speedTestResult.getDownloadUrl());
                            params.put("download_speed_hight", speedTestResult.getDownloadSpeedHight());
                            params.put("download_speed_low", speedTestResult.getDownloadSpeedLow());

                            AppLogger.logError("probTest-->", "taskId=" + taskId + "  " + params.toString());
                            AnalyticsUtil.trackEvent(context, "NetworkProbeTask", params);
                        }

                        @Override
                        public void webTestBack(int taskId, WebPageTestResult webPageTestResult) {
                            Map<String, Object> params = buildReportParams(taskId, webPageTestResult.getTaskType(), context);

                            params.put("dns_delay", webPageTestResult.getDnsDelay());
                            params.put("connect_delay", webPageTestResult.getConnectDelay());
                            params.put("first_package_delay", webPageTestResult.getFirstPackageDelay());
                            params.put("receive_response_delay", webPageTestResult.getReceiveResponseDelay());
                            params.put("send_request_delay", webPageTestResult.getSendRequestDelay());
                            params.put("url", webPageTestResult.getUrl());
                            // 页面打开时间
                            params.put("page_open_delay", webPageTestResult.getPageOpenDelay());
                            // 首屏加载时间
                            params.put("first_screen_delay", webPageTestResult.getFirstScreenDelay());

                            AppLogger.logError("probTest-->", "taskId=" + taskId + "  " + params.toString());
                            AnalyticsUtil.trackEvent(context, "NetworkProbeTask", params);
                        }

                        @Override
                        public void videoTestBack(int taskId, VideoTestResult videoTestResult) {
                            Map<String, Object> params = buildReportParams(taskId, videoTestResult.getTaskType(), context);

                            params.put("url", videoTestResult.getUrl());
                            params.put("dns_delay", videoTestResult.getDnsDelay());
                            params.put("connect_delay", videoTestResult.getConnectDelay());
                            // 视频大小
                            params.put("download_size", videoTestResult.getVideoSize());
                            params.put("first_package_delay", videoTestResult.getFirstPackageDelay());
                            params.put("receive_response_delay", videoTestResult.getReceiveResponseDelay());
                            params.put("send_request_delay", videoTestResult.getSendRequestDelay());
                            params.put("download_speed_hight", videoTestResult.getDownloadSpeedHight());
                            params.put("download_speed_low", videoTestResult.getDownloadSpeedLow());
                            params.put("download_speed", videoTestResult.getDownloadSpeed());
                            params.put("url", videoTestResult.getUrl());

                            AppLogger.logError("probTest-->", "taskId=" + taskId + "  " + params.toString());
                            AnalyticsUtil.trackEvent(context, "NetworkProbeTask", params);
                        }

                        @Override
                        public void testEndingBack(List<TaskExecResult> list) {
                        }

                        @Override
                        public void deviceInfoBack(int code, String msg, Map<String, Object> map) {
                        }
                    });
                } else {
                    AppLogger.logError("probTest-->", "测试任务列表为空");
                }
            }
        }
    }

    /**
     * 构建统计参数
     */
    @NonNull
    private static Map<String, Object> buildReportParams(int taskId, String taskType, Context context) {
        // Line details are added only when InVpnApplication.enabled is true and a current line is
        // stored. Here line_name is the whole name list, whereas reportResult sends only the
        // English name.
        boolean business = InVpnApplication.enabled;
        Map<String, Object> params = new HashMap<>(16);
        params.put("task_id", taskId);
        params.put("task_type", taskType);
        params.put("", business);
        if (business) {
            VpnLine currentLine = PrefsUtil.getCurrentLine(context);
            if (currentLine != null) {
                params.put("smart_mode", ConnectParamUtil.isSmartMode(context));
                params.put("line_name", currentLine.getLineName());
                params.put("line", currentLine.getHost());
                params.put("port", currentLine.getPort());
            }
        }
        return params;
    }

}
