/*
 * Reads and writes login, account and connect values in PrefsUtil's store using static methods
 * only, so every caller shares the same saved state. buildLoginParams builds the login request,
 * saveLoginFields stores the reply, and clearLoginData removes that data on logout along with both
 * connect parameters. Connect parameters are parsed from their saved JSON on every read, and
 * isValidParam decides whether one is usable for a connect. The pay resource and the update-prompt
 * time are separate saved values kept here.
 */
package cc.dorledex.major1.common.util;

import android.content.Context;
import android.text.TextUtils;

import cc.dorledex.major1.entity.Fields;

import com.evtatix.inesdk.sdkEntity.ConnectParam;

import java.util.HashMap;
import java.util.Map;

/**
 * Login and connect data kept in the saved values: the login request, the account fields a login
 * returns (read back by AccountUtil), the VIP and free connect parameters (ConnectParam as JSON
 * under "vpn_authority_info" and "free_vpn_authority_info") and the pay resource.
 */
public class ConnectParamUtil {

    // When the forced-update prompt was last shown, ms.
    private static final String KEY_UPDATE_PROMPT_TIME = "update_prompt_time";

    /**
     * The body of a UserLogin request, as JSON.
     */
    public static String buildLoginParams(Context context, String openId, String token, String loginType) {
        // The time and lang values are read at the moment of the call, from TimeUtil and the saved
        // language. For "auto", lang is the current locale's code.
        Map<String, Object> params = new HashMap<String, Object>(16);
        params.put("openId", openId);
        params.put("token", token);
        params.put("loginType", loginType);
        params.put("os", AppConstants.platformAndroid);
        params.put("clientVersion", DensityUtil.getVersionName(context));
        params.put("edition", AppConstants.flavorMajor);
        params.put("time", TimeUtil.getTime());
        params.put("lang", PrefsUtil.getLanguage(context));
        return JsonUtils.toJson2(params);
    }

    /**
     * Logout: drops the account fields, the login and VIP state and both connect parameters.
     */
    public static void clearLoginData(Context context) {
        // All keys are removed in one editor and a single apply, so readers see them all gone
        // together. The selected line, the language and the pay resource are not in this list and
        // survive a logout.
        PrefsUtil.remove(context, AppConstants.loginUserId, AppConstants.loginToken, AppConstants.loginType,
                AppConstants.loginUserPass, AppConstants.keyUserLoginState, AppConstants.userIsVip,
                AppConstants.userVipEndTime, AppConstants.keySqlBindMail, AppConstants.vpnAuthorityInfo,
                AppConstants.freeVpnAuthorityInfo);
    }

    /**
     * Saves what a login (or a user refresh) returned: the VIP flag and end time always; user id,
     * token, login type and bound mail when the reply has them; the password (encoded) when one
     * is given.
     */
    public static void saveLoginFields(Context context, Fields fields, String password) {
        if (fields == null) {
            return;
        }
        // Each identity field is written only when the reply carries it (id above 0, non-empty
        // text, type above 0). This way a partial user refresh doesn't wipe the saved login.
        if (fields.getUserId() > 0) {
            PrefsUtil.putLong(context, AppConstants.loginUserId, fields.getUserId());
        }
        if (!TextUtils.isEmpty(fields.getToken())) {
            PrefsUtil.putString(context, AppConstants.loginToken, fields.getToken());
        }
        // The VIP flag and end time are written without any check, so a reply without VIP data
        // saves false and whatever getVipEndTime returns.
        PrefsUtil.saveBoolean(context, AppConstants.userIsVip, fields.isVip());
        PrefsUtil.putLong(context, AppConstants.userVipEndTime, fields.getVipEndTime());
        if (fields.getLoginType() > 0) {
            PrefsUtil.putInt(context, AppConstants.loginType, fields.getLoginType());
        }
        if (!TextUtils.isEmpty(fields.getEmail())) {
            PrefsUtil.putString(context, AppConstants.keySqlBindMail, fields.getEmail());
        }
        if (!TextUtils.isEmpty(password)) {
            // The password is stored through encode with urlSafe true, so reading it back needs
            // decode(value, true). A null or empty password leaves the previously saved one in
            // place.
            PrefsUtil.putString(context, AppConstants.loginUserPass, PrefsUtil.encode(password, true));
        }
    }

    public static void saveUserInfo(Context context, Fields fields, String password) {
        saveLoginFields(context, fields, password);
    }

    /**
     * Smart mode (only the selected apps through the tunnel) is on.
     */
    public static boolean isSmartMode(Context context) {
        return PrefsUtil.getBoolean(context, AppConstants.smartmodelsSwitchB, false);
    }

    /**
     * The VIP connect parameters, or null when none are saved.
     */
    public static ConnectParam getModeParam(Context context) {
        // A missing key reads as "", which is also what syncUserConfig writes after a login, so
        // both cases come back as no VIP parameters.
        return JsonUtils.fromJson2(PrefsUtil.getString(context, AppConstants.vpnAuthorityInfo, ""), ConnectParam.class);
    }

    /**
     * The free connect parameters, or null when none are saved.
     */
    public static ConnectParam getDefaultParam(Context context) {
        return JsonUtils.fromJson2(PrefsUtil.getString(context, AppConstants.freeVpnAuthorityInfo, ""), ConnectParam.class);
    }

    public static ConnectParam getConnectParam(Context context) {
        // Returns the free parameters, not the VIP ones that getModeParam returns.
        return getDefaultParam(context);
    }

    /**
     * Usable for a connect: present, with an authKey and a token.
     */
    public static boolean isValidParam(ConnectParam param) {
        // Both authKey and token must be non-empty. TextUtils.isEmpty treats null as empty, so a
        // parameter whose JSON lacks either field fails.
        return param != null && !TextUtils.isEmpty(param.getAuthKey()) && !TextUtils.isEmpty(param.getToken());
    }

    public static boolean isValid(ConnectParam param) {
        return isValidParam(param);
    }

    public static void recordUpdatePrompt(Context context) {
        // The prompt time is stored in wall-clock ms, the same clock needsUpdate compares with, so
        // needsUpdate on this value turns true a day later.
        PrefsUtil.putLong(context, KEY_UPDATE_PROMPT_TIME, System.currentTimeMillis());
    }

    /**
     * Saves the pay resource: the Google public key (encoded, flag false), the pay way order (JSON
     * array) and the time of this update.
     */
    public static void savePayResource(Context context, Fields fields) {
        // A null reply changes nothing, not even the update time.
        if (fields == null) {
            return;
        }
        if (!TextUtils.isEmpty(fields.getGooglePublicKey())) {
            // The key is encoded with urlSafe false, unlike the password, so it must be read back
            // with decode(value, false).
            PrefsUtil.putString(context, AppConstants.keyPayGooglePublicKey, PrefsUtil.encode(fields.getGooglePublicKey(), false));
        }
        if (fields.getPayWayOrder() != null) {
            PrefsUtil.putString(context, AppConstants.payWayOrder, JsonUtils.toJson2(fields.getPayWayOrder()));
        }
        // The update time is stamped even when the reply had neither a key nor an order, so such a
        // reply still counts as a fresh update.
        PrefsUtil.putLong(context, AppConstants.keyPayResourceUpdate, System.currentTimeMillis());
    }
}
