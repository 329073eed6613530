/*
 * Drives the app's main VPN screen: a connect button whose Lottie animation follows the VPN
 * engine's state, a bottom sheet listing line groups that expand into single lines, and
 * interstitial ads for non-VIP users. A connect request from the button, a broadcast or a line
 * pick goes through checkDialogAndConnect, connectSelectedLine, connectLine, checkVipAndConnect
 * and prepareConnect to startConnect, which builds a ConnectParam for the INE controller. Engine
 * callbacks and line auto-selection results come back as messages to VpnHandler, which updates
 * vpnState, the line label and analytics. The current selection lives in PrefsUtil keys such as
 * auto_select_tab, selected_line_obj and KEY_AUTO_GROUP_ID, so each step rereads it instead of
 * caching it. The same screen also checks for app updates and sometimes asks for a rating.
 */
package cc.dorledex.major1.ui.main;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cc.dorledex.major1.BaseActivity;
import cc.dorledex.major1.InVpnApplication;
import cc.dorledex.major1.R;
import cc.dorledex.major1.adapter.VpnLineAdapter;
import cc.dorledex.major1.common.ServiceClient;
import cc.dorledex.major1.common.util.AccountUtil;
import cc.dorledex.major1.common.util.AnalyticsUtil;
import cc.dorledex.major1.common.util.AppConstants;
import cc.dorledex.major1.common.util.AppLogger;
import cc.dorledex.major1.common.util.ConnectParamUtil;
import cc.dorledex.major1.common.util.DensityUtil;
import cc.dorledex.major1.common.util.PrefsUtil;
import cc.dorledex.major1.common.util.SpeedTester;
import cc.dorledex.major1.common.util.TaskExecutor;
import cc.dorledex.major1.common.util.TimeUtil;
import cc.dorledex.major1.common.util.ToastUtil;
import cc.dorledex.major1.entity.GroupLine;
import cc.dorledex.major1.entity.ServiceData;
import cc.dorledex.major1.entity.VpnLine;
import cc.dorledex.major1.entity.VpnLineName;
import cc.dorledex.major1.iniResolve.IneRule;
import cc.dorledex.major1.iniResolve.IniParser;
import cc.dorledex.major1.iniResolve.Leaf;
import cc.dorledex.major1.ui.MyVipActivity;
import cc.dorledex.major1.ui.line.LineManager;
import cc.dorledex.major1.ui.startup.StartupTasks;
import cc.dorledex.major1.ui.user.LogInActivity;
import cc.dorledex.major1.ui.user.MineAty;
import cc.dorledex.major1.ui.user.ReLoginActivity;
import cc.dorledex.major1.view.AppMessage;
import cc.dorledex.major1.view.MetroErrView;
import cc.dorledex.major1.view.sweetalert.CommonDlg;
import cc.dorledex.major1.view.sweetalert.MainTabDialog;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.appsflyer.AppsFlyerLib;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.evtatix.inesdk.Const;
import com.evtatix.inesdk.INEControler;
import com.evtatix.inesdk.sdkEntity.ConnectParam;
import com.evtatix.inesdk.sdkEntity.Line;
import com.zhy.adapter.recyclerview.wrapper.HeaderAndFooterWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements OnClickListener so that a single onClick routes the VPN button, the line-switch bar,
 * the mine entry and the VIP entry by view id.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra read in onCreate; the value "start_vpn" makes the screen connect, or reconnect,
     * as soon as it is created.
     */
    private static final String CMD_EXTRA_KEY = "cmd";

    // Value of Context.RECEIVER_NOT_EXPORTED, honoured from API 33 on
    private static final int FLAG_RECEIVER_NOT_EXPORTED = 0x4;
    /**
     * API level compared with SDK_INT to choose which registerReceiver overload initVpn uses.
     */
    private static final int SDK_RECEIVER_EXPORT_FLAGS = 33;

    /**
     * Engine controller taken from the application. Its getINEState values 1 to 4 are mapped to
     * VpnState in syncVpnStateFromIne and are checked directly in onVpnButtonClick and
     * retryAfterDisconnect.
     */
    private INEControler ineController;
    private VpnActionReceiver vpnReceiver;
    private VpnHandler vpnHandler;
    /**
     * Shared dispatcher given to the engine as its callback; it relays engine events to
     * vpnHandler, which is registered on it under the key "vpn_main".
     */
    private VpnStatusDispatcher vpnCallback;
    private LottieAnimationView lottieView;

    //放置统计数据的map
    private Map<String, Object> connectStatParams = new HashMap<>();
    /**
     * Analytics fields for a disconnect: disconnectVpn or retryAfterDisconnect fills them, and
     * VpnHandler completes and sends them as EndConnectVPN when the engine reports that the VPN
     * stopped.
     */
    private Map<String, Object> stopStatParams = new HashMap<>();

    private Button vpnButton;
    private RecyclerView lineRecycler;

    /**
     * UI-side state, changed only through setVpnState. convertData reads it to skip speed tests
     * while connecting or connected, and the delayed animation callbacks read it to see whether
     * the state has changed since they were posted.
     */
    private VpnState vpnState = VpnState.NotConnect;

    private View statusBarView;
    private View lineSwitchView;
    private ImageView lineSwitchArrow;
    private TextView currentLineText;
    private View noSupportView;
    private MetroErrView errView;

    /**
     * Wraps VpnLineAdapter, which holds the groupLines list itself, so edits to groupLines appear
     * only after notifyDataSetChanged is called on this wrapper.
     */
    private HeaderAndFooterWrapper lineAdapter;
    /**
     * Bottom sheet holding the line list. Expanding it through setBottomSheetExpanded(true)
     * refreshes the list, and the sheet callback clears the list when it collapses.
     */
    private BottomSheetBehavior<View> bottomSheet;

    private String cmd = "";

    /**
     * All lines from LineManager for the "fragmentB" key, refilled by convertData;
     * toggleGroupExpand builds child rows from this list.
     */
    private List<VpnLine> vpnLines = new ArrayList<>();
    /**
     * Rows the list shows: the group headers, plus one child row for each line of an expanded
     * group, inserted right after that group's header.
     */
    private List<GroupLine> groupLines = new ArrayList<>();

    private boolean connecting;//是否正在启动

    private CommonDlg commonDialog;
    private AppMessage appMessage;
    /**
     * Line used for the next connect and for analytics. Null means no user-picked line is valid,
     * and connectLine then falls back to auto-selection within the stored group.
     */
    private VpnLine selectedLine;

    /**
     * Two interstitials. The first is loaded at start for non-VIP users and shown by
     * showInterstitialIfReady; the second is loaded after a successful connect while the screen is
     * visible.
     */
    private MoPubInterstitial interstitialFirst;
    private MoPubInterstitial interstitialSecond;

    private InterstitialListener interstitialListener = new InterstitialListener();
    /**
     * Listener for the second interstitial. It keeps the ad platform and code from
     * onInterstitialStartLoad so that later callbacks report analytics against the same ad.
     */
    private MoPubInterstitial.InterstitialAdListener secondInterstitialListener = new MoPubInterstitial.InterstitialAdListener() {
        private String platform = "";
        private String code = "";

        @Override
        public void onInterstitialStartLoad(MoPubInterstitial interstitial, String platform, String code) {
            this.platform = platform;
            this.code = code;
            trackAdRequest(platform, code, 1);
        }

        @Override
        public void onInterstitialOneErr(MoPubInterstitial interstitial, int err) {

        }

        @Override
        public void onInterstitialLoaded(MoPubInterstitial interstitial) {
            AppLogger.logError(logTag, "interstitial onLoaded");
            trackAdResponse(platform, code, "Success");
            // Shows the ad at once only while the app is resumed. Otherwise it sets
            // pendingReloadFirst, which onReturnForeground reads when the app comes back to the
            // front, and records the show event with true.
            if (interstitial != null && interstitial.isReady()) {
                if (InVpnApplication.isResumed()) {
                    interstitial.show();
                } else {
                    pendingReloadFirst = true;
                    trackAdShow(platform, code, true);
                }
            }
        }

        @Override
        public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
            AppLogger.logError(logTag, "interstitial onInterstitialFailed " + errorCode);
        }

        @Override
        public void onInterstitialShown(MoPubInterstitial interstitial) {
            AppLogger.logError(logTag, "interstitial onInterstitialShown");
            trackAdShow(platform, code, false);
        }

        @Override
        public void onInterstitialClicked(MoPubInterstitial interstitial) {
            AppLogger.logError(logTag, "interstitial onInterstitialClicked");
        }

        @Override
        public void onInterstitialDismissed(MoPubInterstitial interstitial) {
            AppLogger.logError(logTag, "interstitial onInterstitialDismissed");
        }
    };

    /**
     * Listener for the first interstitial. Platform and code are kept per listener and read back
     * through the getters when showInterstitialIfReady records a show that could not happen.
     */
    class InterstitialListener implements MoPubInterstitial.InterstitialAdListener {

        private String platform = "";
        private String code = "";

        @Override
        public void onInterstitialStartLoad(MoPubInterstitial interstitial, String platform, String code) {
            AppLogger.logError(logTag, "onInterstitialStartLoad +platform: " + platform + ",code:" + code);
            this.platform = platform;
            this.code = code;
            trackAdRequest(platform, code, 1);
        }

        @Override
        public void onInterstitialOneErr(MoPubInterstitial interstitial, int err) {
            AppLogger.logError(logTag, "onInterstitialOneErr +platform: " + platform + ",code:" + code + ",errCode:" + err);
            // Each ad source that fails is reported as a response, with its numeric error as the
            // result text, against the platform recorded at start-load.
            trackAdResponse(platform, code, String.valueOf(err));
        }

        @Override
        public void onInterstitialLoaded(MoPubInterstitial interstitial) {
            AppLogger.logError(logTag, "广告加载成功 onLoaded+platform: " + platform + ",code:" + code);//插屏加载后显示 在前台，可以展示，否则本地缓存够一次展示机会
            trackAdResponse(platform, code, "Success");
            showInterstitialIfReady();
        }

        @Override
        public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
            AppLogger.logError(logTag, "interstitial onInterstitialFailed " + errorCode);
        }

        @Override
        public void onInterstitialShown(MoPubInterstitial interstitial) {
            AppLogger.logError(logTag, "interstitial onInterstitialShown");
            AppLogger.logError(logTag, "interstitial onInterstitialShown" + "+platform: " + platform + ",code:" + code);
            trackAdShow(platform, code, false);
        }

        @Override
        public void onInterstitialClicked(MoPubInterstitial interstitial) {
            AppLogger.logError(logTag, "interstitial onInterstitialClicked");
        }

        @Override
        public void onInterstitialDismissed(MoPubInterstitial interstitial) {
            AppLogger.logError(logTag, "interstitial onInterstitialDismissed");
        }

        public String getPlatform() {
            return platform;
        }

        public String getCode() {
            return code;
        }
    }

    private boolean serviceRequesting = false;//防止接口重复请求


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrefsUtil.setImmersiveStatusBar(this);
        setContentView(R.layout.activity_invpn);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            cmd = bundle.getString(CMD_EXTRA_KEY);
            AppLogger.logError(logTag, "oncreate cmd:" + cmd);
        }
        // initVpn looks up the animation view itself, so it can run before initViews. Each later
        // init step uses views or ad objects that initViews creates, and bottom-sheet callbacks
        // use lineAdapter from initLineRecycler.
        initVpn();
        initViews();
        initLineRecycler();
        initWindowInset();
        bindListeners();
        initInterstitials();
        // The bottom sheet must exist before handleCmdIntent, which may open it.
        initBottomSheet();
        handleCmdIntent();
        // Lets LineManager post list updates to fragmentHandler under the same "fragmentB" key
        // that getLines and getGroups use; onDestroy removes the registration.
        LineManager.getInstance().registerHandler("fragmentB", fragmentHandler);

        // Starts the update check; the reply arrives in serviceHandler.
        loadServiceData();

        // Creates the "vpn" channel before any connect can happen, because startConnect passes
        // that channel id to the engine for its notification.
        createChannelIfNeeded();
        StartupTasks.run(getApplicationContext());
    }

    /**
     * Left empty so that no parent implementation runs when setContentView installs the layout.
     */
    @Override
    public void onContentChanged() {
    }


    private void initVpn(){
        // VpnActionReceiver acts on the start, stop and back-to-front actions.
        IntentFilter filter = new IntentFilter();
        filter.addAction("cc.speedin.international.global.ad_switch_amount");
        filter.addAction("cc.speedin.international.global.main.start_vpn");
        filter.addAction("cc.speedin.international.global.main.stop_vpn");
        filter.addAction("cc.speedin.delta.back.front");
        vpnReceiver = new VpnActionReceiver();
        // Only broadcasts from inside the app reach the receiver: from API 33 it is registered not
        // exported, below that senders need the app's own signature permission.
        if (Build.VERSION.SDK_INT >= SDK_RECEIVER_EXPORT_FLAGS) {
            registerReceiver(vpnReceiver, filter, FLAG_RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(vpnReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
        // Created on the thread that runs onCreate, so engine events relayed to this handler are
        // processed on the main thread.
        vpnHandler = new VpnHandler(this);

        //获取ineWifiController
        ineController = InVpnApplication.getInstance().getWifiController();
        ineController.initINEServer();// 初始化ine
        //ine回调状态
        vpnCallback =VpnStatusDispatcher.getInstance();
        vpnCallback.registerHandler("vpn_main",vpnHandler);
        // The engine reports through the shared dispatcher, which relays to vpnHandler, registered
        // just above.
        ineController.setCallback(vpnCallback);

        lottieView = (LottieAnimationView) findViewById(R.id.id_vpn_anim);
        lottieView.setImageAssetsFolder("images");
        lottieView.setRepeatMode(LottieDrawable.RESTART);
        // Starts playing at once; setVpnState later narrows playback to the frame range of each
        // state.
        lottieView.playAnimation();

        // Attribution tracking runs only when the stored "apps_flyer_switch" value is 1; the
        // default of 0 leaves it off.
        if (PrefsUtil.getInt(getApplicationContext(), "apps_flyer_switch", 0) == 1) {
            AppsFlyerLib.getInstance().enableUninstallTracking("YOUR_GCM_SENDER_ID");
            AnalyticsUtil.initTracking(getApplicationContext());
            AppsFlyerLib.getInstance().startTracking(getApplication());
        }

    }

    private void initLineRecycler(){
        lineRecycler.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets the groupLines list itself, so toggleGroupExpand and convertData change
        // the rows by editing that list.
        VpnLineAdapter adapter = new VpnLineAdapter(this, groupLines);
        lineAdapter = new HeaderAndFooterWrapper(adapter);

        adapter.setListener(lineItemListener);
        lineRecycler.setAdapter(lineAdapter);
    }

    private VpnLineAdapter.OnVpnLineClickListener lineItemListener = new VpnLineAdapter.OnVpnLineClickListener() {
        @Override
        public void onLineClick(View itemView, final int pos, VpnLine vpnLine) {
            if (vpnLine == null) {
                return;
            }

            // Picking a concrete line switches the stored selection mode to TabUser, which
            // updateLineNameText, convertData and resetLineName all read.
            PrefsUtil.putString(getApplicationContext(), "auto_select_tab", "TabUser");
            VpnLine selectLine = PrefsUtil.getSelectedLine(getApplicationContext().getApplicationContext());
            AppLogger.logError(logTag, "currentLine:" + vpnLine + "selectedLine:" + selectLine);
            // Picking the line that is already saved does nothing. Mode 0 lines are open to
            // everyone. Mode 1 lines need a user id above 0 and VIP status; otherwise the login
            // page or the VIP page opens. Lines of any other mode are ignored.
            if (selectLine == null || !selectLine.equals(vpnLine)) {//换线
                if (vpnLine.getMode() == 0) {
                    // While the VPN is up, the switch is confirmed in a dialog first. Both that
                    // dialog and applyLine save the line and end in mainHandler message 257, which
                    // reconnects through retryAfterDisconnect.
                    if (InVpnApplication.enabled) {
                        showSelectServiceDialog(vpnLine);
                    } else {
                        applyLine(vpnLine);
                    }
                } else if (vpnLine.getMode() == 1) {
                    if (AccountUtil.getInstance().getUserId(MainActivity.this.getApplicationContext()) > 0) {
                        if (AccountUtil.getInstance().isVip(MainActivity.this.getApplicationContext())) {
                            if (InVpnApplication.enabled) {
                                showSelectServiceDialog(vpnLine);
                            } else {
                                applyLine(vpnLine);
                            }
                        } else {
                            openVip();
                        }
                    } else {
                        startActivity(new Intent(MainActivity.this, LogInActivity.class));
                    }
                }
            }
        }

        @Override
        public void onGroupSwitch(GroupLine line, int pos) {
            // Tapping a header expands or collapses that group's lines in place.
            toggleGroupExpand(line, pos);
        }

        @Override
        public void onGroupToggle(GroupLine line, int pos) {
            AppLogger.logError(logTag, "自动选陆");
            // Chooses automatic selection within a group: it stores TabOther plus the group id and
            // name and clears the saved line. connectSelectedLine then sees no line but a positive
            // group id, and connectLine asks LineManager to pick one.
            PrefsUtil.putString(getApplicationContext(), "auto_select_tab", "TabOther");
            PrefsUtil.putInt(getApplicationContext(), "KEY_AUTO_GROUP_ID", line.getGroupId());
            PrefsUtil.putString(getApplicationContext(), "KEY_AUTO_GROUP_NAME", line.getGroupName());
            PrefsUtil.putString(getApplicationContext(), "selected_line_obj", "");

            checkDialogAndConnect();
            setBottomSheetExpanded(false);
        }
    };

    /**
     * 伸缩套餐拓展
     */
    private void toggleGroupExpand(GroupLine groupLine, int position) {
        AppLogger.logError(logTag, "groupLine:" + groupLine + ",position:" + position);
        AppLogger.logError(logTag, "line list:" + vpnLines);

        // Expanded case: removes this group's child rows, meaning rows with the same group id that
        // are not parent rows. Example: rows [A, a1, a2, B] with A expanded become [A, B]. If no
        // child rows are found, the flag stays set and nothing changes.
        if (groupLine.isClientExpandZ()) {//展开状态
            List<GroupLine> clientLines = new ArrayList<GroupLine>();
            for (GroupLine line : groupLines) {
                if (line.getGroupId() == groupLine.getGroupId() && !line.isClientParentZ()) {
                    clientLines.add(line);
                }
            }

            if (clientLines.size() > 0) {
                groupLine.setClientExpandZ(false);
                groupLines.removeAll(clientLines);
                lineAdapter.notifyDataSetChanged();
            }
        } else {//收起状态
            // Collapsed case: builds one child row for each line in vpnLines with this group's id
            // and inserts them right after the header, so position must be the header's index in
            // groupLines. Example: rows [A, B], with A at 0 owning two lines, become [A, a1, a2,
            // B]. A group with no lines stays collapsed.
            List<GroupLine> clientLines = new ArrayList<GroupLine>();
            for (VpnLine line : vpnLines) {
                if (line.getGroupId() == groupLine.getGroupId()) {
                    GroupLine cl = new GroupLine();
                    cl.setGroupId(groupLine.getGroupId());
                    cl.setClientLineZ(line);
                    clientLines.add(cl);
                }
            }
            if (clientLines.size() > 0) {
                groupLine.setClientExpandZ(true);
                groupLines.addAll(position + 1, clientLines);
                lineAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shown once, on the first connect. Confirming rereads the saved line and connects with it,
     * which is what later connects do without the dialog.
     */
    private void showLinePromptDialog() {
        final MainTabDialog dialog = new MainTabDialog(this);
        dialog.setDialogModel(MainTabDialog.DialogType.LinePrompt)
                .setLinePromptClickListener(new MainTabDialog.OnLinePromptClickListener() {
                    @Override
                    public void onSure() {
                        updateSelectedLine();
                        connectSelectedLine(selectedLine);
                        dialog.dismiss();
                    }
                });

        if (!isFinishing()) {
            dialog.show();
        }
    }

    protected void initWindowInset() {
        // With a translucent status bar the layout draws under it, so the spacer view is sized to
        // the status bar height to keep content below it. This applies only from KitKat on.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            statusBarView.getLayoutParams().height = DensityUtil.getStatusBarHeight(this);
        }
    }

    private void handleCmdIntent() {
        // Only "start_vpn", in any letter case, is acted on; a null or empty cmd fails the isEmpty
        // check and is skipped.
        if (!TextUtils.isEmpty(cmd) && cmd.equalsIgnoreCase("start_vpn")) {
            retryAfterDisconnect();
        }
    }

    private void initBottomSheet() {
        bottomSheet = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet));
        bottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                String activeState = "null";
                switch (newState) {
                    case BottomSheetBehavior.STATE_EXPANDED:
                        activeState = "STATE_EXPANDED";
                        break;
                    case BottomSheetBehavior.STATE_HIDDEN:
                        activeState = "STATE_HIDDEN";
                        break;
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        // Collapsing empties the rows so the list is rebuilt when the sheet opens
                        // again. It also restores the arrow drawable that convertData replaced.
                        activeState = "STATE_COLLAPSED";
                        groupLines.clear();
                        lineAdapter.notifyDataSetChanged();
                        lineSwitchArrow.setBackground(ContextCompat.getDrawable(MainActivity.this.getApplicationContext(),
                                R.drawable.arrow_select_line));
                        break;
                    case BottomSheetBehavior.STATE_DRAGGING:
                        activeState = "STATE_DRAGGING";
                        // A drag that starts from collapsed fills the list through refreshView,
                        // because collapsing cleared it. sheetState still holds the previous state
                        // here, since it is only updated after the switch.
                        if (sheetState == BottomSheetBehavior.STATE_COLLAPSED)
                            refreshView();
                        break;
                    case BottomSheetBehavior.STATE_SETTLING:
                        activeState = "STATE_SETTLING";
                        break;
                    default:
                        break;
                }
                AppLogger.logError(logTag, "newState:" + activeState + ",status:" + newState);
                sheetState = newState;
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });

    }

    /**
     * Last state reported by the bottom sheet callback, used to tell when a drag starts from
     * collapsed.
     */
    private int sheetState;

    /**
     * Three outcomes. If lines were requested and some exist, the list is shown and rebuilt
     * through convertData. If lines were requested but none exist, the no-support view is shown.
     * If lines were never requested, showLineState decides by country code.
     */
    private void refreshView() {
        if (LineManager.getInstance().hasRequestedLines(getApplicationContext())) {
            if (LineManager.getInstance().hasOtherLines()) {
                lineRecycler.setVisibility(View.VISIBLE);
                noSupportView.setVisibility(View.GONE);
                errView.setVisibility(View.GONE);
                convertData();
            } else {//列表为空
                noSupportView.setVisibility(View.VISIBLE);
                lineRecycler.setVisibility(View.GONE);
                errView.setVisibility(View.GONE);
            }
        } else {
            showLineState(0);
        }
    }

    protected void refreshOnResume() {
        AppLogger.logError(logTag, "onResumeFrag");
        // The engine state is read first, so the button and animation match a VPN that changed
        // while the screen was away.
        syncVpnStateFromIne();

        updateSelectedLine();
        updateLineNameText();

        //VIP鉴权信息为空时重新获取
        if (AccountUtil.getInstance().isVip(getApplicationContext())
                && System.currentTimeMillis() > AccountUtil.getInstance().getExpireTime(getApplicationContext())
                && TextUtils.isEmpty(PrefsUtil.getString(getApplicationContext(), "vpn_authority_info", ""))) {
            PrefsUtil.refreshVpnAuthority(getApplicationContext());
        }

        //根据条件选择是否测速
        if (System.currentTimeMillis() >= PrefsUtil.getLong(getApplicationContext(), "speed_type_after_vpn", 0L) && !InVpnApplication.enabled) {
            // A speed test runs only while the VPN is off and after the time stored under
            // speed_type_after_vpn; with nothing stored, the default 0 lets it run.
            SpeedTester speedTester = new SpeedTester(getApplicationContext(), InVpnApplication.enabled, ConnectParamUtil.isSmartMode(getApplicationContext()));
            speedTester.startSpeedTest(null, null, "");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // visible is true between onStart and onStop; VpnHandler loads the post-connect
        // interstitial only while it is true.
        visible = true;
    }

    /**
     * Set when an interstitial finished loading while the app was not resumed. pendingReloadFirst
     * comes from the second ad's listener and pendingReloadSecond from showInterstitialIfReady;
     * onReturnForeground reads and clears both.
     */
    private boolean pendingReloadFirst;
    private boolean pendingReloadSecond = false;

    @Override
    public void onResume() {
        super.onResume();
        refreshOnResume();
    }

    private void onReturnForeground() {
        AppLogger.logError(logTag, "后又回到前台，可以判断广告");
        // Each flag is cleared whether or not the ad was ready, so one missed showing leads to at
        // most one load call. Any exception in this block is caught and only logged.
        try {
            AppLogger.logError(logTag, "=========0========");
            if (pendingReloadFirst) {

                if (interstitialSecond.isReady() && InVpnApplication.isResumed()) {
                    interstitialSecond.load();
                }
                pendingReloadFirst = false;
            }

            AppLogger.logError(logTag, "=========1========");
            if (pendingReloadSecond) {
                AppLogger.logError(logTag, "========2=========");
                if (interstitialFirst.isReady() && InVpnApplication.isResumed()) {
                    AppLogger.logError(logTag, "=========3========");
                    interstitialFirst.load();
                }
                pendingReloadSecond = false;
            }
        } catch (Exception e) {
            AppLogger.logError(logTag, "展示广告失败");
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        visible = false;
    }

    @Override
    public void onDestroy() {
        // Undoes the registrations made in onCreate: the broadcast receiver, the LineManager
        // handler and both ad objects.
        AppLogger.logError(logTag, "Vpn fragment destroy");
        if (vpnReceiver != null) {
            unregisterReceiver(vpnReceiver);
        }
        LineManager.getInstance().unRegisterHandler("fragmentB");
        interstitialFirst.destroy();
        interstitialSecond.destroy();
        super.onDestroy();
    }

    private void convertData() {
        AppLogger.logError(logTag, "convertData()");
        // Rebuilds both lists from LineManager's current data, and every group starts collapsed.
        vpnLines.clear();
        vpnLines.addAll(LineManager.getInstance().getLines("fragmentB"));
        List<GroupLine> groups = LineManager.getInstance().getGroups("fragmentB");
        groupLines.clear();
        groupLines.addAll(groups);
        lineAdapter.notifyDataSetChanged();
        lineSwitchArrow.setBackground(ContextCompat.getDrawable(getApplicationContext(),
                R.drawable.arrow_select_line_close));

        // Speed tests run only while the VPN is off and the UI state is neither connecting nor
        // connected.
        boolean needRefresh = !InVpnApplication.enabled && vpnState != VpnState.Connecting && vpnState != VpnState.Connected;

        if (needRefresh) {
            LineManager.getInstance().startSpeedTest("fragmentB");
        }
        for (GroupLine group : groupLines) {
            group.setClientExpandZ(false);
        }
        lineAdapter.notifyDataSetChanged();
        // In manual mode, the group that holds the saved line is expanded so that line is visible.
        // A saved line that is no longer in vpnLines is left alone.
        String tab = PrefsUtil.getString(getApplicationContext(), "auto_select_tab", "TabUser");
        if ("TabUser".equals(tab)) {
            PrefsUtil.getString(getApplicationContext(), "selected_line_obj", "");
            VpnLine selectedLine = PrefsUtil.getSelectedLine(getApplicationContext());
            // position counts entries of groups. It matches the index in groupLines because
            // groupLines was just refilled from groups with every group collapsed.
            if (selectedLine != null && vpnLines.contains(selectedLine)) {
                // Example: with groups [A, B, C] and a saved line in B, the loop stops with
                // position 1, so B's lines are inserted right after B.
                GroupLine group = null;
                int position = 0;
                for (GroupLine line : groups) {
                    if (line.getGroupId() == selectedLine.getGroupId()) {
                        group = line;
                        break;
                    }
                    position++;
                }
                if (group != null) {
                    toggleGroupExpand(group, position);
                }
            }
        }
    }

    private void createChannelIfNeeded() {
        // Notification channels exist only from Android O on; on older versions nothing is
        // created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        // Channel id "vpn" is the one passed to the engine in startConnect. The channel has high
        // importance, but sound, lights and vibration are turned off.
        NotificationChannel channel = new NotificationChannel("vpn", "VPN 通知",
                NotificationManager.IMPORTANCE_HIGH);

        channel.setSound(null, null);
        channel.enableLights(false);
        channel.setVibrationPattern(new long[]{0});

        NotificationManager nm =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (nm != null) {
            nm.createNotificationChannel(channel);
        }
    }

    private void showLineState(int state) {
        // Used when lines were never requested. A missing or "cn" country code shows the line
        // error view with its retry button; any other code shows the list built from whatever
        // LineManager holds.
        String locCountryCode = DensityUtil.getCountryCode(getApplicationContext());
        if (locCountryCode == null || "cn".equalsIgnoreCase(locCountryCode)) {
            errView.setVisibility(View.VISIBLE);
            errView.setErrState(MetroErrView.STATE_LINE_ERR);
            lineRecycler.setVisibility(View.GONE);
            noSupportView.setVisibility(View.GONE);
        } else {
            lineRecycler.setVisibility(View.VISIBLE);
            noSupportView.setVisibility(View.GONE);
            errView.setVisibility(View.GONE);
            convertData();
        }
    }

    /**
     * Retry reloads the lines through LineManager, with lineHandler as the reply target;
     * lineHandler refreshes the list whichever result comes back.
     */
    MetroErrView.RetryListener retryListener = new MetroErrView.RetryListener() {
        @Override
        public void onRetry() {
            // 线路请求失败后的重试
            TaskExecutor.execute2(new Runnable() {
                @Override
                public void run() {
                    LineManager.getInstance().loadLines(getApplicationContext(), false, lineHandler);
                }
            });
        }
    };

    /**
     * Created on the main thread, so background line syncs post message 257 here in order to touch
     * views. Every message first cancels the progress shown by applyLine or by the select dialog.
     */
    private Handler mainHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (appMessage != null) {
                appMessage.cancelProgress();
            }
            switch (msg.what) {
                // 257 follows a line change: redraw the list, collapse the sheet, close the
                // dialog, then reconnect with the new line.
                case 257:
                    lineAdapter.notifyDataSetChanged();
                    setBottomSheetExpanded(false);
                    if (commonDialog != null) {
                        commonDialog.dismiss();
                    }
                    retryAfterDisconnect();
                    break;
                default:
                    break;
            }
            return true;
        }
    });

    /**
     * Receives LineManager updates for "fragmentB". what 0 redraws the list, and every message is
     * reported as handled.
     */
    private Handler fragmentHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                lineAdapter.notifyDataSetChanged();
            } else if (msg.what == 1) {

            } else if (msg.what == 2) {

            }
            return true;
        }
    });


    /**
     * Reply target of loadLines. Both result codes rebuild the visible state through refreshView,
     * which chooses between the list, the empty view and the error view.
     */
    private Handler lineHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            AppLogger.logError("#####", "收到请求线路结束的hanler,what" + msg.what);
            if (msg.what == 1) {
                refreshView();
            } else if (msg.what == 0) {
                refreshView();
            }
            return true;
        }
    });

    private boolean visible;

    /**
     * Clears the in-flight flag on any reply so loadServiceData can ask again. Only what 1 with a
     * ServiceData that carries a non-null url goes on to handleServiceData.
     */
    private Handler serviceHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            serviceRequesting = false;
            switch (msg.what) {
                case 1:
                    if (msg.obj != null) {
                        ServiceData data = (ServiceData) msg.obj;
                        if (data.getFields() != null && data.getFields().getUrl() != null)
                            handleServiceData(data);
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    });

    private void initViews() {
        appMessage = new AppMessage();

        statusBarView = findViewById(R.id.id_main_status_bar);//必须在setContentView之后调用

        vpnButton = (Button) findViewById(R.id.id_iv_vpn_btn);
        vpnButton.setText(R.string.launch);

        lineRecycler = (RecyclerView) findViewById(R.id.id_recycler_line);
        currentLineText = (TextView) findViewById(R.id.id_tv_current_line);
        lineSwitchArrow = (ImageView) findViewById(R.id.id_iv_line_switch);
        lineSwitchView = findViewById(R.id.id_rl_line_switch);
        errView = (MetroErrView) findViewById(R.id.id_line_err);
        noSupportView = findViewById(R.id.id_loc_no_support);
        // The two interstitial objects are created here, so initInterstitials and onDestroy depend
        // on this method having run.
        interstitialFirst = new MoPubInterstitial(this, "YOUR_MOPUB_AD_UNIT_ID_1");
        interstitialSecond = new MoPubInterstitial(this, "YOUR_MOPUB_AD_UNIT_ID_2");
    }

    private void bindListeners() {
        vpnButton.setOnClickListener(this);

        lineSwitchView.setOnClickListener(this);
        findViewById(R.id.id_rl_mine).setOnClickListener(this);
        findViewById(R.id.id_rl_go_vip).setOnClickListener(this);
        errView.setRetryListener(retryListener);
    }

    private void syncVpnStateFromIne() {
        // Maps engine states to the UI. States 2 (Connected) and 4 (NotConnect) also set the
        // app-wide enabled flag; states 1 (Connecting) and 3 (DisConnecting) leave it unchanged;
        // any other value changes nothing.
        AppLogger.logError(logTag, "ine is flag" + ineController.getINEState() + InVpnApplication.enabled );
        if (ineController.getINEState() == 2) {
            InVpnApplication.enabled = true;
            setVpnState(VpnState.Connected);
        } else if (ineController.getINEState() == 4) {
            InVpnApplication.enabled = false;
            setVpnState(VpnState.NotConnect);
        } else if (ineController.getINEState() == 1) {
            setVpnState(VpnState.Connecting);
        } else if (ineController.getINEState() == 3) {
            setVpnState(VpnState.DisConnecting);
        }
    }

    private void showSelectServiceDialog(final VpnLine line) {
        // Any dialog still showing is closed first, so only one CommonDlg is live. On confirm the
        // line is saved. A line with abroad 1 also runs PrefsUtil.syncSwitchLine through
        // TaskExecutor behind a progress indicator before posting 257; other lines post 257 at
        // once.
        if (commonDialog != null && commonDialog.isShowing()) {
            commonDialog.dismiss();
        }
        commonDialog = new CommonDlg(this)
                .setTitleText(getResources().getString(R.string.select_service_toast))
                .setCancelText(getResources().getString(R.string.cancel))
                .setConfirmText(getResources().getString(R.string.confirm))
                .setSureClickListener(new CommonDlg.OnSureClickListener() {
                    @Override
                    public void onSure(String str) {
                        PrefsUtil.saveSelectedLine(MainActivity.this.getApplicationContext(), line);

                        if (line.getAbroad() == 1) {
                            if (null == appMessage) {
                                appMessage = new AppMessage();
                            }
                            appMessage.showProgress(MainActivity.this, MainActivity.this.getResources().getString(R.string.intelli_module_setting));
                            TaskExecutor.execute2(new Runnable() {
                                @Override
                                public void run() {
                                    PrefsUtil.syncSwitchLine(getApplicationContext());
                                    mainHandler.sendEmptyMessage(257);
                                }
                            });
                        } else {
                            mainHandler.sendEmptyMessage(257);
                        }
                    }
                });

        commonDialog.show();
    }

    private void applyLine(VpnLine vpnLine) {
        // Same steps as the confirm path of showSelectServiceDialog, without asking. It is used
        // when the VPN is off.
        PrefsUtil.saveSelectedLine(this.getApplicationContext(), vpnLine);
        if (vpnLine.getAbroad() == 1) {
            AppLogger.logError(logTag, "switchOnConn 关闭");
            appMessage.showProgress(MainActivity.this, MainActivity.this.getResources().getString(R.string.intelli_module_setting));
            TaskExecutor.execute2(new Runnable() {
                @Override
                public void run() {
                    PrefsUtil.syncSwitchLine(getApplicationContext());
                    mainHandler.sendEmptyMessage(257);
                }
            });
        } else {
            mainHandler.sendEmptyMessage(257);
        }
    }

    private void openVip() {
        if (commonDialog != null && commonDialog.isShowing()) {
            commonDialog.dismiss();
        }
        startActivity(new Intent(this, MyVipActivity.class));
    }

    /**
     * Build.VERSION.SDK_INT is compared with KITKAT (Android 4.4). The first connect
     * only shows the line prompt dialog and sets dialog_flag. Every later connect goes straight to
     * the selected line.
     */
    private void checkDialogAndConnect() {//开启VPN
        String version = Build.VERSION.RELEASE;
        // The release string comparison is only logged; the decision below uses SDK_INT.
        AppLogger.logError(logTag, "" + version.compareTo("4.4"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if ("true".equals(PrefsUtil.getString(getApplicationContext(), "dialog_flag", "false"))) {
                updateSelectedLine();
                connectSelectedLine(selectedLine);
            } else {
                PrefsUtil.putString(getApplicationContext(), "dialog_flag", "true");
                showLinePromptDialog();
            }
        } else {
            // Below KitKat the connect is refused with a toast.
            ToastUtil.showToast(this, getString(R.string.toast_version));
        }
    }

    private void connectSelectedLine(VpnLine line) {
        //检查网络
        if (TextUtils.isEmpty(DensityUtil.getNetworkType())) {
            ToastUtil.showErrorToast(this, getString(R.string.internet_error));
            return;
        }
        // An unset tab counts as automatic selection.
        boolean isAuto = "TabOther".equalsIgnoreCase(PrefsUtil.getString(getApplicationContext(), "auto_select_tab", "TabOther"));//自动选择
        int groupId = PrefsUtil.getInt(getApplicationContext(), "KEY_AUTO_GROUP_ID", 0);
        // Connects when a line is given, or in auto mode with a positive group id. Otherwise the
        // sheet opens so the user can pick. Example: auto mode with group id 0, meaning never set,
        // opens the sheet.
        if (line != null || (isAuto && groupId > 0)) {
            connectLine(line);//选线连接
        } else {
            setBottomSheetExpanded(true);
        }
    }

    /**
     * Set by retryAfterDisconnect before it stops a running VPN. VpnHandler clears it on the
     * stopped event and starts the new connection, so a line change becomes a stop followed by a
     * connect.
     */
    private boolean restartVpnAfterStop;

    private void disconnectVpn() {
        // Only asks the engine to stop. The final NotConnect state, the EndConnectVPN event and
        // any restart come from VpnHandler when the stopped callback arrives.
        stopStatParams.clear();
        stopStatParams.put("smart_mode", ConnectParamUtil.isSmartMode(getApplicationContext()) ? 1 : 0);
        stopStatParams.put("operator", DensityUtil.getOperatorName(getApplicationContext()));
        stopStatParams.put("mcc", DensityUtil.getMcc(getApplicationContext()));
        stopStatParams.put("mnc", DensityUtil.getMnc(getApplicationContext()));
        if (selectedLine != null) {
            stopStatParams.put("line_name", AnalyticsUtil.joinLineNames(selectedLine.getLineName()));
            stopStatParams.put("line", selectedLine.getHost());
            stopStatParams.put("port", selectedLine.getPort());
        }
        setVpnState(VpnState.DisConnecting);
        ineController.disconnect(getApplicationContext());

    }

    private void connectLine(final VpnLine line) {
        // The button goes to Connecting before any check, so each failure path below must set
        // NotConnect again.
        setVpnState(VpnState.Connecting);
        if (line != null) {
            selectedLine = line;
            checkVipAndConnect(line);
        } else {
            // Lines were fetched but none exist: a toast ends the attempt. Otherwise LineManager
            // picks a line in the stored group, and the result is posted as MSG_CONNECT_RESULT so
            // vpnHandler handles it on its own thread.
            if (LineManager.getInstance().hasRequestedLines(getApplicationContext()) && !LineManager.getInstance().hasOtherLines()) {
                ToastUtil.showToast(this, getString(R.string.home_no_server));
                setVpnState(VpnState.NotConnect);
            } else {
                int autoGroupId = PrefsUtil.getInt(getApplicationContext(), "KEY_AUTO_GROUP_ID", 0);
                AppLogger.logError(logTag, "自动分组选陆：" + autoGroupId);
                LineManager.getInstance().autoSelectLineInGroup(getApplicationContext(), autoGroupId, new LineManager.LineCallback() {
                    @Override
                    public void onResult(int errCode, VpnLine vpnLine) {
                        Message msg = vpnHandler.obtainMessage();
                        msg.what = VpnHandler.MSG_CONNECT_RESULT;
                        msg.arg1 = errCode;
                        msg.obj = vpnLine;
                        vpnHandler.sendMessage(msg);
                    }
                });
            }
        }
    }

    private void checkVipAndConnect(VpnLine line) {
        // Only mode 1 lines are gated. A user id of 0 or below opens login, a non-VIP user gets
        // the purchase dialog, and both cases reset the button. Both callers pass a non-null line.
        if (line != null && line.getMode() == 1) {
            long vipId = AccountUtil.getInstance().getUserId(getApplicationContext());
            //检查是否登录
            if (vipId <= 0) {   //未登录
                startActivity(new Intent(this, LogInActivity.class));
                setVpnState(VpnState.NotConnect);
                return;
            }
            //检查是否VIP
            if (!AccountUtil.getInstance().isVip(getApplicationContext())) {    //非VIP需购买才能选择VIP节点
                showNoVipDialog();
                setVpnState(VpnState.NotConnect);
                return;
            }
        }
        prepareConnect(line);
    }

    private void prepareConnect(final VpnLine line) {
        // line_name is read from selectedLine, which both callers set to this same line before the
        // call chain reaches here.
        connectStatParams.clear();
        connectStatParams.put("smart_mode", ConnectParamUtil.isSmartMode(getApplicationContext()) ? 1 : 0);
        connectStatParams.put("operator", DensityUtil.getOperatorName(getApplicationContext()));
        connectStatParams.put("mcc", DensityUtil.getMcc(getApplicationContext()));
        connectStatParams.put("mnc", DensityUtil.getMnc(getApplicationContext()));
        connectStatParams.put("line_name", AnalyticsUtil.joinLineNames(selectedLine.getLineName()));
        connectStatParams.put("line", line.getHost());
        connectStatParams.put("port", line.getPort());

        // The host is kept both app-wide and in prefs before startConnect is handed to
        // TaskExecutor.execute2.
        InVpnApplication.connectHost = line.getHost();
        PrefsUtil.putString(getApplicationContext(), "select_url", line.getHost());
        AppLogger.logError(logTag, line.getHost());
        TaskExecutor.execute2(new Runnable() {
            @Override
            public void run() {
                startConnect(line);//开始连接
            }
        });
    }

    private void startConnect(VpnLine line) {
        // connecting stays true until VpnHandler receives its next message of any kind.
        connecting = true;//正在启动
        ConnectParam param = null;
        String confName = PrefsUtil.getRuleFileName(this.getApplication().getApplicationContext(), ineController);

        // VIP lines use the account's mode param, re-read once after an account refresh if it is
        // invalid. Other lines use the default param, fetched from the server if it is invalid.
        if (line.getMode() == 1) {//VIP账户
            param = ConnectParamUtil.getModeParam(getApplicationContext());
            if(!ConnectParamUtil.isValidParam(param)){
                ServiceClient client = new ServiceClient();
                client.refreshAccount(getApplicationContext());
                param = ConnectParamUtil.getModeParam(getApplicationContext());
            }
        } else {
            param = ConnectParamUtil.getDefaultParam(getApplicationContext());
            if(!ConnectParamUtil.isValidParam(param)){
                ServiceClient client = new ServiceClient();
                param = client.fetchConnectParam(getApplicationContext());
            }
        }

       // Still no valid param: code 4000 is reported through vpnHandler's proxy-status path, which
       // sets NotConnect, skips disconnectVpn for this code and shows ine_err_4000.
       if(!ConnectParamUtil.isValidParam(param)){
           Message msgTmp = vpnHandler.obtainMessage();
           msgTmp.what = VpnStatusDispatcher.MSG_PROXY_STATUS;
           msgTmp.arg1 = 4000;
           msgTmp.obj = "没有获得鉴权信息";
           vpnHandler.sendMessage(msgTmp);
       }else{
            // The param is pinned to this one line: a one-entry line list, smart mode off, host
            // and port set, a very high flow limit and a current flow of zero.
            List<Line> lines = new ArrayList<>();
            lines.add(new Line(line.getHost(), line.getPort()));
            param.setLines(lines);
            param.setSmart(false);
            param.setIp(line.getHost());
            param.setPort(line.getPort());

            param.setFlowLimit(999999999L);
            param.setFlowCurrent(0L);

            param.setDnsOverTcp(true);
            param.setUdpOverTcp(true);

            IneRule rules = IniParser.parseRule(confName);
            Leaf leaf = null;
            String dns = null;
            // The assignments in the condition do the work: dns ends up non-null only when the
            // rule file parses, has a DNS leaf and that leaf has a value.
            if (null != rules && null != (leaf = rules.getLeaf(IneRule.KEY_DNS)) && null != (dns = leaf.getValue())) {
            }

            if (dns == null) {
                param.setDns("8.8.8.8");
                param.setDnsType("systemdns");
            } else {
                AppLogger.logError(logTag, "规则文件中的dns:" + dns);
                param.setDns(dns);
                param.setDnsType("normaldns");
            }
            // Provider "WS", in any case, passes 2 to the engine; any other provider passes 1. The
            // notification title, content, logo, MainActivity's class name and the "vpn" channel
            // id go along.
            ineController.connect(this.getApplicationContext(), param,
                    "WS".equalsIgnoreCase(line.getProvider()) ? 2 : 1, this.getString(R.string.main_title),
                    R.drawable.logo, MainActivity.class.getName(),
                    getString(R.string.ine_notify_title),
                    getString(R.string.ine_notify_content),
                    "vpn",
                     vpnCallback);

        }
    }

    private void updateSelectedLine() {
        List<VpnLine> lines = LineManager.getInstance().getLines("fragmentB");
        VpnLine line = PrefsUtil.getSelectedLine(getApplicationContext());
        // Keeps the saved line only if LineManager's current list contains it by VpnLine.equals. A
        // line dropped from the list, an empty list or no saved line all give null.
        if (lines.size() > 0 && line != null && lines.contains(line)) {
            selectedLine = line;
        } else {
            selectedLine = null;
        }
    }

    public void checkPraise() {
        // Called on each successful connect. Its effect is to advance the consecutive-day counter
        // through updateUseDays.
        int lastLevel = PrefsUtil.getInt(getApplicationContext(), "last_praise_level", 0);
        long lastPraiseTime = PrefsUtil.getLong(getApplicationContext(), "last_praise_time", 0L);
        if (lastLevel >= 4) {
            if (System.currentTimeMillis() - lastPraiseTime > 60 * AppConstants.millisPerDay) {
            }
        } else {
            if (System.currentTimeMillis() - lastPraiseTime > 7 * AppConstants.millisPerDay) {
            }
        }
        updateUseDays();
    }

    public void checkRatingPrompt() {
        // Called when the VPN stops. The wait since the last rating is 60 days after a rating of 4
        // or more and 7 days otherwise; with no rating stored, the time 0 makes the prompt due at
        // once.
        int lastLevel = PrefsUtil.getInt(getApplicationContext(), "last_praise_level", 0);
        long lastPraiseTime = PrefsUtil.getLong(getApplicationContext(), "last_praise_time", 0L);
        boolean needPraise = false;
        if (lastLevel >= 4) {
            if (System.currentTimeMillis() - lastPraiseTime > 60 * AppConstants.millisPerDay) {
                needPraise = true;
            }
        } else {
            if (System.currentTimeMillis() - lastPraiseTime > 7 * AppConstants.millisPerDay) {
                needPraise = true;
            }
        }

        boolean showPraise = needPraise;
        if (needPraise) {
            String currentDay = TimeUtil.formatDay(System.currentTimeMillis());
            long lastConnectedTime = VpnStatusDispatcher.getInstance().getLastConnectedTime();
            // If the VPN connected less than 30 minutes ago, the prompt also needs a new day since
            // the last stop and a streak of 2, 5, 8 and so on days. seriesCount 5 gives (5-2)%3 =
            // 0, so it shows; 4 gives 2, so it does not. A second stop on the same day never shows
            // it. Otherwise the time check alone decides.
            if (System.currentTimeMillis() - lastConnectedTime < 30 * 60 * 1000L) {
                String lastConnectDay = PrefsUtil.getString(getApplicationContext(), "last_dis_connect_day", "");
                if (currentDay != null && !currentDay.equalsIgnoreCase(lastConnectDay)) {
                    int seriesCount = PrefsUtil.getInt(getApplicationContext(), "serial_use_vpn_days", 1);
                    showPraise = seriesCount > 1 && ((seriesCount - 2) % 3) == 0;
                } else {
                    showPraise = false;
                }
            }
        }
        if (showPraise) {
            showPraiseDialog();
        }
        // Today's date is stored after every stop, so a later stop on the same day finds it
        // unchanged.
        PrefsUtil.putString(getApplicationContext(), "last_dis_connect_day", TimeUtil.formatDay(System.currentTimeMillis()));
    }

    private void updateUseDays() {
        // Days are counted as whole days since the epoch. Example: stored day 100 and today 101
        // raise the streak by one; today 103 resets it to 1; today 100 leaves it unchanged. Today
        // is then stored. With nothing stored, the first call finds a large gap and sets the
        // streak to 1.
        int days = PrefsUtil.getInt(getApplicationContext(), "serial_use_vpn_days", 0);
        long lastDay = PrefsUtil.getLong(getApplicationContext(), "last_use_vpn_day", 0L);
        long currentDay = System.currentTimeMillis() / AppConstants.millisPerDay;
        long deltaDay = currentDay - lastDay;
        if (deltaDay == 1) {
            PrefsUtil.putInt(getApplicationContext(), "serial_use_vpn_days", days + 1);
        } else if (deltaDay > 1) {
            PrefsUtil.putInt(getApplicationContext(), "serial_use_vpn_days", 1);
        }
        PrefsUtil.putLong(getApplicationContext(), "last_use_vpn_day", currentDay);
    }

    /**
     * Static, holding the activity through a WeakReference, so queued messages do not keep a
     * finished activity alive. Messages that arrive after the activity is gone or finishing are
     * dropped.
     */
    private static class VpnHandler extends Handler {

        /**
         * Message code for LineManager's auto-select result, posted by connectLine.
         */
        static final int MSG_CONNECT_RESULT = 0x201;

        private final String tag = VpnHandler.class.getSimpleName();
        WeakReference<MainActivity> activityRef;

        VpnHandler(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }


        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MainActivity activity = activityRef.get();
            AppLogger.logError(tag, "what:" + msg.what + ",arg1:" + msg.arg1 + ",msg:" + msg.obj);
            if (activity != null) {
                if (activity.isFinishing()) {
                    AppLogger.logError(tag, "页面不在接受回调");
                } else {
                    // Any message ends the connecting phase that startConnect began.
                    activity.connecting = false;
                    // Started: marks the VPN on, finishes and sends the connect analytics, may run
                    // a speed test, updates the day streak and, while the screen is visible for a
                    // non-VIP user, loads the second interstitial.
                    if (msg.what == VpnStatusDispatcher.MSG_VPN_STARTED) {//连接成功
                        AppLogger.logError(tag, "启动vpn成功");
                        InVpnApplication.enabled = true;
                        activity.updateLineNameText();
                        activity.connectStatParams.put("status", 1);
                        activity.connectStatParams.put("msg", "");
                        activity.connectStatParams.put("is_auto", PrefsUtil.isAutoConnect(activity.getApplicationContext()));
                        activity.trackEvent("StartConnectVPN", activity.connectStatParams);

                        // 连接成功之后开启一次测速
                        if (System.currentTimeMillis() > PrefsUtil.getLong(activity, "speed_type_after_vpn", 0L)) {
                            SpeedTester speedTester = new SpeedTester(activity, InVpnApplication.enabled,
                                    ConnectParamUtil.isSmartMode(activity));
                            speedTester.startSpeedTest(null, null, "speed_type_after_vpn");
                        }

                        activity.setVpnState(VpnState.Connected);

                        activity.checkPraise();

                        if (activity.visible && !AccountUtil.getInstance().isVip(activity)) {
                            AppLogger.logError(tag, "连接VPN成功 加载连接VPN插屏广告");
                            activity.interstitialSecond.load();
                        }
                    } else if (msg.what == VpnStatusDispatcher.MSG_VPN_START_ERROR) {//VPN连接失败
                        activity.connectStatParams.put("status", 0);
                        activity.connectStatParams.put("code", msg.arg1);
                        activity.connectStatParams.put("msg", msg.obj != null ? String.valueOf(msg.obj) : "");
                        activity.connectStatParams.put("is_auto", PrefsUtil.isAutoConnect(activity));
                        activity.trackEvent("StartConnectVPN", activity.connectStatParams);
                        activity.setVpnState(VpnState.NotConnect);
                        activity.showErrorMessage(activity.getApplicationContext(), msg.arg1);
                        activity.resetLineName();
                        if (msg.arg1 == -1) {
                            AppLogger.logError(tag, "VPN启动失败，请重试");
                            ToastUtil.showToast(activity, R.string.vpn_start_fail);
                            activity.ineController.bindService(activity.getApplicationContext());
                        }
                    } else if (msg.what == VpnStatusDispatcher.MSG_VPN_STOPPED) {//VPN已断开
                        activity.setVpnState(VpnState.NotConnect);
                        activity.checkRatingPrompt();
                        InVpnApplication.enabled = false;
                        activity.stopStatParams.put("status", 1);
                        activity.stopStatParams.put("msg", "主动断开");
                        activity.trackEvent("EndConnectVPN", activity.stopStatParams);
                        String lastAppraiseVersion = PrefsUtil.getString(activity, "appraise_version", "");
                        if (!lastAppraiseVersion.equalsIgnoreCase(DensityUtil.getVersionName(activity))) {
                            PrefsUtil.putString(activity, "appraise_version", DensityUtil.getVersionName(activity));
                            PrefsUtil.putInt(activity, "vpn_stop_appraise_count", 1);//重置计数器
                            PrefsUtil.putInt(activity, "vpn_stop_count", 1);
                        }
                        int count = PrefsUtil.getInt(activity, "vpn_stop_count", 1);
                        AppLogger.logWarning(tag, "执行了停止VPN stopCount === " + count);

                        activity.resetLineName();
                        if (activity.restartVpnAfterStop) {
                            activity.restartVpnAfterStop = false;
                            activity.checkDialogAndConnect();//重新开启VPN
                        }
                    } else if (msg.what == VpnStatusDispatcher.MSG_PROXY_STATUS) {
                        Map<String, Object> params = new HashMap<>(16);
                        params.put("status", 0);
                        params.put("code", msg.arg1);
                        params.put("msg", msg.obj != null ? String.valueOf(msg.obj) : "");
                        params.put("smart_mode", ConnectParamUtil.isSmartMode(activity) ? 1 : 0);
                        params.put("operator", DensityUtil.getOperatorName(activity));
                        params.put("mcc", DensityUtil.getMcc(activity));
                        params.put("mnc", DensityUtil.getMnc(activity));
                        if (activity.selectedLine != null) {
                            params.put("line_name", AnalyticsUtil.joinLineNames(activity.selectedLine.getLineName()));
                            params.put("line", activity.selectedLine.getHost());
                            params.put("port", activity.selectedLine.getPort());
                        }
                        activity.trackEvent("EndConnectVPN", params);
                        if (msg.arg1 != Const.ProxyServerErrorCode.INE_PROXY_AUTH_FAILED) {
                            activity.setVpnState(VpnState.NotConnect);
                            if (msg.arg1 != 4000) {
                                activity.disconnectVpn();
                            }
                            activity.handleConnectError(msg.arg1);
                            activity.resetLineName();
                        }
                    } else if (msg.what == VpnHandler.MSG_CONNECT_RESULT) {
                        if (msg.arg1 == 1 && msg.obj != null) {//选择线路成功
                            activity.selectedLine = (VpnLine) msg.obj;
                            PrefsUtil.saveSelectedLine(activity, activity.selectedLine);
                            activity.updateLineNameText();
                            activity.checkVipAndConnect(activity.selectedLine);
                        } else {
                            activity.setVpnState(VpnState.NotConnect);
                            switch (msg.arg1) {
                                case -2://请先选择线路
                                    activity.resetLineName();
                                    ToastUtil.showToast(activity, R.string.please_first_choose);
                                    break;
                                case 0://失败
                                    activity.resetLineName();
                                    ToastUtil.showToast(activity, R.string.common_bad_net);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    private void showNoVipDialog() {
        // Confirming opens the VIP page. Any exception while building or showing the dialog is
        // caught and ignored.
        try {
            if (!isFinishing()) {
                final CommonDlg dialog = new CommonDlg(this);
                dialog.setTitleText(getString(R.string.line_switch_no_vip_note))
                        .setCancelText(getResources().getString(R.string.cancel))
                        .setConfirmText(getResources().getString(R.string.common_ok))
                        .setSureClickListener(new CommonDlg.OnSureClickListener() {
                            @Override
                            public void onSure(String str) {
                                MainActivity.this.startActivity(new Intent(MainActivity.this, MyVipActivity.class));
                                dialog.dismiss();
                            }
                        });
                if (!isFinishing()) {
                    dialog.show();
                }
            }
        } catch (Exception e) {

        }
    }

    private void updateLineNameText() {
        // A picked line shows its name whose language is "en", or empty text if it has none.
        // Without a picked line, auto mode shows the stored group name and manual mode shows a
        // please-choose prompt; an unset tab counts as auto.
        if (!isFinishing()) {
            AppLogger.logError(logTag, "setSelectLineName() + selectedLine:" + selectedLine);
            boolean isAuto = "TabOther".equalsIgnoreCase(PrefsUtil.getString(getApplicationContext(), "auto_select_tab", "TabOther"));
            if (selectedLine != null) {
                String locale = "en";
                String lineName = "";
                for (VpnLineName name : selectedLine.getLineName()) {
                    if (locale.equals(name.getLanguage())) {
                        lineName = name.getName();
                        break;
                    }
                }
                currentLineText.setText(lineName);
            } else {
                String groupName = PrefsUtil.getString(getApplicationContext(), "KEY_AUTO_GROUP_NAME", "");

                String autoText = this.getResources().getString(R.string.please_choose_en);
                currentLineText.setText(isAuto ? groupName : autoText);
            }
        }
    }

    private void resetLineName() {
        // In auto mode the auto-picked line is removed from prefs so the next connect picks again,
        // and the label falls back to the group name. Manual mode keeps the user's line.
        String tab = PrefsUtil.getString(getApplicationContext(), "auto_select_tab", "TabOther");
        if (!"TabUser".equalsIgnoreCase(tab)) {
            PrefsUtil.putString(getApplicationContext(), "selected_line_obj", "");
            String groupName = PrefsUtil.getString(getApplicationContext(), "KEY_AUTO_GROUP_NAME", "");
            currentLineText.setText(groupName);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 refreshes the label on any result and, on RESULT_OK, also reconnects
        // through retryAfterDisconnect.
        super.onActivityResult(requestCode, resultCode, data);
        if (Activity.RESULT_OK == resultCode && 0 == requestCode) {
            retryAfterDisconnect();//如果断开连接后重新连接
        }
        if (requestCode == 0) {
            updateLineNameText();
        }
    }

    private void retryAfterDisconnect() {
        // The UI is reset first; the engine state, not vpnState, decides which branch runs.
        setVpnState(VpnState.NotConnect);
        updateSelectedLine();
        // If the engine is neither connected (2) nor connecting (1), it connects now. Otherwise it
        // fills the stop analytics, flags a restart and stops the engine, and VpnHandler
        // reconnects on the stopped event.
        if (ineController.getINEState() != 2 && ineController.getINEState() != 1) {
            checkDialogAndConnect();
        } else {//已连接或正在连接
            stopStatParams.clear();
            stopStatParams.put("smart_mode", ConnectParamUtil.isSmartMode(getApplicationContext()) ? 1 : 0);
            stopStatParams.put("operator", DensityUtil.getOperatorName(getApplicationContext()));
            stopStatParams.put("mcc", DensityUtil.getMcc(getApplicationContext()));
            stopStatParams.put("mnc", DensityUtil.getMnc(getApplicationContext()));
            if (selectedLine != null) {
                stopStatParams.put("line_name", AnalyticsUtil.joinLineNames(selectedLine.getLineName()));
                stopStatParams.put("line", selectedLine.getHost());
                stopStatParams.put("port", selectedLine.getPort());
            }
            restartVpnAfterStop = true;
            ineController.disconnect(getApplicationContext());

        }
    }

    private void setVpnState(VpnState state) {

        // The button is clickable only in settled states. Connecting and DisConnecting block taps,
        // so a second request cannot start mid-transition.
        vpnState = state;
        animateVpnState(state);
        switch (vpnState) {

            case NotConnect:
                vpnButton.setText(R.string.launch);
                vpnButton.setClickable(true);
                break;
            case Connecting:
                vpnButton.setText(R.string.connecting);
                vpnButton.setClickable(false);
                break;

            case Connected:
                vpnButton.setText(R.string.disconnect);
                vpnButton.setClickable(true);
                break;

            case DisConnecting:
                vpnButton.setText(R.string.disconnecting);
                vpnButton.setClickable(false);
                break;
            default:
                break;
        }
    }

    private void animateVpnState(VpnState state) {
        // NotConnect stops on frame 130 and Connecting loops frames 1 to 35. Connected plays 36 to
        // 45 and then, 360 ms later, loops 46 to 85 only if still Connected. DisConnecting plays
        // 86 to 95, then 95 to 130 under the same check, so a late callback cannot overwrite a
        // newer state's range.
        AppLogger.logError(logTag, "set vpn state:" + state);
        switch (state) {
            case NotConnect:
                lottieView.cancelAnimation();
                lottieView.setFrame(130);
                break;
            case Connecting:
                lottieView.playAnimation();
                lottieView.setMinAndMaxFrame(1, 35);
                break;
            case Connected:
                lottieView.playAnimation();
                lottieView.setMinAndMaxFrame(36, 45);
                lottieView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (vpnState == VpnState.Connected) {
                            lottieView.setMinAndMaxFrame(46, 85);
                        }
                    }
                }, 360);
                break;
            case DisConnecting:
                lottieView.playAnimation();
                lottieView.setMinAndMaxFrame(86, 95);
                lottieView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (vpnState == VpnState.DisConnecting) {
                            lottieView.setMinAndMaxFrame(95, 130);
                        }
                    }
                }, 360);
                break;
            default:
                break;
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_iv_vpn_btn:
                AppLogger.logError(logTag, "点击Vpn");
                onVpnButtonClick();
                break;

            //点击我的
            case R.id.id_rl_mine:
                startActivity(new Intent(this, MineAty.class));
                break;

            //点击成为VIP
            case R.id.id_rl_go_vip:
                //跳转到VIP页面
                MainActivity.this.startActivity(new Intent(this, MyVipActivity.class));
                break;

            //点击线路详情
            case R.id.id_rl_line_switch:
                int state = bottomSheet.getState();//收缩状态 4  伸展状态 3
                // Tapping the bar toggles between collapsed and expanded; taps while the sheet is
                // dragging, settling or hidden do nothing.
                if (state == BottomSheetBehavior.STATE_COLLAPSED) {
                    setBottomSheetExpanded(true);
                } else if (state == BottomSheetBehavior.STATE_EXPANDED) {
                    setBottomSheetExpanded(false);
                }
                break;

            default:
                break;
        }
    }

    // 点击vpn按钮
    private void onVpnButtonClick() {
        // Engine state 2 stops and 4 starts. States 1 and 3, which are mid-transition, and any
        // other value do nothing.
        int flag = ineController.getINEState();
        if (flag == 2) {//已连接
            disconnectVpn();
        } else if (flag == 4) {
            checkDialogAndConnect();
        }
    }

    private void setBottomSheetExpanded(boolean expanded) {
        // Expanding also refreshes the list; on collapse, the sheet callback clears it.
        bottomSheet.setState(expanded ? BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_COLLAPSED);
        if (expanded)
            refreshView();
    }


    /**
     * UI states, mapped from engine states 4, 1, 2 and 3 in syncVpnStateFromIne.
     */
    public enum VpnState {
        NotConnect,
        Connecting,
        Connected,
        DisConnecting
    }

    private void handleConnectError(int error) {
        // 3031 and 3032 open the re-login screen with their own message, and 3034 shows the VIP
        // dialog. Any other code shows a toast through showErrorMessage.
        switch (error) {
            case 3031:
                ReLoginActivity.launch(this, getResources().getString(R.string.ine_err_3031));
                break;
            case 3032:
                ReLoginActivity.launch(this, getResources().getString(R.string.ine_err_3032));
                break;
            case 3034:
                showNoVipDialog();
                break;
            default:
                showErrorMessage(this.getApplicationContext(), error);
                break;
        }
    }

    private void showErrorMessage(final Context context, int errorCode) {

        int rsId;
        // Maps engine codes to string resources, and unknown codes fall back to a generic message.
        // 3030 also resyncs the UI from the engine.
        switch (errorCode) {
            case Const.StartVpnErrorCode.INE_VPN_PREPARE_NULL:
                rsId = R.string.ine_err_3004;
                break;
            case Const.StartVpnErrorCode.INE_SERVER_INIT_FAIL:
                rsId = R.string.ine_err_3006;
                break;
            case Const.StartVpnErrorCode.INE_ERROR_INE_STATE:
                rsId = R.string.ine_err_3007;
                break;
            case Const.StartVpnErrorCode.INE_DOMAIN_RESOVLE_FAIL:
                rsId = R.string.ine_err_analysis_dns;
                break;
            case Const.StartVpnErrorCode.INE_START_FAIL_VPN:
                rsId = R.string.ine_err_3012;
                break;
            case Const.StartVpnErrorCode.INE_USER_REFUSED:
                rsId = R.string.ine_err_3025;
                break;
            case 3030:
                syncVpnStateFromIne();
                rsId = R.string.ine_err_3030;
                break;
            case 3035:
                rsId = R.string.ine_err_3035;
                break;
            case 4000:
                rsId = R.string.ine_err_4000;
                break;
            default:
                rsId = R.string.ine_err_hurry_feedback;
                break;
        }
        String showText;
        // These four strings take one format argument, which is filled with the code. For example,
        // an unknown code 5001 gives the generic text with 5001 in it.
        if (rsId == R.string.ine_err_3007 || rsId == R.string.ine_err_3012
                || rsId == R.string.ine_err_3030 || rsId == R.string.ine_err_hurry_feedback) {
            showText = String.format(context.getResources().getString(rsId), String.valueOf(errorCode));
        } else {
            showText = context.getResources().getString(rsId);
        }

        AppLogger.logError(logTag, "code:" + errorCode + "msg:" + showText);
        ToastUtil.showErrorToast(context, showText);
    }

    private void loadServiceData() {
        // serviceRequesting blocks a second request until serviceHandler receives the reply.
        if (!serviceRequesting) {
            serviceRequesting = true;//避免重复请求
            ServiceClient client = new ServiceClient();
            client.requestServiceData(this, serviceHandler);
        }
    }

    private void handleServiceData(ServiceData serviceData) {
        String downloadUrl = serviceData.getFields().getUrl();
        String newVersion = serviceData.getFields().getClientVersion();

        // Needs both a url and a version. Status -1 forces the update, 1 offers it, and any other
        // status shows nothing.
        if (!TextUtils.isEmpty(downloadUrl) && !TextUtils.isEmpty(newVersion)) {
            int status = serviceData.getStatus();
            switch (status) {
                case -1:
                    showForceUpdate(newVersion, downloadUrl, serviceData.getMsg());
                    break;
                case 1:
                    showOptionalUpdate(newVersion, downloadUrl, serviceData.getMsg());
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Registered with no handler, so onReceive runs on the main thread and may touch views and
     * start connects directly.
     */
    private class VpnActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AppLogger.logError(logTag, "VpnResultReceiver接收到广播 === " + action);
            if (action.equals("cc.speedin.international.global.main.start_vpn")) {
                checkDialogAndConnect();
            } else if (action.equals("cc.speedin.international.global.main.stop_vpn")) {
                disconnectVpn();
            } else if (action.equals("cc.speedin.delta.back.front")) {
                MainActivity.this.onReturnForeground();
            }
        }
    }

    private void showForceUpdate(String newVersion, final String downloadUrl, String remark) {
        String localVersion = DensityUtil.getVersionName(getApplicationContext());
        // Shown only when the installed version name differs. setCancelable(false) stops the
        // dialog from being dismissed with back or outside taps, and confirming opens the download
        // URL.
        if (!TextUtils.equals(localVersion, newVersion)) {
            ConnectParamUtil.recordUpdatePrompt(getApplicationContext());
            final CommonDlg dlg = new CommonDlg(this);
            dlg.setCancelable(false);
            dlg.setTitleText(remark)
                    .setConfirmText(getString(R.string.common_ok))
                    .setSureClickListener(new CommonDlg.OnSureClickListener() {
                        @Override
                        public void onSure(String str) {
                            try {
                                Uri uri = Uri.parse(downloadUrl);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
            if (!isFinishing()) {
                dlg.show();
            }
        }
    }

    private void showOptionalUpdate(final String newVersion, final String downloadUrl, String remark) {
        if (!isFinishing()) {
            // Skipped when the new version is the one the user chose to ignore or is already
            // installed. Ignore stores the version so later checks skip it; Later does nothing.
            String ignoreVersion = PrefsUtil.getString(this, "ignore_check_update", "");
            if (!TextUtils.equals(ignoreVersion, newVersion)) {
                String localVersion = DensityUtil.getVersionName(this);
                if (!TextUtils.equals(localVersion, newVersion)) {
                    MainTabDialog tabDialog = new MainTabDialog(this);
                    tabDialog.setDialogModel(MainTabDialog.DialogType.NewVersion)
                            .setContentText(remark)
                            .setNewVersionClickListener(new MainTabDialog.OnNewVersionClickListener() {
                                @Override
                                public void onSure() {
                                    try {
                                        Uri uri = Uri.parse(downloadUrl);
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onLater() {

                                }

                                @Override
                                public void onIgnore() {
                                    PrefsUtil.putString(MainActivity.this.getApplicationContext(), "ignore_check_update", newVersion);
                                }
                            });
                    tabDialog.show();
                }
            }
        }
    }

    private void showPraiseDialog() {
        if (!isFinishing()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            final PraiseMetroFrag praiseFrag = PraiseMetroFrag.newInstance();
            praiseFrag.setStarListener(new PraiseMetroFrag.StarSelectedListener() {
                @Override
                public void onStarSelected(final int stars) {
                    // The star choice is handled 100 ms later on a new handler. Below 4 stars the
                    // feedback fragment opens; 4 or more opens the app's store page and logs
                    // ReviewPopup. The stored level and time then set the wait in
                    // checkRatingPrompt.
                    Handler handler = new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            switch (msg.what) {
                                case 1:
                                    if (!isFinishing()) {
                                        praiseFrag.dismiss();
                                        if (stars < 4) {
                                            showFeedback(stars);
                                        } else {
                                            String url = "https://play.google.com/store/apps/details?id=cc.dorledex.major1";
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

                                            Map<String, Object> map = new HashMap<>();
                                            map.put("stars", stars);
                                            map.put("feedback", false);
                                            AnalyticsUtil.logEvent(getApplicationContext(), "ReviewPopup", map);
                                        }

                                        PrefsUtil.putInt(getApplicationContext(), "last_praise_level", stars);
                                        PrefsUtil.putLong(getApplicationContext(), "last_praise_time", System.currentTimeMillis());

                                    }
                                    break;
                                default:
                                    break;
                            }
                            return true;
                        }
                    });
                    handler.sendEmptyMessageDelayed(1, 100);
                }
            });
            try {
                transaction.add(praiseFrag, "praiseFrag");
                // commitAllowingStateLoss lets the fragment be added even after the activity saved
                // its state, where commit would throw.
                transaction.commitAllowingStateLoss();
            } catch (Exception e) {
                AppLogger.logError(logTag, "fragment show err");
            }
        }
    }

    private void showFeedback(int stars) {
        if (!isFinishing()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Adds the feedback fragment with the chosen star count and no listener.
            final FeedbackFrag feedbackFrag = FeedbackFrag.newInstance(stars);
            feedbackFrag.setFeedbackListener(null);
            try {
                transaction.add(feedbackFrag, "feedbackFrag");
                transaction.commitAllowingStateLoss();
            } catch (Exception e) {
                AppLogger.logError(logTag, "feedback fragment show err");
            }
        }
    }

    private void initInterstitials() {
        // Listeners are attached before any load, so start-load callbacks record the platform and
        // code. Only non-VIP users load the first ad.
        interstitialFirst.setInterstitialAdListener(interstitialListener);
        interstitialSecond.setInterstitialAdListener(secondInterstitialListener);

        if (!AccountUtil.getInstance().isVip(this.getApplicationContext())) {
            AppLogger.logError(logTag, "用户不是VIP，开始展示广告");
            interstitialFirst.load();
        }
    }

    /**
     * 展示第一个插屏
     */
    private void showInterstitialIfReady() {
        AppLogger.logError(logTag, "======开始展示广告=====");
        // Only an ad that is ready is considered. When resumed it is shown. When not resumed,
        // pendingReloadSecond is set for onReturnForeground and a missed show is recorded. When
        // finishing, only the missed show is recorded.
        if (null != interstitialFirst && interstitialFirst.isReady()) {
            AppLogger.logError(logTag, "======0===0========");
            if (!isFinishing()) {
                AppLogger.logError(logTag, "====0=====1========");
                if (InVpnApplication.isResumed()) {
                    AppLogger.logError(logTag, "==0=======2========");
                    interstitialFirst.show();
                } else {
                    AppLogger.logError(logTag, "===0======3========");
                    pendingReloadSecond = true;
                    trackAdShow(interstitialListener.getPlatform(), interstitialListener.getCode(), true);
                }
            } else {
                AppLogger.logError(logTag, "=====0====4========");
                trackAdShow(interstitialListener.getPlatform(), interstitialListener.getCode(), true);
            }
        }
    }
}
