/*
 * Logs the device in on a background task by building an account id from device details and
 * sending a login request. When the server answers -1, it registers that id with a stored or new
 * random password and logs in once more. The worker reports to a Handler bound to the calling
 * thread's looper: message 0x1000 means no account id could be built, and 0x1001 carries the login
 * outcome in arg1. The handler runs the post-login setup and passes one of the public result codes
 * to the listener. On success, saveLoginInfo stores the account before the handler sees the
 * result.
 */
package cc.dorledex.major1.ui.login;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;

import cc.dorledex.major1.R;
import cc.dorledex.major1.common.ServiceClient;
import cc.dorledex.major1.common.util.AccountUtil;
import cc.dorledex.major1.common.util.AnalyticsUtil;
import cc.dorledex.major1.common.util.AppConstants;
import cc.dorledex.major1.common.util.AppLogger;
import cc.dorledex.major1.common.util.ConnectParamUtil;
import cc.dorledex.major1.common.util.DensityUtil;
import cc.dorledex.major1.common.util.OrderUtils;
import cc.dorledex.major1.common.util.PrefsUtil;
import cc.dorledex.major1.common.util.ServicePath;
import cc.dorledex.major1.common.util.TaskExecutor;
import cc.dorledex.major1.common.util.TimeUtil;
import cc.dorledex.major1.entity.ServiceData;

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class LoginManager {

    /**
     * Called on the looper thread that called login. On failure msg holds the server's message or
     * the bad-network string, and on success it is empty.
     */
    public interface LoginListener {
        void onResult(int result, String msg);

    }

    private static final String TAG = LoginManager.class.getSimpleName();
    private static LoginManager sInstance;

    /**
     * Codes sent to LoginListener. They are separate from the worker's local 1/2 codes, which only
     * travel inside the handler message as arg1.
     */
    public static final int RESULT_SUCCESS = 1;

    public static final int RESULT_DEVICE_INFO_ERROR = 257;

    public static final int RESULT_FAILED = 258;

    /**
     * 1 while the worker is running and reset to 0 when the handler receives any message.
     */
    private int loading = 0;

    private LoginManager() {
    }

    /**
     * Creates the single shared instance on the first call, checking again under the class lock so
     * two threads cannot both create it.
     */
    public static LoginManager getInstance() {
        if (sInstance == null) {
            synchronized (LoginManager.class) {
                if (sInstance == null) {
                    sInstance = new LoginManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Must be called on a thread with a Looper, because the Handler below binds to it. The method
     * returns at once, and the listener runs later on that same thread.
     */
    public void login(final Context context, LoginListener listener) {

        final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Any message, success or failure, ends the loading state.
                loading = 0;
                switch (msg.what) {
                    case 0x1000:
                        // 获取设备信息失败
                        if (listener != null) {
                            listener.onResult(RESULT_DEVICE_INFO_ERROR, "get device Info Err");
                        }
                        break;
                    case 0x1001:
                        // 登录成功与否
                        final boolean ret = msg.arg1 == 1;
                        AppLogger.logError(TAG, "是否登录成功：" + (ret ? "" : ""));
                        // Post-login setup runs before the listener is told, so it has already
                        // started when the listener runs.
                        if (ret) {
                            onLoggedIn(context);
                        }
                        if (listener != null) {
                            if (msg.arg1 == 1) {
                                listener.onResult(RESULT_SUCCESS, "");
                            } else {
                                // obj is the errorMsg set by the worker, which is either a server
                                // message or the bad-network string.
                                listener.onResult(RESULT_FAILED, (String) msg.obj);
                            }
                        }
                        break;
                }
                return true;
            }
        });

        TaskExecutor.execute2(new Runnable() {
            @Override
            public void run() {
                // These locals shadow the class constants. Only the success or failure outcome
                // leaves the worker, encoded in arg1 as 1 or 2.
                final int RESULT_SUCCESS = 1;
                final int RESULT_FAILED = 2;

                loading = 1;
                String openId = getAccountId(context);
                // No email, Android ID or MAC is available, so the worker reports 0x1000 and makes
                // no network request.
                if (TextUtils.isEmpty(openId)) {
                    Message message = handler.obtainMessage();
                    message.what = 0x1000;
                    handler.sendMessage(message);
                    return;
                }
                // Each install registers with a random password of its own, kept with the login.
                String password = PrefsUtil.decode(PrefsUtil.getString(context, AppConstants.loginUserPass, ""), true);
                // With no stored password a new UUID is used. It reaches storage only through
                // saveLoginInfo, which runs only after a successful login.
                if (TextUtils.isEmpty(password)) {
                    password = UUID.randomUUID().toString();
                }
                int resultCode = RESULT_SUCCESS;
                String errorMsg = "";
                // The same login type, 4, is sent with both login requests and with registration.
                int loginType = 4;


                ServiceClient serviceClient = new ServiceClient();

                // 登录
                ServiceData serviceData = serviceClient.request(context, ServicePath.UrlTypeEnum.UserLogin,
                        ConnectParamUtil.buildLoginParams(context, openId, "", String.valueOf(loginType)), "");

                if (serviceData != null) {
                    // Statuses 1 and 119 both count as success, -1 triggers registration, and any
                    // other status fails with the server's message. A null reply at any step gives
                    // the bad-network string. For example, if the login returns -1, registration
                    // returns 1 and the second login returns 119, saveLoginInfo runs and arg1
                    // becomes 1.
                    if (serviceData.getStatus() == 1 || serviceData.getStatus() == 119) {
                        // 登录成功
                        saveLoginInfo(context, openId, password, serviceData);
                    } else if (serviceData.getStatus() == -1) {
                        // 账号注册
                        serviceData = requestRegister(context, openId, password);
                        if (serviceData != null) {
                            // Only status 1 from registration leads to the second login, and that
                            // second login is not retried.
                            if (serviceData.getStatus() == 1) {
                                // 注册成功, 重新登录
                                serviceData = serviceClient.request(context, ServicePath.UrlTypeEnum.UserLogin,
                                        ConnectParamUtil.buildLoginParams(context, openId, "", String.valueOf(loginType)), "");
                                if (serviceData != null) {
                                    if (serviceData.getStatus() == 1 || serviceData.getStatus() == 119) {
                                        // 登录成功
                                        saveLoginInfo(context, openId, password, serviceData);
                                    } else {
                                        resultCode = RESULT_FAILED;
                                        errorMsg = serviceData.getMsg();
                                    }
                                } else {
                                    resultCode = RESULT_FAILED;
                                    errorMsg = context.getString(R.string.common_bad_net);
                                }
                            } else {
                                resultCode = RESULT_FAILED;
                                errorMsg = serviceData.getMsg();
                            }
                        } else {
                            resultCode = RESULT_FAILED;
                            errorMsg = context.getString(R.string.common_bad_net);
                        }
                    } else {
                        resultCode = RESULT_FAILED;
                        errorMsg = serviceData.getMsg();
                    }
                } else {
                    resultCode = RESULT_FAILED;
                    errorMsg = context.getString(R.string.common_bad_net);
                }

                Message message = handler.obtainMessage();
                message.what = 0x1001;
                // The handler tests only arg1 == 1, so 2 stands for every failure path.
                message.arg1 = resultCode == RESULT_FAILED ? 2 : 1;
                message.obj = errorMsg;
                handler.sendMessage(message);
            }
        });
    }

    /**
     * Marks the account as logged in and stores the open id, plus the user fields together with
     * the password. VIP state is recorded only when the fields say the user is VIP; this method
     * never clears an earlier VIP flag.
     */
    private void saveLoginInfo(Context context, final String openId, final String password, ServiceData serviceData) {
        AccountUtil.getInstance().setLoginState(context, 1);
        AccountUtil.getInstance().setOpenId(context, openId);
        ConnectParamUtil.saveUserInfo(context, serviceData.getFields(), password);
        if (serviceData.getFields().isVip()) {
            PrefsUtil.saveVipState(context.getApplicationContext());
        }
    }

    /**
     * Sends a single registration request with the open id, password, an empty smsCode, login type
     * 4, a timestamp and the app language. The caller treats a null return as a network failure.
     */
    private ServiceData requestRegister(Context context, String openId, String password) {
        // 账号注册
        int loginType = 4;
        Map<String, Object> params = new HashMap<>(16);
        params.put("openId", openId);
        params.put("password", password);
        params.put("smsCode", "");
        params.put("loginType", String.valueOf(loginType));
        params.put("time", TimeUtil.getTimestamp());
        params.put("lang", PrefsUtil.getLanguage(context));

        ServiceClient serviceClient = new ServiceClient();
        return serviceClient.request(context, ServicePath.UrlTypeEnum.Register, params, "");
    }

    /**
     * 根据设备信息组拼登录账号
     * 此处为同步
     *
     * @param context
     * @return 登录账号
     */
    private static String getAccountId(Context context) {
        String email = DensityUtil.getEmail(context);
        if (!TextUtils.isEmpty(email)) {
            return email + "@account.example";
        }
        // 依次尝试 ANDROID_ID、mac
        String machineCode = Settings.System.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        if (!TextUtils.isEmpty(machineCode) && !"".equalsIgnoreCase(machineCode)) {
            return machineCode + "@account.example";
        } else {
            String macAddr = DensityUtil.getMacAddress(context);
            if (!TextUtils.isEmpty(macAddr) && !"".equalsIgnoreCase(macAddr)) {
                if (!"".equalsIgnoreCase(macAddr)) {
                    return macAddr + "@account.example";
                }
            }
        }
        return "";
    }


    /**
     * 登录成功
     */
    private static void onLoggedIn(Context context) {
        // Analytics login, the push alias and the user config sync run only for a positive user
        // id. Data sync, the login report, the analytics user id and the pay resource refresh run
        // in every case.
        long userId = AccountUtil.getInstance().getUserId(context);
        // 设置用户的分析ID
        if (userId > 0) {
            // 神策统计
            SensorsDataAPI.sharedInstance(context).login(String.valueOf(userId));
            // 友盟推送：设置别名 -> 用户ID
            PushAgent mPushAgent = PushAgent.getInstance(context);
            // The result of binding the alias is ignored, so a failure here is not reported.
            mPushAgent.addAlias(String.valueOf(userId), "", new UTrack.ICallBack() {
                @Override
                public void onMessage(boolean success, String message) {
                    // do nothing
                }
            });
            PrefsUtil.syncUserConfig(context);
        }
        ServiceClient serviceClient = new ServiceClient();
        serviceClient.syncUserData(context);
        AnalyticsUtil.reportLogin(context);

        AnalyticsUtil.setUserId(context, AccountUtil.getInstance().getUserId(context));

        OrderUtils.refreshPayResource(context);
    }

}
