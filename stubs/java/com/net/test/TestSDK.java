// Stand-in for the network-test SDK (com.net.test), which can't be had here: its entry points.
package com.net.test;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.net.test.entity.NsLookUpResult;
import com.net.test.entity.PingResult;
import com.net.test.entity.SpeedTestResult;
import com.net.test.entity.Task;
import com.net.test.entity.TaskExecResult;
import com.net.test.entity.TraceResult;
import com.net.test.entity.VideoTestResult;
import com.net.test.entity.WebPageTestResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Network measurements against the hosts and URLs it is given: ping (ICMP echo), TCP connect time,
 * timed HTTP downloads and page loads, DNS look-ups and a route trace (ping with a rising TTL).
 * Times are in ms, -1 when the host did not answer.
 */
public class TestSDK {

    private static final String TAG = "TestSDK";
    private static final int PING_TIMEOUT_MS = 3000;
    private static final int MAX_HOPS = 30;
    private static final Pattern HOP = Pattern.compile("[Ff]rom ([0-9a-fA-F.:]+)");

    /**
     * Time in ms for an ICMP echo to host to come back, or -1.
     */
    public static long ICMPPing(String host) {
        try {
            InetAddress address = InetAddress.getByName(host);
            long start = System.nanoTime();
            if (address.isReachable(PING_TIMEOUT_MS)) {
                return NTHttpClient.ms(System.nanoTime() - start);
            }
        } catch (IOException e) {
            Log.w(TAG, "ping " + host + ": " + e);
        }
        return -1;
    }

    /**
     * Time in ms to open a TCP connection to the host and port of url (e.g. "http://h:61002"), or
     * -1.
     */
    public static long tcpPing(String url, int timeoutMs) {
        try {
            URI uri = URI.create(url);
            int port = uri.getPort() != -1 ? uri.getPort() : ("https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80);
            InetAddress address = InetAddress.getByName(uri.getHost());
            long start = System.nanoTime();
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(address, port), timeoutMs);
            }
            return NTHttpClient.ms(System.nanoTime() - start);
        } catch (IOException | IllegalArgumentException e) {
            Log.w(TAG, "tcp ping " + url + ": " + e);
            return -1;
        }
    }

    /**
     * Downloads url for at most timeoutMs and times it; null when the download failed.
     */
    public static SpeedTestResult downloadTestSpeed(String url, int timeoutMs) {
        return download("download", url, timeoutMs);
    }

    private static SpeedTestResult download(String taskType, String url, int timeoutMs) {
        try {
            NTHttpClient.Timing t = NTHttpClient.get(url, timeoutMs);
            return new SpeedTestResult(taskType, url, t.dnsDelay, t.connectDelay, t.sendRequestDelay,
                    t.firstPackageDelay, t.receiveResponseDelay, t.downloadSize, t.fileSize,
                    t.downloadSpeed, t.speedHigh, t.speedLow);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "download " + url + ": " + e);
            return null;
        }
    }

    /**
     * Runs the tasks one after another on a thread of their own, each only if it is meant for the
     * device's country, and reports each result, then all outcomes, to callback.
     */
    public static void task(final Context context, final Task[] tasks, final TaskExecCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String country = deviceCountry(context);
                String localIp = localIp();
                String dns = dnsServers(context);
                Map<String, Object> info = new HashMap<>();
                info.put("model", Build.MODEL);
                info.put("os_version", Build.VERSION.RELEASE);
                info.put("country", country);
                info.put("local_ip", localIp);
                info.put("dns", dns);
                callback.deviceInfoBack(1, "ok", info);
                List<TaskExecResult> results = new ArrayList<>();
                for (Task task : tasks) {
                    if (task == null || !runsIn(task, country)) {
                        continue;
                    }
                    boolean success = runTask(task, localIp, dns, callback);
                    results.add(new TaskExecResult(task.getTaskId(), task.getTaskType(), success));
                }
                callback.testEndingBack(results);
            }
        }, "net-test-tasks").start();
    }

    private static boolean runsIn(Task task, String country) {
        List<String> countries = task.getISOCountryCode();
        if (countries == null || countries.isEmpty()) {
            return true;
        }
        for (String code : countries) {
            if (code != null && code.equalsIgnoreCase(country)) {
                return true;
            }
        }
        return false;
    }

    private static boolean runTask(Task task, String localIp, String dns, TaskExecCallback callback) {
        String type = task.getTaskType() != null ? task.getTaskType().toLowerCase(Locale.US) : "";
        int id = task.getTaskId();
        switch (type) {
            case "ping": {
                long consum = ICMPPing(task.getDomain());
                callback.pingBack(id, new PingResult(task.getTaskType(), task.getDomain(), consum));
                return consum != -1;
            }
            case "nslookup": {
                String ip = "";
                long consum = -1;
                try {
                    long start = System.nanoTime();
                    InetAddress[] addresses = InetAddress.getAllByName(task.getDomain());
                    consum = NTHttpClient.ms(System.nanoTime() - start);
                    StringBuilder sb = new StringBuilder();
                    for (InetAddress address : addresses) {
                        sb.append(sb.length() > 0 ? "," : "").append(address.getHostAddress());
                    }
                    ip = sb.toString();
                } catch (IOException e) {
                    Log.w(TAG, "nslookup " + task.getDomain() + ": " + e);
                }
                callback.nsLookUpBack(id, new NsLookUpResult(task.getTaskType(), task.getDomain(), localIp, dns, ip, consum));
                return consum != -1;
            }
            case "trace": {
                String route = traceRoute(task.getDomain());
                callback.traceBack(id, new TraceResult(task.getTaskType(), task.getDomain(), route));
                return !route.isEmpty();
            }
            case "download": {
                SpeedTestResult result = download(task.getTaskType(), task.getUrl(), task.getTimeout());
                if (result != null) {
                    callback.downloadBack(id, result);
                }
                return result != null;
            }
            case "web": {
                try {
                    NTHttpClient.Timing t = NTHttpClient.get(task.getUrl(), task.getTimeout());
                    long firstScreen = t.dnsDelay + t.connectDelay + t.sendRequestDelay + t.firstPackageDelay;
                    callback.webTestBack(id, new WebPageTestResult(task.getTaskType(), task.getUrl(), t.dnsDelay,
                            t.connectDelay, t.sendRequestDelay, t.firstPackageDelay, t.receiveResponseDelay,
                            firstScreen, t.totalDelay));
                    return true;
                } catch (IOException | RuntimeException e) {
                    Log.w(TAG, "web test " + task.getUrl() + ": " + e);
                    return false;
                }
            }
            case "video": {
                try {
                    NTHttpClient.Timing t = NTHttpClient.get(task.getUrl(), task.getTimeout());
                    callback.videoTestBack(id, new VideoTestResult(task.getTaskType(), task.getUrl(), t.dnsDelay,
                            t.connectDelay, t.sendRequestDelay, t.firstPackageDelay, t.receiveResponseDelay,
                            t.fileSize, t.downloadSpeed, t.speedHigh, t.speedLow));
                    return true;
                } catch (IOException | RuntimeException e) {
                    Log.w(TAG, "video test " + task.getUrl() + ": " + e);
                    return false;
                }
            }
            default:
                Log.w(TAG, "unknown task type " + task.getTaskType());
                return false;
        }
    }

    /**
     * One line per hop, found by pinging with TTL 1, 2, ... until the host itself answers. Empty
     * when the host's ping program can't be run.
     */
    private static String traceRoute(String host) {
        StringBuilder route = new StringBuilder();
        for (int ttl = 1; ttl <= MAX_HOPS; ttl++) {
            String hop = "*";
            boolean reached = false;
            try {
                Process ping = new ProcessBuilder("ping", "-n", "-c", "1", "-W", "1", "-t", String.valueOf(ttl), host)
                        .redirectErrorStream(true).start();
                BufferedReader reader = new BufferedReader(new InputStreamReader(ping.getInputStream()));
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    Matcher m = HOP.matcher(line);
                    if (m.find() && "*".equals(hop)) {
                        hop = m.group(1).replaceAll(":$", "");
                        reached = line.contains("bytes from");
                    }
                }
                ping.waitFor();
            } catch (IOException e) {
                Log.w(TAG, "trace " + host + ": " + e);
                return "";
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            route.append(ttl).append(' ').append(hop).append('\n');
            if (reached) {
                break;
            }
        }
        return route.toString().trim();
    }

    private static String deviceCountry(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = tm != null ? tm.getNetworkCountryIso() : null;
        if ((country == null || country.isEmpty()) && tm != null) {
            country = tm.getSimCountryIso();
        }
        return country != null ? country.toUpperCase(Locale.US) : "";
    }

    private static String localIp() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "local ip: " + e);
        }
        return "";
    }

    private static String dnsServers(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties lp = cm != null ? cm.getLinkProperties(cm.getActiveNetwork()) : null;
        StringBuilder sb = new StringBuilder();
        if (lp != null) {
            for (InetAddress address : lp.getDnsServers()) {
                sb.append(sb.length() > 0 ? "," : "").append(address.getHostAddress());
            }
        }
        return sb.toString();
    }
}
