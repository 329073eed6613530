/*
 * Keeps one process-wide AccountUtil, created lazily by getInstance, whose getters and setters
 * read and write the saved account values. For this reason most methods take a Context. update
 * needs the application instance and does nothing before it exists. Everything except
 * vipCategoryId is persisted and survives restarts, while the category id starts at -1 in every
 * process.
 */
package cc.dorledex.major1.common.util;

import android.content.Context;
import android.text.TextUtils;

import cc.dorledex.major1.InVpnApplication;

/**
 * The account state, read from the saved values (PrefsUtil) under the AppConstants keys:
 * login state, user id, token, open id, login type, VIP flag and end time, and the server URL.
 * ConnectParamUtil.saveUserInfo writes what a login returns; clearLoginData drops it. Only the
 * VIP category id lives in memory.
 */
public class AccountUtil {

    private static AccountUtil instance;

    // -1 until known, so PropertyUtils.loadRootCategory fetches the root first.
    private volatile long vipCategoryId = -1;

    private AccountUtil() {
    }

    public static AccountUtil getInstance() {
        if (instance == null) {
            synchronized (AccountUtil.class) {
                if (instance == null) {
                    instance = new AccountUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Run at start: a VIP flag whose saved end time has passed is dropped.
     */
    public void update() {
        Context context = InVpnApplication.getInstance();
        if (context == null) {
            return;
        }
        long endTime = getExpireTime(context);
        // Example: a flag with an end time an hour ago is cleared. An end time of 0, meaning
        // unknown, keeps the flag as it is.
        if (isVip(context) && endTime > 0 && endTime < System.currentTimeMillis()) {
            PrefsUtil.saveBoolean(context, AppConstants.userIsVip, false);
        }
    }

    public boolean isLoggedIn(Context context) {
        // Only the value 1 counts as logged in. The default 0 and any other value do not.
        return PrefsUtil.getInt(context, AppConstants.keyUserLoginState, 0) == 1;
    }

    public void setLoginState(Context context, int state) {
        PrefsUtil.putInt(context, AppConstants.keyUserLoginState, state);
    }

    /**
     * 0 when no user is logged in.
     */
    public Long getUserId(Context context) {
        return PrefsUtil.getLong(context, AppConstants.loginUserId, 0L);
    }

    public String getToken(Context context) {
        return PrefsUtil.getString(context, AppConstants.loginToken, "");
    }

    public void setOpenId(Context context, String openId) {
        PrefsUtil.putString(context, AppConstants.loginOpenId, openId);
    }

    public boolean isVip(Context context) {
        return PrefsUtil.getBoolean(context, AppConstants.userIsVip, false);
    }

    /**
     * End of the VIP time, ms; 0 when unknown.
     */
    public long getExpireTime(Context context) {
        return PrefsUtil.getLong(context, AppConstants.userVipEndTime, 0L);
    }

    /**
     * The type the account logged in with (1 = mail); 0 when unknown.
     */
    public int getLoginType(Context context) {
        return PrefsUtil.getInt(context, AppConstants.loginType, 0);
    }

    public long getVipCategoryId() {
        return vipCategoryId;
    }

    public void setVipCategoryId(long vipCategoryId) {
        this.vipCategoryId = vipCategoryId;
    }

    /**
     * The backend base URL: the "server_dynamic_host" setting when set, else the built-in host.
     */
    public String getServerUrl(Context context) {
        String host = PrefsUtil.getString(context, AppConstants.serverDynamicHost, "");
        // An empty or missing setting falls back to ServicePath.WS_BASE_URL, so clearing the
        // setting restores the built-in host.
        return TextUtils.isEmpty(host) ? ServicePath.WS_BASE_URL : host;
    }
}
