/*
 * Gives every screen shared lifecycle hooks for analytics, push and status-bar colouring, plus
 * helpers for reporting ad and rule events, recovering from an expired login token, and requesting
 * runtime permissions. Each instance registers itself with the application object in onCreate and
 * removes itself in onDestroy. The ad helpers share named analytics timers, so they are meant to
 * be called in the order request, response, show. The token dialog runs a re-login request on a
 * worker thread and hands the outcome to a Handler, which updates the UI on the thread that opened
 * the dialog.
 */
package cc.dorledex.major1;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import cc.dorledex.major1.callback.PermissionListener;
import cc.dorledex.major1.common.ServiceClient;
import cc.dorledex.major1.common.util.AccountUtil;
import cc.dorledex.major1.common.util.AnalyticsUtil;
import cc.dorledex.major1.common.util.AppLogger;
import cc.dorledex.major1.common.util.ConnectParamUtil;
import cc.dorledex.major1.common.util.OrderUtils;
import cc.dorledex.major1.common.util.PrefsUtil;
import cc.dorledex.major1.common.util.ServicePath;
import cc.dorledex.major1.common.util.TaskExecutor;
import cc.dorledex.major1.common.util.ToastUtil;
import cc.dorledex.major1.entity.AppInfo;
import cc.dorledex.major1.entity.ServiceData;
import cc.dorledex.major1.ui.main.MainActivity;
import cc.dorledex.major1.ui.user.LogInActivity;
import cc.dorledex.major1.view.AppMessage;
import cc.dorledex.major1.view.StatusBarUtil;
import cc.dorledex.major1.view.sweetalert.CommonDlg;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.evtatix.inesdk.INEControler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity {

    /**
     * Taken from the runtime class, so each subclass logs under its own simple name rather than
     * "BaseActivity".
     */
    protected final String logTag = getClass().getSimpleName();
    protected String pageName;
    /**
     * Only one pending listener is held: a second askPermissions call before the first result
     * arrives replaces it, and the earlier caller is never called back.
     */
    private PermissionListener permissionListener;
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Besides the analytics and push setup, this adds the activity to the application's activity
     * registry, and onDestroy removes it again.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //友盟统计
        PushAgent.getInstance(this).onAppStart();
        final InVpnApplication application = (InVpnApplication)getApplication();

        //谷歌分析：初始化
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        //AppsFlyer用户生命周期分析：初始化
        AppsFlyerLib.getInstance().reportTrackSession(this);
        ((InVpnApplication)getApplication()).addActivity(this);
    }

    /**
     * Paired with onPause so the analytics agent sees each foreground period of every subclass.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //友盟统计
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        //友盟统计
        MobclickAgent.onPause(this);
    }

    /**
     * Runs after each setContentView, so every subclass layout gets the white_a status-bar colour
     * without calling it itself.
     */
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        //公用的状态栏颜色
        StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.white_a), 0);
    }

    /**
     * 神策：上报事件
     */
    protected void trackEvent(String event, Map<String, Object> properties) {
        AnalyticsUtil.track(this, event, properties);
    }

    /**
     * 神策：上报广告请求(AdRequest)事件
     */
    protected void trackAdRequest(String source, String placeId, int status) {
        // Starts the "AdResponse" timer, which trackAdResponse stops, so the AdResponse event
        // carries the time from request to response.
        SensorsDataAPI.sharedInstance(this).trackTimerBegin("AdResponse");
        Map<String, Object> map = new HashMap<>();
        map.put("ad_source", source);
        map.put("slot_id", placeId);
        map.put("status", status);
        trackEvent("AdRequest", map);
    }

    /**
     * 神策：上报广告反馈（AdResponse）事件
     */
    protected void trackAdResponse(String source, String placeId, String result) {
        try {
            Map<String, Object> map = new HashMap<>();
            map.put("slot_id", placeId);
            map.put("ad_source", source);
            map.put("result", result);
            // Stopping the timer sends the AdResponse event with these properties. Any exception
            // is caught and logged, so an analytics failure never reaches the ad-loading caller.
            SensorsDataAPI.sharedInstance(this).trackTimerEnd("AdResponse", new JSONObject(map));
            //若广告请求成功，开始统计广告的停留时间——即Duration
            if ("Success".equals(result)) {
                // The match is exact and case-sensitive, so "success" starts no duration timer.
                // The "AdDuration" timer started here is stopped by trackAdShow.
                SensorsDataAPI.sharedInstance(this).trackTimerBegin("AdDuration");
            }
        } catch (Exception e) {
            AppLogger.logError(logTag, "uploadAdResponseEvent err");
            e.printStackTrace();
        }
    }

    /**
     * 神策：上报广告Show(AdShow)事件
     */
    protected void trackAdShow(String source, String placeId, boolean isBackground) {
        Map<String, Object> map = new HashMap<>();
        map.put("ad_source", source);
        map.put("slot_id", placeId);
        map.put("is_background", isBackground);
        // The AdShow event is sent first, and then the same properties close the AdDuration timer
        // that a successful trackAdResponse opened.
        trackEvent("AdShow", map);

        //停止统计广告的停留时间——即Duration
        SensorsDataAPI.sharedInstance(this).trackTimerEnd("AdDuration", new JSONObject(map));
    }

    /**
     * 神策：上报请求广告的页面信息事件
     */
    protected void trackSpeedinAd(String pageTitle, String pageUrl, String pagePosition) {
        Map<String, Object> map = new HashMap<>();
        map.put("page_title", pageTitle);
        map.put("page_url", pageUrl);
        map.put("page_position", pagePosition);
        trackEvent("SpeedinAd", map);
    }

    /**
     * 神策：上报分流规则的操作相关事件
     *
     * @param operateType operate_type
     * @param app         new_rule
     */
    protected void trackOperateRule(@NonNull String operateType, AppInfo app) {
        // Nothing is reported when the app is null or has no package name, so callers may pass an
        // unresolved entry.
        if (app != null && !TextUtils.isEmpty(app.getPackageName())) {
            Map<String, Object> map = new HashMap<>();
            map.put("operate_type", operateType);
            map.put("new_rule", app.getPackageName());
            trackEvent("OperateRules", map);
        }
    }

    protected void showDefaultTokenError() {
        // A null message makes showTokenErrorDialog fall back to the default token error note.
        showTokenErrorDialog(null);
    }

    /**
     * 显示Token过期的错误弹窗
     *
     * @param msg 错误的具体详细信息（选填）
     */
    protected void showTokenErrorDialog(String msg) {
        // Skips the whole dialog while the activity is finishing, because showing a window for a
        // finishing activity can fail.
        if (!isFinishing()) {
            final AppMessage appMessage = new AppMessage();
            final CommonDlg dialog = new CommonDlg(this);
            // The Handler uses the looper of the thread that called this method, so the worker's
            // result is processed there. Code 257 means the server returned status 1, and code 258
            // covers every other status and a null response.
            final Handler handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // The "正在登陆" progress started in onSure is cancelled for both outcomes, before
                    // branching.
                    appMessage.cancelProgress();
                    switch (msg.what) {
                        case 257:
                            // On success the analytics user identity and user properties are
                            // refreshed from the account data that the worker just saved.
                            AnalyticsUtil.identifyUser(BaseActivity.this,
                                    AccountUtil.getInstance().getUserId(BaseActivity.this));
                            AnalyticsUtil.refreshUserProperties(getApplicationContext());

                            ToastUtil.show(getApplicationContext(), R.string.user_login_success);
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            break;
                        case 258:
                            // Failure clears the stored login and forces a disconnect when the
                            // controller state is 1 or 2. It then sends the user to LogInActivity
                            // to log in manually.
                            ToastUtil.show(getApplicationContext(), "密码错误");
                            ConnectParamUtil.clearLoginData(BaseActivity.this);
                            //强制断开所有连接
                            final INEControler controler = InVpnApplication.getInstance().getWifiController();
                            if (controler.getINEState() == 1 || controler.getINEState() == 2) {
                                controler.disconnect(getApplicationContext());
                            }
                            if (dialog != null) {
                                dialog.dismiss();
                            }

                            startActivity(new Intent(BaseActivity.this, LogInActivity.class));
                            break;
                        default:
                            break;
                    }
                    return true;
                }
            });
            dialog.setTitleText(getResources().getString(R.string.user_tokne_err_title))
                    .setCancelText(getResources().getString(R.string.user_token_err_cancel))
                    .setConfirmText(getResources().getString(R.string.user_token_err_relogin))
                    .setCancelClickListener(new CommonDlg.OnCancelClickListener() {
                        @Override
                        public void onCancel() {
                            // Cancelling also drops the stored login and disconnects, but it
                            // returns to MainActivity instead of the login screen.
                            ConnectParamUtil.clearLoginData(BaseActivity.this);
                            //强制断开所有连接
                            final INEControler controler = InVpnApplication.getInstance().getWifiController();
                            if (controler.getINEState() == 1 || controler.getINEState() == 2) {
                                controler.disconnect(getApplicationContext());
                            }
                            dialog.dismissWithAnimation();
                            BaseActivity.startMainActivity(BaseActivity.this);
                        }
                    })
                    .setSureClickListener(new CommonDlg.OnSureClickListener() {
                        @Override
                        public void onSure(String inputText) {
                            // The progress is shown before the request is queued. The login
                            // request itself runs on a TaskExecutor thread because it is a
                            // blocking network call.
                            appMessage.showProgress(BaseActivity.this, "正在登陆");
                            TaskExecutor.execute2(new Runnable() {
                                @Override
                                public void run() {
                                    // The stored "vpn_authority_info" is blanked before the
                                    // request, so it stays empty even if the login fails.
                                    PrefsUtil.putString(getApplicationContext(), "vpn_authority_info", "");
                                    ServiceClient client = new ServiceClient();
                                    String openId = PrefsUtil.getString(getApplicationContext(), "login_open_id", "");
                                    String token = AccountUtil.getInstance().getToken(getApplicationContext());
                                    int type = PrefsUtil.getInt(getApplicationContext(), "login_type", 0);
                                    // Re-login reuses the saved open id, the current token and the
                                    // saved login type, which defaults to 0 when none is stored.
                                    String params = ConnectParamUtil.buildLoginParams(getApplicationContext(), openId,
                                            token, String.valueOf(type));
                                    final ServiceData data = client.request(getApplicationContext(), ServicePath
                                            .UrlTypeEnum.UserLogin, params, "用户登录");
                                    Message message = handler.obtainMessage();
                                    if (data != null) {
                                        message.obj = data.getMsg();
                                        AppLogger.logError(logTag, "login response:" + data);
                                        // Only status 1 counts as success. Any other status, or a
                                        // null response, takes the 258 path.
                                        if (data.getStatus() == 1) {
                                            message.what = 257;
                                            ConnectParamUtil.saveLoginFields(getApplicationContext(), data.getFields(), "");
                                            if (data.getFields().isVip()) {
                                                PrefsUtil.markVip(getApplicationContext());
                                            }
                                            //登录成功后设置神策登录ID与推送别名
                                            final long userId = AccountUtil.getInstance().getUserId(BaseActivity.this);
                                            // The analytics login, push alias and logged-in flag
                                            // are set only for a positive user id, so a success
                                            // response without an id still sends 257 but skips
                                            // them.
                                            if (userId > 0) {
                                                SensorsDataAPI.sharedInstance(BaseActivity.this).login(String
                                                        .valueOf(userId));
                                                PushAgent.getInstance(BaseActivity.this).addAlias(String.valueOf
                                                        (userId), "SpeedInId", new UTrack.ICallBack() {
                                                    @Override
                                                    public void onMessage(boolean isSuccess, String message) {
                                                        //结果不做处理
                                                    }
                                                });
                                                PrefsUtil.markUserLoggedIn(getApplicationContext());
                                            }
                                            OrderUtils.refreshPayResource(getApplicationContext());
                                            // The message is sent only after the login fields, VIP
                                            // flag and pay resources are saved, so the handler
                                            // reads the updated account.
                                            handler.sendMessage(message);
                                        } else {
                                            message.what = 258;
                                            handler.sendMessage(message);
                                        }
                                    } else {
                                        message.what = 258;
                                        handler.sendMessage(message);
                                    }
                                }
                            });
                        }
                    });
            // An empty or null message falls back to the default note text.
            if (!TextUtils.isEmpty(msg)) {
                dialog.setContentText(msg);
            } else {
                dialog.setContentText(getResources().getString(R.string.user_token_err_note));
            }
            // Checked again because building the dialog takes time, and the activity may have
            // started finishing in the meantime.
            if (!isFinishing()) {
                dialog.show();
            }
        }
    }

    /**
     * Only permissions not yet granted are requested, with request code 100. If all are already
     * granted, onGranted runs at once on the calling thread. Example: for [CAMERA, LOCATION] with
     * CAMERA granted, only LOCATION is requested.
     */
    public void askPermissions(String[] permissions, PermissionListener listener) {
        this.permissionListener = listener;
        List<String> permissionList = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }
        if (!permissionList.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), 100);
        } else {
            permissionListener.onGranted();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 100:
                // An empty result array, such as from an interrupted request, triggers neither
                // onGranted nor onDenied. Otherwise results are paired with permissions by index,
                // and all denied ones are passed together.
                if (grantResults.length > 0) {
                    List<String> deniedPermissions = new ArrayList<>();
                    for (int i = 0; i < grantResults.length; i++) {
                        int result = grantResults[i];
                        String permission = permissions[i];
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            deniedPermissions.add(permission);
                        }
                    }
                    if (deniedPermissions.isEmpty()) {
                        permissionListener.onGranted();
                    } else {
                        permissionListener.onDenied(deniedPermissions);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the activity from the registry that onCreate added it to, keeping the registry
        // free of destroyed activities.
        super.onDestroy();
        ((InVpnApplication)getApplication()).removeActivity(this);
    }

    private static void startMainActivity(Context context) {
        if (context != null) {
            Intent i = new Intent(context, MainActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP makes an existing MainActivity in the task come forward, and
            // the activities above it are closed.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(i);
        }
    }
}
