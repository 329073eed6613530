/*
 * Receives VPN SDK callbacks through one lazily created instance and forwards chosen events as
 * Messages to every registered Handler. A successful connect records the time and sends
 * MSG_VPN_STARTED, and a successful disconnect sends MSG_VPN_STOPPED. Listed start-error and
 * proxy-status codes are sent with the code in arg1 and the description in obj. Other codes and
 * callbacks are only logged or ignored. Handlers are stored by string key, so registering the same
 * key again replaces the earlier one.
 */
package cc.dorledex.major1.ui.main;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cc.dorledex.major1.common.util.AppLogger;

import com.evtatix.inesdk.Const;
import com.evtatix.inesdk.INECallback;

import java.util.HashMap;
import java.util.Map;

/**
 * 中间人
 */

public class VpnStatusDispatcher implements INECallback {

    /**
     * The Message.what values handlers receive; STOPPED is 0x103, between START_ERROR and
     * PROXY_STATUS.
     */
    public static final int MSG_VPN_STARTED = 0x101,
            MSG_VPN_START_ERROR = 0x102,
            MSG_PROXY_STATUS = 0x104,
            MSG_VPN_STOPPED = 0x103;
    public static final String NOTIFICATION_KEY = "notification";

    static final String VPN_MAIN_KEY = "vpn_main";

    static final int PROXY_CODE_3031 = 3031;
    static final int PROXY_CODE_3032 = 3032;
    static final int PROXY_CODE_3034 = 3034;
    static final int MSG_VPN_STATE_2 = 2;
    static final int MSG_VPN_STATE_4 = 4;
    static final int MSG_VPN_STATE_1 = 1;
    static final int MSG_VPN_STATE_3 = 3;

    private static final String TAG = VpnStatusDispatcher.class.getSimpleName();
    private static VpnStatusDispatcher instance = null;

    /**
     * Wall-clock millis of the last connect success; 0 until one happens.
     */
    private long lastConnectedTime;

    /**
     * Keyed registry; a null or empty key, or a null handler, is kept but skipped on dispatch.
     */
    private Map<String, Handler> handlers;

    public static VpnStatusDispatcher getInstance() {
        if (instance == null) {
            synchronized (VpnStatusDispatcher.class) {
                if (instance == null) {
                    instance = new VpnStatusDispatcher();
                }
            }
        }
        return instance;
    }

    private VpnStatusDispatcher() {
        handlers = new HashMap<>();
    }

    @Override
    public void bindServiceBack(boolean flag) {

    }

    @Override
    public void vpnStatusChanged(int state, String des1) {
        AppLogger.logError(TAG, state + "vpnStatusChanged  " + des1);
        // Two separate checks, so a state matching neither sends nothing.
        if (state == Const.vpnStatus.INE_CONNECT_SUCCESS) {
            lastConnectedTime = System.currentTimeMillis();
            sendEmptyToHandlers(MSG_VPN_STARTED);
        }
        if (state == Const.vpnStatus.INE_DISCONNECT_SUCCESS) {
            sendEmptyToHandlers(MSG_VPN_STOPPED);
        }
    }

    @Override
    public void vpnStartError(int status, String str) {
        AppLogger.logError(TAG, status + "vpnStartError  " + str);
        // Only these codes reach handlers, -1 among them; any other start error, e.g. 3008, is
        // only logged.
        if (status == -1 || status == 3004 || status == 3005
                || status == 3006 || status == 3007 || status == 3009
                || status == 3025 || status == 3012 || status == 3041 || status == 3044)
            dispatchMessage(MSG_VPN_START_ERROR, status, str);
    }

    @Override
    public void proxyServerStatusChanged(int status, String str) {
        AppLogger.logError(TAG, status + " proxyServerStatusChanged " + str);
        // Covers 3030 to 3036 plus 3042 and 3043; 3037 to 3041, for example, are only logged.
        if (status == 3030 || status == 3031 || status == 3032 || status == 3033 || status == 3034
                || status == 3035 || status == 3036 || status == 3042 || status == 3043) {
            dispatchMessage(MSG_PROXY_STATUS, status, str);
        }
    }

    @Override
    public void currentTotalTrafficData(long up, long down) {

    }

    @Override
    public void currentRate(String upRate, String downRate) {

    }

    private void dispatchMessage(int what, int arg1, String obj) {
        for (String key : handlers.keySet()) {
            if (TextUtils.isEmpty(key) || handlers.get(key) == null) {
                continue;
            }
            // Each handler gets its own Message from obtainMessage, because one Message cannot be
            // sent twice.
            Message message = handlers.get(key).obtainMessage();
            message.what = what;
            message.arg1 = arg1;
            message.obj = obj;
            handlers.get(key).sendMessage(message);
        }
    }

    private void sendEmptyToHandlers(int what) {
        for (String key : handlers.keySet()) {
            if (TextUtils.isEmpty(key) || handlers.get(key) == null) {
                continue;
            }
            // Only the what value is sent; arg1 and obj stay unset.
            handlers.get(key).sendEmptyMessage(what);
        }
    }

    public void registerHandler(String key, Handler handler) {
        handlers.put(key, handler);
    }

    /**
     * Removing an unknown key does nothing.
     */
    public void unregisterHandler(String key) {
        handlers.remove(key);
    }

    public long getLastConnectedTime() {
        return lastConnectedTime;
    }
}
