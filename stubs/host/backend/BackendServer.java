// Stand-in for the app's backend server (the ServicePath endpoints): run in-process on 127.0.0.1 by
// tests and the start launcher.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's backend server (the "v4/..." endpoints of ServicePath): a small HTTP
 * server on 127.0.0.1 at a free port, with its data in memory. It keeps accounts and tokens, VIP
 * time, VPN authority, lines and groups with their rule files, client config and the update
 * check, probe tasks and a download file; the shop part (catalog, orders, payment) is in
 * {@link Shop}. Every line host (127.0.0.1) also answers TCP on the probe port 61002.
 * <p>
 * Requests are POSTs whose body is a JSON object (as ServiceClient sends them); replies are
 * {"status":int,"msg":String,"fields":{...}}: 1 ok, -1 unknown account, -5 bad token, 0 any
 * other refusal. Tests and the start launcher point the app's setting server_dynamic_host at
 * {@link #start()}'s URL.
 */
public class BackendServer {

    public static final int PROBE_PORT = 61002;
    static final long DAY = 24 * 60 * 60 * 1000L;

    private static HttpServer probeServer;
    private static BackendServer probeOwner;

    private static final ThreadFactory DAEMON = r -> {
        Thread t = new Thread(r, "backend");
        t.setDaemon(true);
        return t;
    };

    final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final Map<String, Account> accountsByOpenId = new HashMap<>();
    private final Map<Long, Account> accountsById = new HashMap<>();
    private long nextUserId = 10001;
    private String latestVersion = "2.0.6.30";
    private String minVersion = "0";
    private HttpServer server;
    private String baseUrl;
    final Shop shop = new Shop(this);

    interface Endpoint {
        Reply handle(JsonObject p);
    }

    interface AccountEndpoint {
        Reply handle(Account a, JsonObject p);
    }

    /** One account; vip is vipEndTime > now. */
    static class Account {
        long userId;
        String openId;
        String password;
        int loginType;
        String token;
        String encryptKey;
        long vipEndTime;
        long vipOrderId;

        boolean isVip() {
            return vipEndTime > System.currentTimeMillis();
        }
    }

    /** A reply: status, msg and the fields object. */
    static class Reply {
        final int status;
        final String msg;
        final Map<String, Object> fields;

        Reply(int status, String msg, Map<String, Object> fields) {
            this.status = status;
            this.msg = msg;
            this.fields = fields;
        }
    }

    public BackendServer() {
        endpoints.put("v4/user/regist.do", this::register);
        endpoints.put("v4/user/login.do", this::login);
        endpoints.put("v4/user/refresh.do", authed(this::refresh));
        endpoints.put("v4/invpn/getFreeAuthority.do", this::freeAuthority);
        endpoints.put("v4/invpn/getAuthority.do", authed(this::vipAuthority));
        endpoints.put("v4/invpn/getLines.do", this::lines);
        endpoints.put("v4/client/conf.do", this::clientConf);
        endpoints.put("v4/client/moduleCheck.do", this::moduleCheck);
        endpoints.put("v4/client/versionCheck.do", this::versionCheck);
        endpoints.put("v4/probe/probe.do", this::probe);
        shop.register(endpoints);
    }

    /**
     * Starts on 127.0.0.1 at a free port (and the probe listener on 61002 once per process) and
     * returns the base URL, ending in "/".
     */
    public synchronized String start() throws IOException {
        if (server != null) {
            return baseUrl;
        }
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool(DAEMON));
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        startProbeListener(loopback, this);
        return baseUrl;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        synchronized (BackendServer.class) {
            if (probeOwner == this) {
                probeServer.stop(0);
                probeServer = null;
                probeOwner = null;
            }
        }
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * The update check answers -1 (forced) below minVersion, 1 (optional) below latestVersion and
     * 0 (none) otherwise.
     */
    public synchronized void setVersions(String latestVersion, String minVersion) {
        this.latestVersion = latestVersion;
        this.minVersion = minVersion;
    }

    /** The user id of the account with this open id, or -1. */
    public synchronized long getUserId(String openId) {
        Account a = accountsByOpenId.get(openId);
        return a == null ? -1 : a.userId;
    }

    /** The VIP end time (ms) of the account with this open id, or 0. */
    public synchronized long getVipEndTime(String openId) {
        Account a = accountsByOpenId.get(openId);
        return a == null ? 0 : a.vipEndTime;
    }

    /** Sets the VIP end time (ms) of the account with this open id. */
    public synchronized void setVipEndTime(String openId, long vipEndTime) {
        Account a = accountsByOpenId.get(openId);
        if (a != null) {
            a.vipEndTime = vipEndTime;
        }
    }

    /** Replaces the account's token, so the one the app holds gets -5. */
    public synchronized void expireToken(String openId) {
        Account a = accountsByOpenId.get(openId);
        if (a != null) {
            a.token = newToken();
        }
    }

    /** Sets the stock of a SKU (GoodsDetail and PlaceOrder read it). */
    public synchronized void setInventory(long skuId, int inventory) {
        shop.setInventory(skuId, inventory);
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        try {
            if (path.startsWith("rule/")) {
                String rule = ruleFile(path.substring(5));
                send(ex, rule == null ? 404 : 200, "text/plain; charset=utf-8",
                        rule == null ? new byte[0] : rule.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("download/")) {
                send(ex, 200, "application/octet-stream", fileBytes(path.equals("download/app.apk") ? 64 * 1024 : 512 * 1024));
            } else if (path.startsWith("icon/")) {
                send(ex, 200, "image/png", icon(path));
            } else {
                Endpoint endpoint = endpoints.get(path);
                if (endpoint == null) {
                    send(ex, 404, "text/plain", new byte[0]);
                    return;
                }
                JsonObject params = readParams(ex);
                Reply reply;
                synchronized (this) {
                    reply = endpoint.handle(params);
                }
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("status", reply.status);
                body.put("msg", reply.msg);
                body.put("fields", reply.fields);
                send(ex, 200, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The request body, a JSON object (an empty one for any other body). */
    private static JsonObject readParams(HttpExchange ex) throws IOException {
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
        return body.startsWith("{") ? JsonParser.parseString(body).getAsJsonObject() : new JsonObject();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** A solid square PNG whose colour follows the name. */
    private static byte[] icon(String name) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = 0x404040 | (name.hashCode() & 0xbfbfbf);
        for (int x = 0; x < 48; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static byte[] fileBytes(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 31 + 7);
        }
        return data;
    }

    /** Each line host answers TCP on 61002; GET /probe is a download for the speed test. */
    private static synchronized void startProbeListener(InetAddress loopback, BackendServer owner) {
        if (probeServer != null) {
            return;
        }
        try {
            probeServer = HttpServer.create(new InetSocketAddress(loopback, PROBE_PORT), 0);
            probeServer.createContext("/", ex -> {
                boolean probe = ex.getRequestURI().getPath().startsWith("/probe");
                send(ex, 200, probe ? "application/octet-stream" : "text/plain",
                        probe ? fileBytes(256 * 1024) : "ok".getBytes(StandardCharsets.UTF_8));
            });
            probeServer.setExecutor(Executors.newCachedThreadPool(DAEMON));
            probeServer.start();
            probeOwner = owner;
        } catch (IOException e) {
            System.err.println("probe port " + PROBE_PORT + " not available: " + e);
        }
    }

    // ---------------------------------------------------------------- helpers

    static String str(JsonObject p, String key) {
        JsonElement e = p.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static long num(JsonObject p, String key) {
        try {
            return Long.parseLong(str(p, key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    static Reply ok(Map<String, Object> fields) {
        return new Reply(1, "", fields);
    }

    static Reply fail(int status, String msg) {
        return new Reply(status, msg, map());
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** An endpoint for the account of userId whose token matches; others are refused. */
    Endpoint authed(AccountEndpoint endpoint) {
        return p -> {
            Account a = accountsById.get(num(p, "userId"));
            if (a == null) {
                return fail(-1, "账号不存在");
            }
            if (!a.token.equals(str(p, "token"))) {
                return fail(-5, "登录已失效，请重新登录");
            }
            return endpoint.handle(a, p);
        };
    }

    private Map<String, Object> userFields(Account a) {
        return map("userId", a.userId, "token", a.token, "vip", a.isVip(), "vipEndTime", a.vipEndTime,
                "loginType", a.loginType, "email", a.loginType == 1 ? a.openId : "");
    }

    // ---------------------------------------------------------------- accounts

    private Reply register(JsonObject p) {
        String openId = str(p, "openId");
        if (openId.isEmpty()) {
            return fail(0, "账号不能为空");
        }
        if (accountsByOpenId.containsKey(openId)) {
            return fail(0, "账号已存在");
        }
        Account a = new Account();
        a.userId = nextUserId++;
        a.openId = openId;
        a.password = str(p, "password");
        a.loginType = (int) num(p, "loginType");
        a.token = newToken();
        a.encryptKey = newToken().substring(0, 16);
        accountsByOpenId.put(openId, a);
        accountsById.put(a.userId, a);
        return ok(map("userId", a.userId));
    }

    /**
     * Device accounts (loginType 4) log in by their open id; other accounts also need their
     * password, or else their current token, in "token" (the app's login request has no password
     * field). Each login issues a new token, so the previous one gets -5 from then on.
     */
    private Reply login(JsonObject p) {
        Account a = accountsByOpenId.get(str(p, "openId"));
        if (a == null) {
            return fail(-1, "账号未注册");
        }
        String credential = str(p, "token");
        if (a.loginType != 4 && (credential.isEmpty() || !(credential.equals(a.token) || credential.equals(a.password)))) {
            return fail(0, "密码错误");
        }
        a.token = newToken();
        return ok(userFields(a));
    }

    private Reply refresh(Account a, JsonObject p) {
        return ok(userFields(a));
    }

    /** Extends the VIP time by days from now or from the current end, whichever is later. */
    void addVipDays(Account a, int days, long orderId) {
        a.vipEndTime = Math.max(System.currentTimeMillis(), a.vipEndTime) + days * DAY;
        a.vipOrderId = orderId;
    }

    // ---------------------------------------------------------------- VPN authority and lines

    /**
     * authKey is Base64 of {"encryptKey","encryptType","userId","orderId"}, which the SDK reads
     * back with Utils.getEncryptordec(authKey, false).
     */
    private Map<String, Object> authority(String encryptKey, long userId, long orderId, String token, long expireTime) {
        String json = gson.toJson(map("encryptKey", encryptKey, "encryptType", "aes-256-cfb",
                "userId", String.valueOf(userId), "orderId", String.valueOf(orderId)));
        String authKey = Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
        return map("authority", map("authKey", authKey, "token", token, "cpOrderNo", String.valueOf(orderId)),
                "expireTime", expireTime);
    }

    /** Free lines: anyone, for a day; a logged-in user's own key and token. */
    private Reply freeAuthority(JsonObject p) {
        Account a = accountsById.get(num(p, "userId"));
        long expire = System.currentTimeMillis() + DAY;
        if (a != null && a.token.equals(str(p, "token"))) {
            return ok(authority(a.encryptKey, a.userId, 0, a.token, expire));
        }
        return ok(authority("free-line-key", 0, 0, "free-" + newToken(), expire));
    }

    /** VIP lines: a user with a valid token and VIP time, until that time ends. */
    private Reply vipAuthority(Account a, JsonObject p) {
        if (!a.isVip()) {
            return fail(0, "VIP已过期");
        }
        return ok(authority(a.encryptKey, a.userId, a.vipOrderId, a.token, a.vipEndTime));
    }

    private Map<String, Object> line(int port, int groupId, int mode, String zh, String en) {
        List<Object> names = new ArrayList<>();
        names.add(map("language", "zh", "name", zh));
        names.add(map("language", "en", "name", en));
        return map("host", "127.0.0.1", "port", port, "os", "android", "abroad", 1, "groupId", groupId,
                "mode", mode, "delay", 0, "auto", 1, "provider", "",
                "ruleUrl", baseUrl + "rule/smart.conf", "defaultRuleUrl", baseUrl + "rule/default.conf",
                "lineName", names);
    }

    private Reply lines(JsonObject p) {
        List<Object> lines = new ArrayList<>();
        lines.add(line(8388, 1, 0, "本地免费线路1", "Local Free 1"));
        lines.add(line(8389, 1, 0, "本地免费线路2", "Local Free 2"));
        lines.add(line(8390, 2, 1, "本地VIP线路", "Local VIP"));
        List<Object> groups = new ArrayList<>();
        groups.add(map("groupId", 1, "groupName", "Free", "groupDesc", "免费线路", "iconUrl", baseUrl + "icon/group1.png"));
        groups.add(map("groupId", 2, "groupName", "VIP", "groupDesc", "VIP线路", "iconUrl", baseUrl + "icon/group2.png"));
        return ok(map("lines", lines, "groups", groups));
    }

    /** The rule files: [General] with the DNS entries, then [Rule] (see iniResolve.IniParser). */
    private static String ruleFile(String name) {
        if (name.equals("smart.conf")) {
            return "[General]\ndns = 8.8.4.4\ndefault = 8.8.4.4,normaldns,tcp\n[Rule]\n"
                    + "DOMAIN-SUFFIX,google.com,PROXY\nDOMAIN-SUFFIX,youtube.com,PROXY\nGEOIP,CN,DIRECT\nFINAL,PROXY\n";
        }
        if (name.equals("default.conf")) {
            return "[General]\ndns = 8.8.8.8\ndefault = 8.8.8.8,normaldns,tcp\n[Rule]\nFINAL,PROXY\n";
        }
        return null;
    }

    // ---------------------------------------------------------------- client

    private Reply clientConf(JsonObject p) {
        return ok(map("appsFlyerSwitch", 0, "lineSpeedCheckPeriod", 3600));
    }

    /** Module switches by their keys. */
    private Reply moduleCheck(JsonObject p) {
        return ok(map("module_shop", 1, "module_app_vip_goods_google", 1, "module_app_vpn_praise", 1));
    }

    private Reply versionCheck(JsonObject p) {
        String version = str(p, "clientVersion");
        Map<String, Object> update = map("url", baseUrl + "download/app.apk", "clientVersion", latestVersion);
        if (compareVersions(version, minVersion) < 0) {
            return new Reply(-1, "当前版本已停止使用，请更新到 " + latestVersion, update);
        }
        if (compareVersions(version, latestVersion) < 0) {
            return new Reply(1, "发现新版本 " + latestVersion, update);
        }
        return new Reply(0, "已是最新版本", map());
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long u = i < x.length ? parseOr0(x[i]) : 0;
            long v = i < y.length ? parseOr0(y[i]) : 0;
            if (u != v) {
                return u < v ? -1 : 1;
            }
        }
        return 0;
    }

    private static long parseOr0(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Probe tasks for the network test SDK (com.net.test.entity.Task) and the URL of a download
     * for the speed test.
     */
    private Reply probe(JsonObject p) {
        List<Object> countries = new ArrayList<>();
        countries.add("US");
        List<Object> tasks = new ArrayList<>();
        tasks.add(map("taskId", 1, "taskType", "ping", "domain", "127.0.0.1", "timeout", 3000, "ISOCountryCode", countries));
        tasks.add(map("taskId", 2, "taskType", "nslookup", "domain", "localhost", "timeout", 3000, "ISOCountryCode", new ArrayList<>()));
        tasks.add(map("taskId", 3, "taskType", "download", "url", baseUrl + "download/speed.bin", "timeout", 5000,
                "ISOCountryCode", new ArrayList<>()));
        return ok(map("task", tasks, "url", baseUrl + "download/speed.bin"));
    }
}
