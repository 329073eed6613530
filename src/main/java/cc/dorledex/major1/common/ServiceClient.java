/*
 * Every request goes through post, which returns a RepMsg holding the HTTP code and body. parse
 * turns a 200 body into the wanted type and any other code into null, so callers test for null
 * before reading the status. Most endpoint methods send accountParams, then persist what a
 * status-1 reply carries through PrefsUtil, ConnectParamUtil or the handler they were given. The
 * only shared state is clientCfgRequesting. Together with the saved time of the last success, it
 * keeps requestClientCfgInfo from starting overlapping or too frequent calls.
 */
package cc.dorledex.major1.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cc.dorledex.major1.R;
import cc.dorledex.major1.common.util.AccountUtil;
import cc.dorledex.major1.common.util.AppConstants;
import cc.dorledex.major1.common.util.AppLogger;
import cc.dorledex.major1.common.util.ConnectParamUtil;
import cc.dorledex.major1.common.util.DensityUtil;
import cc.dorledex.major1.common.util.JsonUtils;
import cc.dorledex.major1.common.util.PrefsUtil;
import cc.dorledex.major1.common.util.ServicePath;
import cc.dorledex.major1.common.util.ServicePath.UrlTypeEnum;
import cc.dorledex.major1.common.util.TaskExecutor;
import cc.dorledex.major1.common.util.TimeUtil;
import cc.dorledex.major1.entity.Fields;
import cc.dorledex.major1.entity.RepMsg;
import cc.dorledex.major1.entity.ServiceData;

import com.evtatix.inesdk.sdkEntity.ConnectParam;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * HTTP client of the backend: each request is a POST of its params as a JSON body (nested
 * objects serialized with gson) to ServicePath.buildFullUrl(context, type), and the reply
 * {status, msg, fields} is parsed into ServiceData. The request methods block, so callers run
 * them on a worker; the methods the UI thread calls (requestServiceData, refreshUserStatus,
 * requestClientCfgInfo, downloadUrls, fetchConfig, syncUserData) run on TaskExecutor themselves.
 */
public class ServiceClient {

    private static final String TAG = ServiceClient.class.getSimpleName();

    /**
     * In ms, used both as the connect timeout and as the read timeout.
     */
    private static final int TIMEOUT = 15000;

    // 客户端配置最多每小时请求一次
    private static final long CLIENT_CFG_INTERVAL = 60 * 60 * 1000L;

    /**
     * Volatile so that a worker's reset is seen by the next caller's check on another thread.
     */
    private static volatile boolean clientCfgRequesting = false;

    /**
     * The raw HTTP result: state is the HTTP code and text the body, or state 4097 and text the
     * error when nothing came back.
     */
    public RepMsg requestRaw(Context context, UrlTypeEnum type, Map<String, Object> params) {
        // The params become JSON through JsonUtils.mapToJsonComplexKeys. The text comes back
        // unparsed, including non-200 bodies.
        return post(context, type, JsonUtils.mapToJsonComplexKeys(params), "");
    }

    public ServiceData request(Context context, UrlTypeEnum type, String params, String label) {
        // label only goes into the debug log line. A non-200 state gives null.
        return parse(post(context, type, params, label), ServiceData.class);
    }

    public ServiceData request(Context context, UrlTypeEnum type, Map<String, Object> params, String label) {
        return request(context, type, JsonUtils.mapToJsonComplexKeys(params), label);
    }

    public ServiceData request(Context context, UrlTypeEnum type, Map<String, Object> params) {
        return request(context, type, params, "");
    }

    public ServiceData requestWithLabel(Context context, UrlTypeEnum type, Map<String, Object> params, String label) {
        return request(context, type, params, label);
    }

    /**
     * Adds nothing to the caller's params: any account fields come only from what the caller put
     * in.
     */
    public ServiceData requestAuthorized(Context context, UrlTypeEnum type, Map<String, Object> params) {
        return request(context, type, params, "");
    }

    /**
     * The reply parsed into cls, e.g. ServiceDataGoods; null when nothing usable came back.
     */
    public <T> T request(Context context, UrlTypeEnum type, Map<String, Object> params, Class<T> cls) {
        return parse(requestRaw(context, type, params), cls);
    }

    /**
     * PayOrder reply, whose fields may carry PayData.
     */
    public ServiceData requestPayOrder(Context context, UrlTypeEnum type, Map<String, Object> params) {
        RepMsg rep = requestRaw(context, type, params);
        // Differs from request only in the reader: a 200 body goes through
        // JsonUtils.fromJsonWithPayData, and any other state gives null.
        return rep.getState() == 200 ? JsonUtils.fromJsonWithPayData(rep.getText(), ServiceData.class) : null;
    }

    /**
     * Goods list reply, whose goods properties carry PropertyValue.
     */
    public ServiceData requestGoodsList(Context context, UrlTypeEnum type, Map<String, Object> params) {
        RepMsg rep = requestRaw(context, type, params);
        return rep.getState() == 200 ? JsonUtils.fromJsonWithPropertyValue(rep.getText(), ServiceData.class) : null;
    }

    /**
     * The id of the root category of this type ("MetroVIP"): state 1 with the id in categoryId; else
     * the server status and msg, 4097 when nothing came back, 4098 when the reply has no
     * category.
     */
    public RepMsg getRootCategory(Context context, String type) {
        // A capacity of 4 holds the three entries without a resize.
        Map<String, Object> params = new HashMap<String, Object>(4);
        params.put("type", type);
        params.put("time", TimeUtil.getTime());
        params.put("lang", PrefsUtil.getLanguage(context));
        ServiceData data = request(context, UrlTypeEnum.RootCategory, params);
        RepMsg msg = new RepMsg();
        // The order of checks sets the code: first no usable reply, then a server refusal, then a
        // reply without categories.
        if (data == null) {
            msg.setState(4097);
            msg.setText(context.getString(R.string.common_bad_net));
        } else if (data.getStatus() != 1) {
            msg.setState(data.getStatus());
            msg.setText(data.getMsg());
        } else if (data.getFields() == null || data.getFields().getCategorys() == null
                || data.getFields().getCategorys().isEmpty()) {
            msg.setState(4098);
            msg.setText(data.getMsg());
        } else {
            msg.setState(1);
            // Only the first category is used, and any further entries are ignored.
            msg.setCategoryId(data.getFields().getCategorys().get(0).getCategoryId());
        }
        return msg;
    }

    public RepMsg fetchRootCategory(Context context, String type) {
        return getRootCategory(context, type);
    }

    /**
     * Refreshes the user's VIP flag and end time on a worker. The handler, when set, gets what 1
     * on success, -5 when the token is no longer valid, another server status, or 4097 when
     * nothing came back; obj is the server msg.
     */
    public void refreshUserStatus(Context context, final Handler handler) {
        // The application context is captured so the worker does not hold the calling activity.
        final Context appContext = context.getApplicationContext();
        TaskExecutor.execute2(new Runnable() {
            @Override
            public void run() {
                ServiceData data = request(appContext, UrlTypeEnum.Refresh, accountParams(appContext));
                // 4097 stays whenever request returns null.
                int what = 4097;
                if (data != null) {
                    what = data.getStatus();
                    if (what == 1 && data.getFields() != null) {
                        // Login fields are saved only on status 1 with fields present. Other
                        // statuses change nothing saved here.
                        ConnectParamUtil.saveLoginFields(appContext, data.getFields(), "");
                    }
                }
                if (handler != null) {
                    // The message is sent after saving, so a handler that reads the saved state on
                    // status 1 sees the new values.
                    Message message = handler.obtainMessage();
                    message.what = what;
                    message.obj = data != null ? data.getMsg() : null;
                    handler.sendMessage(message);
                }
            }
        });
    }

    public void refreshUserInfo(Context context, Handler handler) {
        refreshUserStatus(context, handler);
    }

    /**
     * After a login: the account's VIP state from the server.
     */
    public void syncUserData(Context context) {
        refreshUserStatus(context, null);
    }

    /**
     * Fetches and saves the free connect parameters (synchronous); returns what
     * ConnectParamUtil.getDefaultParam then gives.
     */
    public ConnectParam fetchConnectParam(Context context) {
        // Blocks, so it is called from a worker. When the request gives null, the saved value is
        // kept, and getDefaultParam returns what was saved before.
        saveAuthority(context, UrlTypeEnum.FreeAuthority, AppConstants.freeVpnAuthorityInfo);
        return ConnectParamUtil.getDefaultParam(context);
    }

    /**
     * Fetches and saves the VIP connect parameters (synchronous), read by
     * ConnectParamUtil.getModeParam. A refusal (e.g. no VIP time) drops the saved ones.
     */
    public void refreshAccount(Context context) {
        saveAuthority(context, UrlTypeEnum.InVpnAuthority, AppConstants.vpnAuthorityInfo);
    }

    /**
     * Three outcomes: no usable reply leaves the saved entry untouched; status 1 with an authority
     * stores it as JSON; any other reply stores an empty string.
     */
    private void saveAuthority(Context context, UrlTypeEnum type, String key) {
        ServiceData data = request(context, type, accountParams(context));
        if (data == null) {
            return;
        }
        Fields fields = data.getFields();
        if (data.getStatus() == 1 && fields != null && fields.getAuthority() != null) {
            PrefsUtil.putString(context, key, JsonUtils.toJson2(fields.getAuthority()));
        } else {
            PrefsUtil.putString(context, key, "");
        }
    }

    /**
     * Update check on a worker: the handler gets what 1 with the ServiceData (status -1 forced,
     * 1 optional update; fields.url and fields.clientVersion), obj null when nothing came back.
     */
    public void requestServiceData(Activity activity, final Handler handler) {
        final Context appContext = activity.getApplicationContext();
        TaskExecutor.execute2(new Runnable() {
            @Override
            public void run() {
                ServiceData data = request(appContext, UrlTypeEnum.CheckUpdate, accountParams(appContext));
                // what is always 1. The receiver tells a failed request by a null obj and reads
                // the status from the ServiceData.
                Message message = handler.obtainMessage();
                message.what = 1;
                message.obj = data;
                handler.sendMessage(message);
            }
        });
    }

    /**
     * Client config on a worker, at most once an hour ("req_client_cfg_info_time" is the last
     * success): saves the client switches ("apps_flyer_switch", "lineSpeedCheckPeriod"). Every
     * caller passes a null handler: nothing is sent back.
     */
    public void requestClientCfgInfo(Context context, Handler handler) {
        final Context appContext = context.getApplicationContext();
        // A default of 0 makes the first call after install pass the interval check.
        long last = PrefsUtil.getLong(appContext, AppConstants.reqClientCfgInfoTime, 0L);
        // Example: a last success 59 minutes ago returns at once, while one 61 minutes ago lets
        // the request go out.
        if (clientCfgRequesting || System.currentTimeMillis() - last < CLIENT_CFG_INTERVAL) {
            return;
        }
        // Set before the worker starts, so a second call in between returns early. The worker
        // clears it whatever the reply.
        clientCfgRequesting = true;
        TaskExecutor.execute2(new Runnable() {
            @Override
            public void run() {
                ServiceData data = request(appContext, UrlTypeEnum.ClientConf, accountParams(appContext));
                if (data != null && data.getStatus() == 1 && data.getFields() != null) {
                    Fields fields = data.getFields();
                    PrefsUtil.putInt(appContext, AppConstants.appsFlyerSwitch, fields.getAppsFlyerSwitch());
                    // A period of 0 or less keeps the saved one. The switch is saved as received.
                    if (fields.getLineSpeedCheckPeriod() > 0) {
                        PrefsUtil.putInt(appContext, AppConstants.lineSpeedCheckPeriod, fields.getLineSpeedCheckPeriod());
                    }
                    // The time is stored only on success, so after a failed request the next call
                    // tries again.
                    PrefsUtil.putLong(appContext, AppConstants.reqClientCfgInfoTime, System.currentTimeMillis());
                }
                clientCfgRequesting = false;
            }
        });
    }

    public void fetchConfig(Context context) {
        requestClientCfgInfo(context, null);
    }

    /**
     * Probe URLs on a worker: saves the reply (ServiceData JSON with fields.task) as "speed_url",
     * the download URL fields.url as "speed_url_2", and a day later as the next download time.
     */
    public void downloadUrls(Context context, final UrlTypeEnum type) {
        final Context appContext = context.getApplicationContext();
        TaskExecutor.execute2(new Runnable() {
            @Override
            public void run() {
                RepMsg rep = requestRaw(appContext, type, accountParams(appContext));
                ServiceData data = parse(rep, ServiceData.class);
                if (data != null && data.getStatus() == 1 && data.getFields() != null) {
                    // The whole reply text is saved, not just fields, so readers parse it as
                    // ServiceData again.
                    PrefsUtil.putString(appContext, AppConstants.speedUrl, rep.getText());
                    if (!TextUtils.isEmpty(data.getFields().getUrl())) {
                        PrefsUtil.putString(appContext, AppConstants.speedUrl2, data.getFields().getUrl());
                    }
                    // The stored value is the next due time, now plus one day, not the time of
                    // this download.
                    PrefsUtil.putLong(appContext, AppConstants.speedUrlDownloadTime,
                            System.currentTimeMillis() + AppConstants.millisPerDay);
                }
            }
        });
    }

    /**
     * Module switches (synchronous): each number in the reply's fields is saved under its key
     * (e.g. "module_shop"), with the time of this success.
     */
    public void loadRemoteData(Context context) {
        RepMsg rep = requestRaw(context, UrlTypeEnum.ModuleControl, accountParams(context));
        ServiceData data = parse(rep, ServiceData.class);
        if (data == null || data.getStatus() != 1) {
            return;
        }
        // Parsed again as a tree because the module keys are not fixed fields. parse above has
        // already given a ServiceData with status 1.
        JsonElement fields = JsonParser.parseString(rep.getText()).getAsJsonObject().get("fields");
        if (fields == null || !fields.isJsonObject()) {
            return;
        }
        for (Map.Entry<String, JsonElement> entry : fields.getAsJsonObject().entrySet()) {
            // Only numeric values are saved, as int; strings, booleans, objects and JSON nulls are
            // skipped. Example: fields {module_shop: 1, name: "x"} stores only module_shop = 1.
            if (entry.getValue().isJsonPrimitive() && entry.getValue().getAsJsonPrimitive().isNumber()) {
                PrefsUtil.putInt(context, entry.getKey(), entry.getValue().getAsInt());
            }
        }
        PrefsUtil.putLong(context, AppConstants.moduleControlSuccessTime, System.currentTimeMillis());
    }

    /**
     * The params every client request carries: client, time, language and the account.
     */
    private Map<String, Object> accountParams(Context context) {
        // A new map on every call, with time read now, so each request carries its own timestamp
        // and the current token.
        Map<String, Object> params = new HashMap<String, Object>(16);
        params.put("os", AppConstants.platformAndroid);
        params.put("clientVersion", DensityUtil.getVersionName(context));
        params.put("edition", AppConstants.flavorMajor);
        params.put("time", TimeUtil.getTime());
        params.put("lang", PrefsUtil.getLanguage(context));
        params.put("userId", AccountUtil.getInstance().getUserId(context));
        params.put("token", AccountUtil.getInstance().getToken(context));
        return params;
    }

    private <T> T parse(RepMsg rep, Class<T> cls) {
        // Any state other than 200, including 4097 for a transport error, gives null.
        return rep.getState() == 200 ? JsonUtils.fromJson2(rep.getText(), cls) : null;
    }

    private RepMsg post(Context context, UrlTypeEnum type, String body, String label) {
        RepMsg rep = new RepMsg();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(ServicePath.buildFullUrl(context, type)).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            // A null body is sent as empty. The bytes are UTF-8 to match the declared charset.
            out.write((body == null ? "" : body).getBytes("UTF-8"));
            // Closing completes the body before getResponseCode sends the request and waits for
            // the reply.
            out.close();
            int code = conn.getResponseCode();
            // Codes from 400 up are read from the error stream, which can be null. In that case
            // the reply keeps its code and gets empty text.
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            rep.setState(code);
            rep.setText(in == null ? "" : readAll(in));
        } catch (IOException e) {
            // 4097 marks the absence of any HTTP reply, distinct from every HTTP code. The
            // exception text takes the place of the body.
            rep.setState(4097);
            rep.setText(e.toString());
        } finally {
            if (conn != null) {
                // Runs on every path, after the body has been fully read.
                conn.disconnect();
            }
        }
        // Logged for both success and failure, after the connection is closed.
        AppLogger.logDebug(TAG, label + " " + type + " -> " + rep.getState() + " " + rep.getText());
        return rep;
    }

    /**
     * Public so that RuleDownloader can reuse it. Reads to end of stream in 8192-byte chunks,
     * closes the stream and decodes the collected bytes as UTF-8. A read failure is passed on to
     * the caller.
     */
    public static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
