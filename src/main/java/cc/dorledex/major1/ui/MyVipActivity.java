/*
 * Runs the membership screen. It shows the user's VIP status and remaining time, offers a
 * horizontal list of goods to buy, and drives the Google Play purchase of the item the user picks.
 * Blocking server calls run on TaskExecutor workers and post Message codes to one Handler per
 * step, and those Handler callbacks update the UI on the main thread. A purchase moves through
 * these steps: item click, optional login, subscription checks (Play, then server), place order
 * (payResultHandler), pay order (orderInfoHandler), Play purchase, server verification
 * (verifyResultHandler), and finally a user status refresh (loginCheckHandler). The steps pass
 * data through shared fields such as selectedGoods, orderCode, orderFields, payPlatform,
 * googlePayType and the discount state, so each step depends on the fields that earlier steps have
 * set. Analytics events are sent along the way, and several of them fill the shared eventParams
 * map.
 */
package cc.dorledex.major1.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cc.dorledex.major1.BaseActivity;
import cc.dorledex.major1.R;
import cc.dorledex.major1.adapter.VipGoodsAdapter;
import cc.dorledex.major1.common.ServiceClient;
import cc.dorledex.major1.common.util.AccountUtil;
import cc.dorledex.major1.common.util.AnalyticsUtil;
import cc.dorledex.major1.common.util.AppLogger;
import cc.dorledex.major1.common.util.ConnectParamUtil;
import cc.dorledex.major1.common.util.DensityUtil;
import cc.dorledex.major1.common.util.JsonUtils;
import cc.dorledex.major1.common.util.OrderUtils;
import cc.dorledex.major1.common.util.PrefsUtil;
import cc.dorledex.major1.common.util.PropertyUtils;
import cc.dorledex.major1.common.util.ServicePath;
import cc.dorledex.major1.common.util.TaskExecutor;
import cc.dorledex.major1.common.util.TimeUtil;
import cc.dorledex.major1.common.util.ToastUtil;
import cc.dorledex.major1.common.util.googlepayutil.GooglePayHelper;
import cc.dorledex.major1.common.util.googlepayutil.PurchaseResult;
import cc.dorledex.major1.entity.Category;
import cc.dorledex.major1.entity.Fields;
import cc.dorledex.major1.entity.Goods;
import cc.dorledex.major1.entity.GoodsForReq;
import cc.dorledex.major1.entity.GooglePayExtra;
import cc.dorledex.major1.entity.OrderClient;
import cc.dorledex.major1.entity.OrderFields;
import cc.dorledex.major1.entity.Property;
import cc.dorledex.major1.entity.RepMsg;
import cc.dorledex.major1.entity.ServiceData;
import cc.dorledex.major1.entity.Sku;
import cc.dorledex.major1.entity.Subscription;
import cc.dorledex.major1.entity.VerifyData;
import cc.dorledex.major1.ui.login.LoginManager;
import cc.dorledex.major1.ui.main.FeedbackFrag;
import cc.dorledex.major1.ui.main.PraiseMetroFrag;
import cc.dorledex.major1.ui.user.ReLoginActivity;
import cc.dorledex.major1.view.AppMessage;
import cc.dorledex.major1.view.sweetalert.CommonDlg;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import org.json.JSONObject;

/**
 * Handles clicks itself through onClick, which serves the action-bar back arrow and the
 * restore-purchase text. Goods taps arrive separately through goodsItemListener.
 */
public class MyVipActivity extends BaseActivity implements View.OnClickListener {
    private View statusBarView;
    private View currentVipLayout;
    private ImageView vipProfileView;
    private View nonVipLayout;
    private RecyclerView goodsRecycler;
    private VipGoodsAdapter goodsAdapter;

    /**
     * goodsList holds every goods item loaded from the server or from the prefs cache.
     * displayGoods is the filtered subset that the adapter renders. initGoodsList hands
     * displayGoods to the adapter as the same instance, so it must be changed in place with clear
     * and add and never reassigned, or the adapter would keep drawing the old list.
     */
    private List<Goods> goodsList = new ArrayList<>();
    private List<Goods> displayGoods = new ArrayList<>();
    /**
     * Set by onGoodsSelected and read by every later purchase step and analytics event. It is not
     * cleared when a flow ends, so it keeps the last tapped item.
     */
    private Goods selectedGoods;
    private GooglePayHelper googlePayHelper;

    /**
     * Both objects are built in payOrder from the placed order's id and code. orderFields is later
     * handed to OrderUtils.verifyPay once the Play purchase succeeds.
     */
    private OrderClient orderClient;
    private AppMessage appMessage;
    /**
     * Filled by subscriptionHandler and only ever appended to, so entries from earlier server
     * queries in this screen stay in the list for later checks.
     */
    private List<Subscription> subscriptions = new ArrayList<>();
    private UserInfoReceiver refreshReceiver;
    /**
     * Shared by trackEnterPayment and the ConfirmPayment reports in several handlers. Each user
     * clears it before filling it, so fields from one event do not leak into the next.
     */
    private HashMap<String, Object> eventParams = new HashMap<>();
    /**
     * Stays at -1 until loadCategoryList picks the first child category of the root. Once it is
     * above 0, later loads skip the category request and fetch goods directly.
     */
    private long categoryId = -1;
    /**
     * Reset to "" at the start of each order request and set from the placed order on success.
     * ConfirmPayment events include it only when it is non-empty.
     */
    private String orderCode = "";

    /**
     * payResultHandler sets payPlatform to "GOOGLE" before calling payOrder, and handlePayResult
     * checks it. payAccount is cleared before each purchase and filled from the Play result intent
     * in readGoogleAccount.
     */
    private String payPlatform = "";
    private String payAccount = "";
    /**
     * Both come from the pay-order response in handlePayResult. salePrice falls back to 0 when the
     * text does not parse. Both are passed on to verifyPay.
     */
    private double salePrice;
    private String currencyName = "";
    /**
     * The "orderId" field of the purchase JSON, extracted by parseOrderId. launchGooglePay resets
     * it to "" so an earlier purchase's id is never reported.
     */
    private String tradeId;
    /**
     * Holds either "subs" or "inapp". It is kept in a field so that resourceHandler can still
     * launch the purchase after a public key has been fetched asynchronously.
     */
    private String googlePayType;//google方式读取

    private OrderFields orderFields;
    private TextView vipEndTimeView;
    /**
     * The discount state is reset in onGoodsSelected, and requestOrder then sets discountType to
     * discountTypeFirst. The handlers report discountPriceFirst with discount_way 2 and
     * discountPriceSecond with discount_way 1, and report 0 when discountType is -1.
     */
    private double discountPriceFirst;
    private double discountPriceSecond;
    private int discountType = -1;
    private final int discountTypeFirst = 0;
    private final int discountTypeSecond = 1;
    /**
     * The field starts true and is not reassigned in this class, so filterGoods, onGoodsSelected
     * and payResultHandler take their GOOGLE branches.
     */
    private boolean googleOnly = true;
    /**
     * Read from prefs and decoded in initData. fetchPayResource may overwrite it from a worker
     * thread when the server returns a non-empty key.
     */
    private String googlePublicKey;

    /**
     * position indexes displayGoods. An anonymous user is logged in first, and the item is
     * selected only when login reports 1. Any other login result is only logged and the tap is
     * dropped.
     */
    VipGoodsAdapter.OnGoodsClickListener goodsItemListener = new VipGoodsAdapter.OnGoodsClickListener() {
        @Override
        public void onGoodsClick(final int position, Goods goods) {
            if (!AccountUtil.getInstance().isLoggedIn(getApplicationContext())) {
                showProgress(true);
                LoginManager.getInstance().login(getApplicationContext(), new LoginManager.LoginListener() {
                    @Override
                    public void onResult(int result, String msg) {
                        showProgress(false);
                        if (result == 1) {
                            onGoodsSelected(position);
                        } else {
                            AppLogger.logError(logTag, "错误信息：" + msg);
                        }
                    }
                });
            } else {
                onGoodsSelected(position);
            }
        }
    };

    /**
     * Receives the outcome of requestOrderOnServer. Code 1 carries the placed order's Fields, and
     * every other code is a failure. After the switch, every outcome is reported as GenerateOrder
     * and GenerateOrderDetail, so failed orders are counted too.
     */
    private Handler payResultHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            showProgress(false);
            switch (msg.what) {
                // Code -5 sends the user to the re-login screen without any toast.
                case -5:
                    ReLoginActivity.start(MyVipActivity.this);
                    break;
                case 1:
                    Fields fields = (Fields) msg.obj;
                    AppLogger.logError(logTag, "订单信息：" + msg.obj);
                    if (fields != null) {
                        orderCode = fields.getOrderCode();
                    }
                    // payPlatform must be set before payOrder runs, because handlePayResult only
                    // starts a Play purchase when payPlatform equals "GOOGLE".
                    if (googleOnly) {
                        payPlatform = "GOOGLE";
                        AppLogger.logError(logTag, "orderInfo:" + fields);
                        payOrder("GOOGLE", fields);
                    }
                    break;
                case 258:
                    ToastUtil.show(MyVipActivity.this, getString(R.string.common_bad_server));
                    break;
                case 4097:
                    ToastUtil.show(MyVipActivity.this, getString(R.string.common_bad_net));
                    break;
                // Code 8193 shows nothing, but it is still reported by the tracking below.
                case 8193:
                    break;
                // Any other code is a server status, with the server's message in obj, and is
                // shown through PrefsUtil.showError.
                default:
                    PrefsUtil.showError(MyVipActivity.this, (String) msg.obj);
                    break;
            }
            Map<String, Object> data = new HashMap<>(16);
            // This local variable shadows the orderCode field. It stays empty on failure, so
            // GenerateOrderDetail sends an empty order code for failed orders.
            String orderCode = "";
            if (msg.what == 1) {
                data.put("status", 1);
                data.put("msg", "");
                Fields fields = (Fields) msg.obj;
                if (fields != null && fields.getOrderCode() != null) {
                    orderCode = fields.getOrderCode();
                    data.put("order_code", fields.getOrderCode());
                }
            } else {
                data.put("status", 0);
                data.put("msg", String.valueOf(msg.obj));
            }
            try {
                if (selectedGoods != null) {
                    double goodsPrice = 0;
                    // Only the first SKU's discount price counts as the goods price, and a price
                    // that doesn't parse, or goods without SKUs, are reported as 0.
                    if (selectedGoods.getSkues() != null && selectedGoods.getSkues().size() > 0 && selectedGoods.getSkues().get(0) != null) {
                        try {
                            goodsPrice = Double.valueOf(selectedGoods.getSkues().get(0).getDiscountPrice());
                        } catch (Exception e) {
                            goodsPrice = 0;
                        }
                    }
                    double discountPrice = 0;
                    int discountWay = 0;
                    // A worked case: requestOrder set discountType to discountTypeFirst and
                    // onGoodsSelected reset discountPriceFirst to 0, so discount_price is 0 and
                    // discount_way is 2. A first SKU priced "12.50" gives goods_price 12.5 and
                    // pay_price 12.5 - 0 = 12.5.
                    if (discountType == discountTypeFirst) {
                        discountPrice = discountPriceFirst;
                        discountWay = 2;
                    } else if (discountType == discountTypeSecond) {
                        discountPrice = discountPriceSecond;
                        discountWay = 1;
                    }
                    data.put("discount_price", discountPrice);
                    data.put("discount_way", discountWay);
                    data.put("goods_quantity", 1);
                    data.put("goods_price", goodsPrice);
                    data.put("pay_price", (goodsPrice - discountPrice));
                }
                // The event is sent even when selectedGoods is null, carrying only status and msg.
                // An exception while building the map is logged, and then GenerateOrder is not
                // sent.
                trackEvent("GenerateOrder", data);
            } catch (Exception e) {
                AppLogger.logError(logTag, "pre data err");
            }
            // For failure codes, obj is cast to String. Codes 258 and 4097 carry no obj, so their
            // detail event has a null msg.
            trackGenerateOrderDetail(msg.what, msg.what == 1 ? "" : (String) msg.obj, orderCode);
            return true;
        }
    });

    /**
     * Receives the result of payOrder. On success, handlePayResult starts the purchase. Each
     * failure is also reported as ConfirmPayment with status 0, because no purchase will follow.
     * Here 257 is the code for no response.
     */
    private Handler orderInfoHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            showProgress(false);
            switch (msg.what) {
                case 1:
                    handlePayResult((Fields) msg.obj);
                    break;
                case 257:
                    eventParams.clear();
                    eventParams.put("status", 0);
                    eventParams.put("msg", getString(R.string.common_bad_net));
                    trackConfirmPayment(eventParams);
                    ToastUtil.show(MyVipActivity.this, getString(R.string.common_bad_net));
                    break;
                case 258:
                    eventParams.clear();
                    eventParams.put("status", 0);
                    eventParams.put("msg", getString(R.string.common_bad_server));
                    trackConfirmPayment(eventParams);
                    ToastUtil.show(MyVipActivity.this, getString(R.string.common_bad_server));
                    break;
                case -5:
                    eventParams.clear();
                    eventParams.put("status", 0);
                    eventParams.put("msg", msg.obj != null ? String.valueOf(msg.obj) : "");
                    trackConfirmPayment(eventParams);
                    ReLoginActivity.start(MyVipActivity.this);
                    break;
                default:
                    eventParams.clear();
                    eventParams.put("status", 0);
                    eventParams.put("msg", msg.obj != null ? String.valueOf(msg.obj) : "");
                    trackConfirmPayment(eventParams);
                    PrefsUtil.showError(MyVipActivity.this, (String) msg.obj);
                    break;
            }
            return true;
        }
    });

    /**
     * Receives the result that OrderUtils.verifyPay posts after a Play purchase. A successful
     * verification may open the rating dialog when PrefsUtil allows it.
     */
    private Handler verifyResultHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            showProgress(false);
            switch (msg.what) {
                case 1:
                    if (PrefsUtil.shouldShowPraise(getApplicationContext())) {
                        showPraiseDialog();
                    }
                    break;
                case -5:
                    ReLoginActivity.start(MyVipActivity.this);
                    break;
                case 257:
                    ToastUtil.show(MyVipActivity.this, getString(R.string.common_bad_net));
                    break;
                default:
                    PrefsUtil.showError(MyVipActivity.this, (String) msg.obj);
                    break;
            }
            // Every outcome, success or not, refreshes the account from the server.
            // loginCheckHandler then redraws the VIP section, so the new end time appears right
            // after a purchase.
            checkLoginState();
            eventParams.clear();
            if (msg.what == 1) {
                eventParams.put("status", 1);
                eventParams.put("msg", "");
            } else {
                eventParams.put("status", 0);
                eventParams.put("msg", String.valueOf(msg.obj));
            }
            trackConfirmPayment(eventParams);
            return true;
        }
    });

    /**
     * Receives the result of loadCategoryList or loadGoods. The isFinishing guard keeps a late
     * reply from touching the adapter of an activity that is closing.
     */
    private Handler goodsListHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            showProgress(false);
            if (!isFinishing()) {
                switch (msg.what) {
                    case 1:
                        // loadGoods filled goodsList on the worker thread; displayGoods, the
                        // adapter's list, is refilled here on the UI thread before the redraw.
                        filterGoods(goodsList);
                        goodsAdapter.notifyDataSetChanged();
                        break;
                    case 4097:
                        ToastUtil.show(MyVipActivity.this, getString(R.string.common_bad_net));
                        break;
                    case 4098:
                        ToastUtil.show(MyVipActivity.this, getString(R.string.common_bad_server));
                        break;
                    case 8193:
                    case 12289:
                        break;
                    default:
                        PrefsUtil.showError(MyVipActivity.this, (String) msg.obj);
                        break;
                }
                // Any code but 1 falls back to the cached goods JSON, whatever its age. This
                // includes 12289, which loadGoods posts for an empty goods list. When the cache is
                // empty or does not parse, the list on screen stays as it was.
                if (msg.what != 1) {
                    String localGoods = PrefsUtil.getString(MyVipActivity.this, "local_vip_goods", "");
                    if (!TextUtils.isEmpty(localGoods)) {
                        List<Goods> localGoodsList = JsonUtils.jsonToList(localGoods, Goods[].class);
                        if (localGoodsList != null && localGoodsList.size() > 0) {
                            goodsList.clear();
                            goodsList.addAll(localGoodsList);
                            fixGoodsCodes();
                            filterGoods(goodsList);
                            goodsAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            return true;
        }
    });

    /**
     * Used by checkVipExpiry and checkLoginState. Code 1 redraws the VIP section, -5 asks for
     * re-login, and any other code is ignored without a message.
     */
    private Handler loginCheckHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            showProgress(false);
            if (msg.what == 1) {
                refreshVipStatus();
            } else if (msg.what == -5) {
                ReLoginActivity.start(MyVipActivity.this);
            }
            return true;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters. bindViews must run before initGoodsList and adjustStatusBar, which
        // use the views it finds. initGoodsList must run before initData, because loadLocalGoods
        // may call notifyDataSetChanged on the adapter at once.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myvip);
        bindViews();
        initGoodsList();
        adjustStatusBar();
        initData();
        // Refreshes the account from the server when the stored VIP end time has passed.
        checkVipExpiry();
    }

    @Override
    protected void onResume() {
        // The VIP section is redrawn every time the screen returns, for example after the re-login
        // screen closes. Any exception, including one from super.onResume, is only logged.
        try {
            super.onResume();
            refreshVipStatus();
        } catch (Exception e) {
            AppLogger.logError(logTag, "onresume err");
        }
    }

    @Override
    public void onContentChanged() {

    }

    /**
     * On API 19 and above the status bar becomes translucent, and the placeholder view is given
     * the status bar's height so the content below it is not covered.
     */
    protected void adjustStatusBar() {
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            //调整状态栏。
            android.view.ViewGroup.LayoutParams params = statusBarView.getLayoutParams();
            params.height = DensityUtil.getStatusBarHeight(getBaseContext());
        }
    }

    /**
     * Caches the views the screen updates and routes the back and restore clicks to onClick.
     * appMessage is created here, so showProgress calls made later in onCreate have a dialog
     * helper to use.
     */
    private void bindViews() {
        statusBarView = findViewById(R.id.id_vip_status_bar);
        currentVipLayout = findViewById(R.id.id_rl_current_vip);
        vipProfileView = (ImageView) findViewById(R.id.id_iv_vip_profile);
        nonVipLayout = findViewById(R.id.id_rl_non_vip);
        goodsRecycler = (RecyclerView) findViewById(R.id.id_recycler_goods_list);
        ImageView actionBackView = (ImageView) findViewById(R.id.actionbar_title_back);
        actionBackView.setImageResource(R.drawable.back_white);
        actionBackView.setOnClickListener(this);
        findViewById(R.id.id_tv_restore).setOnClickListener(this);
        vipEndTimeView = (TextView) findViewById(R.id.id_vip_end_time_valid);
        appMessage = new AppMessage();

        TextView titleView = (TextView) findViewById(R.id.actionbar_title);
        titleView.setText(R.string.my_vip);
        titleView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
    }

    private void initGoodsList() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        goodsRecycler.setLayoutManager(linearLayoutManager);
        // The adapter receives displayGoods itself, which is why filterGoods rebuilds that list in
        // place.
        goodsAdapter = new VipGoodsAdapter(this, displayGoods);
        goodsAdapter.setListener(goodsItemListener);
        goodsRecycler.setAdapter(goodsAdapter);
        // 1: horizontal over-scroll
        OverScrollDecoratorHelper.setUpOverScroll(goodsRecycler, 1);
    }

    /**
     * Shows goods from cache or server, checks this user's pending orders, listens for user-info
     * refresh broadcasts, and prepares Play billing with the stored public key.
     */
    private void initData() {
        loadLocalGoods();
        long userId = AccountUtil.getInstance().getUserId(this);
        OrderUtils.verifyPendingOrders(this, userId);
        IntentFilter intentFilter = new IntentFilter();
        // The receiver registered here is unregistered in onDestroy.
        intentFilter.addAction("cc.speedin.international.global.receiver_refresh_user_info");
        refreshReceiver = new UserInfoReceiver();
        registerReceiver(refreshReceiver, intentFilter);

        if (AccountUtil.getInstance().isLoggedIn(getApplicationContext())) {
            // Pay resources are refreshed only for a logged-in user and only when
            // PrefsUtil.needsUpdate judges the stored update time stale. Argument 0 means the
            // result is saved but no purchase starts.
            long theLastResourceUpdateTime = PrefsUtil.getLong(getApplicationContext(), "key_pay_resource_update", 0L);
            boolean shouldUpdate = PrefsUtil.needsUpdate(theLastResourceUpdateTime);
            if (shouldUpdate) {
                fetchPayResource(0);
            }
        }

        // The key is stored encoded in prefs and is empty when it has never been saved. In that
        // case handlePayResult fetches it before the purchase.
        googlePublicKey = PrefsUtil.decode(PrefsUtil.getString(getApplicationContext(), "key_pay_google_public_key", ""), false);
        googlePayHelper = new GooglePayHelper();
        googlePayHelper.init(MyVipActivity.this, googlePublicKey);
    }

    /**
     * The cache lives for 86,400,000 ms, which is 24 hours. Goods saved 25 hours ago trigger a
     * server load, while goods saved 2 hours ago are used as they are. An empty string, unparsable
     * JSON or an empty list also fall back to the server.
     */
    private void loadLocalGoods() {
        if (System.currentTimeMillis() > PrefsUtil.getLong(MyVipActivity.this, "last_time_local_vip_goods", 0L) + 86400000L) {
            loadCategoryList();
        } else {
            String localGoods = PrefsUtil.getString(this, "local_vip_goods", "");
            if (TextUtils.isEmpty(localGoods)) {
                loadCategoryList();
            } else {
                List<Goods> localGoodsList = JsonUtils.jsonToList(localGoods, Goods[].class);
                if (localGoodsList != null && localGoodsList.size() > 0) {
                    goodsList.clear();
                    goodsList.addAll(localGoodsList);
                    fixGoodsCodes();
                    Collections.sort(goodsList);
                    filterGoods(goodsList);
                    goodsAdapter.notifyDataSetChanged();
                } else {
                    loadCategoryList();
                }
            }
        }
    }

    /**
     * Rewrites every occurrence of "major" in each goods code to "major1"; replaceAll takes a
     * regex, which is literal here. loadGoods caches the list before this runs, so the cache keeps
     * the codes as received, and each load into goodsList applies the rewrite once. The rewritten
     * code is the product code given to the Play helper.
     */
    private void fixGoodsCodes() {
        if (goodsList.size() > 0) {
            for (Goods goods : goodsList) {
                if (goods != null && goods.getGoodsCode() != null) {
                    goods.setGoodsCode(goods.getGoodsCode().replaceAll("major", "major1"));
                }
            }
        }
    }

    /**
     * 筛选可显示的商品：仅支持GOOGLE时只保留GOOGLE商品，否则去掉只支持GOOGLE的商品
     */
    private void filterGoods(List<Goods> goodsList) {
        // A null or empty input leaves displayGoods untouched, so an empty load never blanks the
        // list on screen. The parameter shadows the goodsList field.
        if (goodsList != null && goodsList.size() > 0) {
            displayGoods.clear();
            for (Goods goods : goodsList) {
                if (googleOnly) {
                    if (goods.getPayPlatform().contains("GOOGLE")) {
                        displayGoods.add(goods);
                    }
                } else {
                    // A platform string that contains "GOOGLE" and is at most 6 characters long
                    // can only be "GOOGLE" itself. So "GOOGLE" alone is removed, while a longer
                    // multi-platform value that includes "GOOGLE" is kept.
                    boolean removeOnly = goods.getPayPlatform().contains("GOOGLE") && goods.getPayPlatform().length() <= 6;
                    if (!removeOnly) {
                        displayGoods.add(goods);
                    }
                }
            }
        }
    }

    /**
     * Starts a purchase for the tapped row. The discount state is reset first, so nothing from an
     * earlier selection is reported for this order.
     */
    private void onGoodsSelected(int position) {
        if (displayGoods != null) {
            selectedGoods = displayGoods.get(position);
            discountPriceFirst = 0;
            discountPriceSecond = 0;
            discountType = -1;
            trackBuyGoodsDetail();
            // Subscription goods are checked against Play and then against the server before an
            // order is placed, so an existing subscription is not bought twice. One-time goods are
            // ordered directly.
            if (googleOnly) {
                showProgress(true);
                if (isSubscriptionGoods(selectedGoods)) {
                    queryGoogleSubscription();
                } else {
                    requestOrder();
                }
            } else {
                AppLogger.logError(logTag, "not support goods");
            }
        }
    }

    //查询google订阅
    private void queryGoogleSubscription() {
        // Every failure hides the progress dialog and shows the Play payment error. When Play
        // reports no subscription, the progress stays up, because the server query and the order
        // continue the flow.
        if (googlePayHelper.isSetupDone()) {
            if (googlePayHelper.isSubscriptionsSupported()) {
                googlePayHelper.queryOwnedSubscription(selectedGoods.getGoodsCode(), new GooglePayHelper.SubscriptionCallback() {
                    @Override
                    public void onQueryResult(int result, boolean hasSub, boolean autoRenew) {
                        if (result == 1) {
                            if (hasSub) {
                                AppLogger.logError(logTag, "已经订阅过订单");
                                if (autoRenew) {
                                    ToastUtil.showMessage(MyVipActivity.this, R.string.vip_has_sub);
                                } else {
                                    ToastUtil.showMessage(MyVipActivity.this, R.string.vip_sub_no_auto);
                                }
                                showProgress(false);
                            } else {
                                //重新查询服务器
                                AppLogger.logError(logTag, " This Google play account doesn't have sub,query metro server");
                                querySubscription();

                            }
                        } else {
                            showProgress(false);
                            AppLogger.logError(logTag, "查询订单失败");
                            ToastUtil.showMessage(MyVipActivity.this, R.string.my_vip_google_play_pay_err);
                        }
                    }
                });
            } else {
                showProgress(false);
                ToastUtil.showMessage(MyVipActivity.this, R.string.my_vip_google_play_pay_err);
            }
        } else {
            AppLogger.logError(logTag, "初始化SDK失败");
            showProgress(false);
            ToastUtil.showMessage(MyVipActivity.this, R.string.my_vip_google_play_pay_err);
        }
    }

    /**
     * A worked case: when no end time was ever stored, the value is 0, and 0 minus now is
     * negative, so the account is refreshed. An end time 10 minutes ahead is far more than 1000 ms
     * away, so nothing is requested.
     */
    private void checkVipExpiry() {
        if (AccountUtil.getInstance().isLoggedIn(getApplicationContext())) {
            long vipEndTime = PrefsUtil.getLong(getApplicationContext(), "user_vip_end_time", 0L);
            if (vipEndTime - System.currentTimeMillis() < 1000) {//过期
                new ServiceClient().refreshUserStatus(this, loginCheckHandler);
            }
        }
    }

    /**
     * Chooses between the VIP panel with its remaining time and end date, and the non-VIP panel. A
     * user who is not logged in is treated as non-VIP.
     */
    private void refreshVipStatus() {
        if (AccountUtil.getInstance().isLoggedIn(getApplicationContext())) {
            long vipEndTime = PrefsUtil.getLong(getApplicationContext(), "user_vip_end_time", 0L);
            boolean isVipNow = AccountUtil.getInstance().isVip(getApplicationContext());
            if (isVipNow) {
                nonVipLayout.setVisibility(View.GONE);
                currentVipLayout.setVisibility(View.VISIBLE);
                vipProfileView.setVisibility(View.VISIBLE);
                // The remaining milliseconds, end time minus now, go to TimeUtil, and its callback
                // fills the three value and unit pairs of the countdown.
                TimeUtil.formatRemainTime(getApplicationContext(), vipEndTime - System.currentTimeMillis(), new TimeUtil.OnTimeFormatListener() {
                    @Override
                    public void onFormat(String valueA, String unitA, String valueB, String unitB, String valueC, String unitC) {
                        ((TextView) findViewById(R.id.id_time_a)).setText(valueA);
                        ((TextView) findViewById(R.id.id_time_a_unit)).setText(unitA);
                        ((TextView) findViewById(R.id.id_time_b)).setText(valueB);
                        ((TextView) findViewById(R.id.id_time_b_unit)).setText(unitB);
                        ((TextView) findViewById(R.id.id_time_c)).setText(valueC);
                        ((TextView) findViewById(R.id.id_time_c_unit)).setText(unitC);
                    }
                });
                vipEndTimeView.setText(TimeUtil.formatDate(vipEndTime));
            } else {
                nonVipLayout.setVisibility(View.VISIBLE);
                currentVipLayout.setVisibility(View.GONE);
                vipProfileView.setVisibility(View.GONE);
            }
        } else {
            nonVipLayout.setVisibility(View.VISIBLE);
            currentVipLayout.setVisibility(View.GONE);
            vipProfileView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.actionbar_title_back:
                finish();
                break;
            case R.id.id_tv_restore:
                restorePurchase();
                break;
        }
    }

    /**
     * The progress dialog is shown on the UI thread, and the order is placed on a worker because
     * requestOrderOnServer blocks on network calls. discountType is set there before the request,
     * for the handler's reporting.
     */
    private void requestOrder() {
        showProgress(true);
        TaskExecutor.execute2(new Runnable() {
            @Override
            public void run() {
                discountType = discountTypeFirst;
                requestOrderOnServer(selectedGoods);
            }
        });
    }

    /**
     * Runs on a worker thread. It looks up the root category, places an order for one unit of the
     * goods, and posts the result to payResultHandler. Code 1 carries the order Fields.
     */
    private void requestOrderOnServer(Goods goods) {
        orderCode = "";
        Message message = payResultHandler.obtainMessage();
        RepMsg rootCategory = new ServiceClient().getRootCategory(getApplicationContext(), "MetroVIP");
        AppLogger.logError(logTag, "rootCategory:" + rootCategory);
        if (rootCategory.getState() == 1) {
            long rootCategoryId = rootCategory.getCategoryId();
            GoodsForReq goodsForReq = new GoodsForReq();
            goodsForReq.setGoodsId(goods.getGoodsId());
            goodsForReq.setCount(1);
            goodsForReq.setCategoryId(goods.getCategoryId());

            // Only the first SKU's property ids are sent. Goods without SKUs are ordered without
            // property ids.
            if (goods.getSkues() != null && goods.getSkues().size() > 0) {
                goodsForReq.setPropIds(goods.getSkues().get(0).getPropIds());
            }
            List<GoodsForReq> goodsForReqList = new ArrayList<>();
            goodsForReqList.add(goodsForReq);

            Map<String, Object> paramMap = new HashMap<>(16);
            paramMap.put("userId", AccountUtil.getInstance().getUserId(getApplicationContext()));
            paramMap.put("token", AccountUtil.getInstance().getToken(getApplicationContext()));
            // No points are spent, and the quantity is fixed at 1, which matches the
            // goods_quantity reported in the events.
            paramMap.put("avaiablePoint", 0);
            paramMap.put("rootCategoryId", rootCategoryId);
            paramMap.put("remark", "");
            paramMap.put("goods", goodsForReqList);

            ServiceData serviceData = new ServiceClient().request(getApplicationContext(), ServicePath.UrlTypeEnum.PlaceOrder, paramMap);
            // Result mapping: status 1 with fields gives 1, status 1 without fields gives 258, any
            // other status is passed through with the server message, and no response gives 4097.
            // A failed root lookup passes its own state and text instead.
            if (serviceData != null) {
                if (serviceData.getStatus() == 1) {
                    if (serviceData.getFields() != null) {
                        message.obj = serviceData.getFields();
                        message.what = 1;
                    } else {
                        message.what = 258;
                    }
                } else {
                    message.what = serviceData.getStatus();
                    message.obj = serviceData.getMsg();
                }
            } else {
                message.what = 4097;
            }
            payResultHandler.sendMessage(message);
        } else {
            message.what = rootCategory.getState();
            message.obj = rootCategory.getText();
            payResultHandler.sendMessage(message);
        }
    }

    /**
     * Asks the server to pay the placed order on the given platform and posts the result to
     * orderInfoHandler. The subject falls back to "Vip" when the goods have no name.
     */
    private void payOrder(final String platform, final Fields orderInfo) {
        showProgress(true);
        TaskExecutor.execute2(new Runnable() {
            @Override
            public void run() {
                String subject = "Vip";
                if (selectedGoods != null && !TextUtils.isEmpty(selectedGoods.getName())) {
                    subject = selectedGoods.getName();
                }
                // The order objects are built before the request is sent, so they hold the new
                // order even when the pay request fails.
                orderClient = new OrderClient();
                orderClient.setOrderId(orderInfo.getOrderId());
                orderClient.setOrderCode(orderInfo.getOrderCode());
                orderFields = new OrderFields();
                orderFields.setOrderId(orderInfo.getOrderId());
                orderFields.setOrderCode(orderInfo.getOrderCode());

                Map<String, Object> paramMap = new HashMap<>(16);
                paramMap.put("userId", AccountUtil.getInstance().getUserId(getApplicationContext()));
                paramMap.put("token", AccountUtil.getInstance().getToken(getApplicationContext()));
                paramMap.put("payPlatform", platform);//支付平台
                paramMap.put("orderCode", orderInfo.getOrderCode());
                paramMap.put("orderId", orderInfo.getOrderId());
                paramMap.put("time", TimeUtil.getTime());
                paramMap.put("subject", subject);
                paramMap.put("lang", PrefsUtil.getLanguage(getApplicationContext()));
                paramMap.put("edition", "MAJOR");

                ServiceClient serviceClient = new ServiceClient();
                ServiceData serviceData = serviceClient.requestPayOrder(getApplicationContext(), ServicePath.UrlTypeEnum.PayOrder, paramMap);
                Message message = orderInfoHandler.obtainMessage();
                // Same mapping as when placing an order, except that no response here gives 257
                // rather than 4097.
                if (serviceData != null) {
                    if (serviceData.getStatus() == 1) {
                        if (serviceData.getFields() != null) {
                            message.what = 1;
                            message.obj = serviceData.getFields();
                        } else {
                            message.what = 258;
                        }
                    } else {
                        message.what = serviceData.getStatus();
                        message.obj = serviceData.getMsg();
                    }
                } else {
                    message.what = 257;
                }
                orderInfoHandler.sendMessage(message);
            }
        });
    }

    /**
     * Records the sale price and currency, reports EnterPaymentPage, and then starts the Play
     * purchase for the selected goods when the platform is GOOGLE.
     */
    private void handlePayResult(Fields payResult) {
        if (payResult != null) {
            // A sale price of "4.99" becomes 4.99, while null or text that does not parse becomes
            // 0 through the catch.
            try {
                salePrice = Double.valueOf(payResult.getSalePrice());
            } catch (Exception e) {
                salePrice = 0;
            }
            currencyName = payResult.getCurrencyName();
            trackEnterPayment(salePrice);
        }
        if ("GOOGLE".equalsIgnoreCase(payPlatform)) {
            payAccount = "";
            if (selectedGoods != null) {//商品信息不能为空
                if (TextUtils.isEmpty(selectedGoods.getGoodsCode())) {
                    // Goods without a code are dropped here without any message, because the code
                    // is the Play product to buy.
                    return;
                }
                if (isSubscriptionGoods(selectedGoods)) {
                    googlePayType = "subs";
                } else {
                    googlePayType = "inapp";
                }

                AppLogger.logError(logTag, "google playTpe:" + googlePayType);
                // There are three routes. If the helper is set up, the purchase launches now. If a
                // key is known, the helper is initialised again and the purchase launches straight
                // away. If no key is known, fetchPayResource(1) loads one, and resourceHandler
                // launches the purchase once it arrives.
                if (googlePayHelper.isSetupDone()) {
                    launchGooglePay(googlePayType);
                } else {
                    if (!TextUtils.isEmpty(googlePublicKey)) {
                        googlePayHelper.init(MyVipActivity.this, googlePublicKey);
                        launchGooglePay(googlePayType);
                    } else {
                        if (AccountUtil.getInstance().isLoggedIn(getApplicationContext())) {
                            showProgress(true);
                            fetchPayResource(1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts the Play purchase for selectedGoods. The extra JSON carries the goods code, the user
     * id and whether the item is a subscription, and goes as the last argument of purchase.
     */
    private void launchGooglePay(String type) {
        AppLogger.logError(logTag, "google pay type:" + type);
        tradeId = "";
        GooglePayExtra googlePayExtra = new GooglePayExtra();
        googlePayExtra.setGoodsCode(selectedGoods.getGoodsCode());
        googlePayExtra.setUserId(String.valueOf(AccountUtil.getInstance().getUserId(getApplicationContext())));
        googlePayExtra.setSubscription("subs".equalsIgnoreCase(type));
        googlePayHelper.purchase(selectedGoods.getGoodsCode(), type, null, new GooglePayHelper.PurchaseCallback() {
            @Override
            public void onPurchaseResult(int result, String msg, PurchaseResult purchaseResult, int errorCode) {
                AppLogger.logError("----->", result + "   " + msg + "   " + errorCode);
                if (result == 1) {
                    if (purchaseResult != null) {
                        // Verification needs both the signature and the original JSON. When either
                        // is missing, nothing further happens in this callback.
                        if (!TextUtils.isEmpty(purchaseResult.getSignature()) && !TextUtils.isEmpty(purchaseResult.getOriginalJson())) {
                            final VerifyData verifyData = new VerifyData();
                            verifyData.setSignature(purchaseResult.getSignature());
                            verifyData.setSignData(purchaseResult.getOriginalJson());
                            verifyData.setPayAccount(payAccount);
                            // tradeId is parsed before verification starts, so the ConfirmPayment
                            // event sent by verifyResultHandler can include it.
                            parseOrderId(purchaseResult.getOriginalJson());
                            showProgress(true);
                            TaskExecutor.execute2(new Runnable() {
                                @Override
                                public void run() {
                                    OrderUtils.verifyPay(MyVipActivity.this, verifyData, orderFields, "GOOGLE", verifyResultHandler, "MetroVIP", salePrice, currencyName);
                                }
                            });
                            // One-time items are consumed right after verification has been handed
                            // to the worker, without waiting for its result, so the same item can
                            // be bought again. Subscriptions are not consumed.
                            if ("inapp".equalsIgnoreCase(purchaseResult.getItemType())) {
                                //可消费
                                googlePayHelper.consume(purchaseResult);
                            }
                        }
                    }
                } else {
                    // A failed or cancelled purchase is reported as ConfirmPayment with status 0
                    // and the helper's message.
                    eventParams.clear();
                    eventParams.put("status", 0);
                    eventParams.put("msg", msg != null ? msg : "");
                    trackConfirmPayment(eventParams);
                    onPayError(errorCode, msg);
                }
            }
        }, JsonUtils.toJson2(googlePayExtra));
    }

    /**
     * optString returns "" when the key is absent. Malformed JSON is only logged and leaves
     * tradeId at the "" that launchGooglePay set.
     */
    private void parseOrderId(String purchaseResult) {
        try {
            JSONObject resultJsonObject = new JSONObject(purchaseResult);
            tradeId = resultJsonObject.optString("orderId");
        } catch (Exception e) {
            AppLogger.logError(logTag, "parse err");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.logError(logTag, "requestCode:" + requestCode + ",resultCode:" + resultCode + ",data:" + data);
        // Only results with request code 12289 go to the pay helper. The account is read from the
        // result intent first, so payAccount is filled before the helper processes the result.
        if (requestCode == 12289) {
            readGoogleAccount(data);//获取用户的google play的账户信息
            googlePayHelper.handleActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only error -1002 shows a toast; all other errors are only logged.
     */
    private void onPayError(int error, String msg) {
        AppLogger.logError(logTag, "google pay err:" + msg);
        if (error == -1002) {
            ToastUtil.show(MyVipActivity.this, getString(R.string.my_vip_google_play_pay_err));
        }
    }

    /**
     * When the intent or its extras are missing, payAccount keeps its current value. When the key
     * is absent it becomes "".
     */
    private void readGoogleAccount(Intent accountInfo) {
        if (accountInfo != null && accountInfo.getExtras() != null) {
            payAccount = accountInfo.getExtras().getString("com.google.android.finsky.analytics.LoggingContext.KEY_ACCOUNT", "");
        }
    }


    private void trackEnterPayment(double salePrice) {
        // Double.valueOf throws on a null or unparsable goods price before trackEvent runs. In
        // that case the catch logs the error and no EnterPaymentPage event is sent.
        try {
            // The shared map starts empty, so no field of an earlier event goes along.
            eventParams.clear();
            if (selectedGoods != null) {
                eventParams.put("pay_price", salePrice);
                eventParams.put("unit_price", Double.valueOf(selectedGoods.getDiscountPrice()));
                eventParams.put("category_id", selectedGoods.getCategoryId());
                eventParams.put("goods_id", selectedGoods.getGoodsId());
                eventParams.put("goods_name", selectedGoods.getName());
                eventParams.put("goods_price", Double.valueOf(selectedGoods.getDiscountPrice()));
                eventParams.put("pay_platform", payPlatform != null ? payPlatform : "");
            }
            trackEvent("EnterPaymentPage", eventParams);
        } catch (Exception e) {
            AppLogger.logError(logTag, "upload event err");
        }
    }

    /**
     * Fills the caller's map in place, and every caller passes the shared eventParams right after
     * clearing it. pay_platform is written twice, and the later value, payPlatform or "", is the
     * one sent. A price parse error skips the event entirely.
     */
    private void trackConfirmPayment(HashMap<String, Object> eventData) {
        try {
            if (selectedGoods != null) {
                if (!TextUtils.isEmpty(tradeId)) {
                    eventData.put("trade_id", tradeId);
                }
                if (!TextUtils.isEmpty(orderCode)) {
                    eventData.put("order_code", orderCode);
                }
                eventData.put("pay_platform", "GOOGLE");
                eventData.put("unit_price", Double.valueOf(selectedGoods.getDiscountPrice()));
                eventData.put("category_id", selectedGoods.getCategoryId());
                eventData.put("goods_id", selectedGoods.getGoodsId());
                eventData.put("goods_name", selectedGoods.getName());
                eventData.put("goods_quantity", 1);
                double discountPrice = 0;
                if (discountType == discountTypeFirst) {
                    discountPrice = discountPriceFirst;
                } else if (discountType == discountTypeSecond) {
                    discountPrice = discountPriceSecond;
                }
                eventData.put("discount_price", discountPrice);
                if (selectedGoods.getSkues() != null) {
                    if (selectedGoods.getSkues() != null && selectedGoods.getSkues().size() > 0 && selectedGoods.getSkues().get(0) != null) {
                        // A worked case: a first SKU priced "9.99" with discountPrice 0 gives
                        // goods_price 9.99 and pay_price 9.99.
                        double goodsPriceDouble = Double.valueOf(selectedGoods.getSkues().get(0).getDiscountPrice());
                        eventData.put("goods_price", goodsPriceDouble);
                        eventData.put("pay_price", (goodsPriceDouble - discountPrice));
                    }
                }
                eventData.put("pay_platform", payPlatform != null ? payPlatform : "");
                // Unlike payResultHandler, which maps the discount type inline, this derives
                // discount_way from discountType through PropertyUtils.toStateCode.
                eventData.put("discount_way", PropertyUtils.toStateCode(discountType));
            }
            trackEvent("ConfirmPayment", eventData);
        } catch (Exception e) {
            AppLogger.logError(logTag, "upload Event Err");
        }
    }

    /**
     * 判断商品是否为订阅商品（属性的computeValue以subscription开头）
     */
    private boolean isSubscriptionGoods(Goods selectedGoods) {
        // Only the first SKU is checked. A worked case: its client property ids are [5, 7] and
        // property 7 has computeValue "subscription_month", so the goods count as a subscription.
        // With no SKUs, no ids or no properties, the result is false.
        AppLogger.logError(logTag, "google  Goods:" + selectedGoods);
        if (selectedGoods.getSkues() != null && selectedGoods.getSkues().size() > 0) {
            Sku sku = selectedGoods.getSkues().get(0);
            if (sku != null) {
                sku.convertPropIdArr();
                List<Long> clientIds = sku.getClientPropIdsZ();
                if (clientIds != null && clientIds.size() > 0) {
                    if (selectedGoods.getProperties() != null && selectedGoods.getProperties().size() > 0) {
                        for (long clientId : clientIds) {
                            for (Property property : selectedGoods.getProperties()) {
                                if (clientId == property.getId() && property.getComputeValue() != null
                                        && property.getComputeValue().startsWith("subscription")) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * 加载商品分类信息
     */
    private void loadCategoryList() {
        // Shows progress, then on a worker resolves the root category, picks its first child
        // category and loads that category's goods. Every path ends with exactly one message to
        // goodsListHandler.
        showProgress(true);
        TaskExecutor.execute2(new Runnable() {
            @Override
            public void run() {
                Message message = goodsListHandler.obtainMessage();
                ServiceClient serviceClient = new ServiceClient();
                RepMsg rootCategory = serviceClient.getRootCategory(getApplicationContext(), "MetroVIP");
                if (rootCategory.getState() == 1) {
                    long rootCategoryId = rootCategory.getCategoryId();
                    // Once a category id is known, the category list request is skipped and goods
                    // are loaded directly.
                    if (categoryId > 0) {
                        loadGoods(categoryId);
                    } else {
                        Map<String, Object> paramMap = new HashMap<>(16);
                        paramMap.put("page", 1);
                        paramMap.put("pageSize", 10);
                        paramMap.put("parentCategoryId", rootCategoryId);
                        paramMap.put("time", TimeUtil.getTime());
                        paramMap.put("lang", PrefsUtil.getLanguage(MyVipActivity.this));

                        ServiceClient goodsListService = new ServiceClient();
                        ServiceData serviceData = goodsListService.request(getApplicationContext(), ServicePath.UrlTypeEnum.CategoryList, paramMap);
                        if (serviceData != null) {
                            if (serviceData.getStatus() == 1) {
                                Fields fields = serviceData.getFields();
                                if (fields != null && fields.getCategorys() != null) {
                                    List<Category> categories = fields.getCategorys();
                                    if (categories != null && categories.size() > 0) {
                                        // The first category's JSON is saved and its id cached in
                                        // the field. loadGoods runs on this same worker and posts
                                        // its own message, hence the return that follows.
                                        PrefsUtil.putString(getApplicationContext(), "vip_goods_category_info", JsonUtils.toJson2(categories.get(0)));
                                        categoryId = categories.get(0).getCategoryId();
                                        loadGoods(categoryId);
                                        return;
                                    } else {
                                        // An empty or missing category list is posted as 4098,
                                        // which shows the bad-server toast and then falls back to
                                        // the cached goods.
                                        message.what = 4098;
                                        goodsListHandler.sendMessage(message);
                                        return;
                                    }
                                } else {
                                    message.what = 4098;
                                    goodsListHandler.sendMessage(message);
                                    return;
                                }
                            } else {
                                message.what = serviceData.getStatus();
                                message.obj = serviceData.getMsg();
                            }
                        } else {
                            message.what = 4097;
                        }
                        goodsListHandler.sendMessage(message);
                    }
                } else {
                    // A failed root-category lookup passes its state as the code and its text as
                    // the message.
                    message.what = rootCategory.getState();
                    message.obj = rootCategory.getText();
                    goodsListHandler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Runs on the worker thread. It fetches up to 30 goods of the category and replaces the
     * goodsList field, which the local goodsList shadows, so the field is reached through this.
     * displayGoods is refiltered later on the UI thread.
     */
    private void loadGoods(long categoryId) {
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("page", 1);
        paramMap.put("pageSize", 30);
        paramMap.put("categoryId", categoryId);
        paramMap.put("time", TimeUtil.getTime());

        ServiceClient goodsListService = new ServiceClient();
        ServiceData serviceData = goodsListService.requestGoodsList(getApplicationContext(), ServicePath.UrlTypeEnum.GoodsList, paramMap);
        Message message = goodsListHandler.obtainMessage();
        if (serviceData != null) {
            if (serviceData.getStatus() == 1) {
                Fields fields = serviceData.getFields();
                if (fields != null && fields.getGoods() != null) {
                    List<Goods> goodsList = fields.getGoods();
                    AppLogger.logError(logTag, "goods:" + goodsList);
                    if (goodsList != null && goodsList.size() > 0) {
                        // The goods are cached with the current time before the code rewrite, and
                        // that time starts the 24-hour window in loadLocalGoods.
                        PrefsUtil.putString(MyVipActivity.this, "local_vip_goods", JsonUtils.toJson2(goodsList));
                        PrefsUtil.putLong(MyVipActivity.this, "last_time_local_vip_goods", System.currentTimeMillis());
                        this.goodsList.clear();
                        this.goodsList.addAll(goodsList);
                        fixGoodsCodes();
                        // The goods are ordered by the natural order of Goods, which
                        // loadLocalGoods applies to cached goods as well.
                        Collections.sort(this.goodsList);
                        message.what = 1;
                    } else {
                        // An empty or missing goods list is posted as 12289. The handler shows no
                        // toast for it but then tries the cached goods.
                        message.what = 12289;
                    }
                } else {
                    message.what = 12289;
                }
            } else {
                message.what = serviceData.getStatus();
                message.obj = serviceData.getMsg();
            }
        } else {
            message.what = 4097;
        }
        goodsListHandler.sendMessage(message);
    }

    /**
     * Refreshes the account from the server without checking the end time. loginCheckHandler then
     * redraws the VIP section.
     */
    private void checkLoginState() {
        ServiceClient userStatusDAO = new ServiceClient();
        userStatusDAO.refreshUserStatus(this, loginCheckHandler);
    }

    /**
     * Releases what initData acquired, the broadcast receiver and the pay helper, before the
     * activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (refreshReceiver != null) {
            unregisterReceiver(refreshReceiver);
        }
        if (googlePayHelper != null) {
            googlePayHelper.dispose();
        }
        super.onDestroy();
    }

    /**
     * from is 0 for the background refresh in initData and 1 when a purchase is waiting for a
     * public key. It travels to resourceHandler in arg1. The fetched resources are saved through
     * ConnectParamUtil.
     */
    private void fetchPayResource(final int from) {
        TaskExecutor.execute2(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> paramsData = new HashMap<>(0);
                paramsData.put("userId", AccountUtil.getInstance().getUserId(getApplicationContext()));
                paramsData.put("token", AccountUtil.getInstance().getToken(getApplicationContext()));
                paramsData.put("edition", "MAJOR");
                ServiceData result = new ServiceClient().request(getApplication(), ServicePath.UrlTypeEnum.PayResource, paramsData);
                Message msg = resourceHandler.obtainMessage();
                msg.arg1 = from;
                if (result != null) {
                    if (result.getStatus() == 1) {
                        if (result.getFields() != null) {
                            // The key is replaced only by a non-empty value. It is written here on
                            // the worker thread and read later by resourceHandler on the UI
                            // thread.
                            if (!TextUtils.isEmpty(result.getFields().getGooglePublicKey())) {
                                googlePublicKey = result.getFields().getGooglePublicKey();
                            }
                            //保存支付资源信息
                            ConnectParamUtil.savePayResource(getApplicationContext(), result.getFields());
                            msg.what = 1;
                            if (from == 0) {
                                // For the background refresh, the method returns after saving, so
                                // resourceHandler hears only about failures of that refresh.
                                return;
                            }
                            // For a waiting purchase, the helper is initialised with the new key
                            // and the worker waits 2000 ms before posting. resourceHandler's
                            // launchGooglePay therefore runs at least 2 seconds after init starts.
                            googlePayHelper.init(MyVipActivity.this, googlePublicKey);
                            try {
                                Thread.sleep(2000);
                            } catch (Exception e) {
                                AppLogger.logError(logTag, "wait error");
                            }
                        } else {
                            msg.what = 4098;
                        }
                    } else {
                        msg.what = result.getStatus();
                        msg.obj = result.getMsg();
                    }
                } else {
                    msg.what = 4097;
                }
                resourceHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Only messages from a waiting purchase, where arg1 is 1, hide the progress dialog and may
     * launch the purchase. Failures from either caller show the usual toasts or the re-login
     * screen.
     */
    private Handler resourceHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.arg1 == 1) {
                showProgress(false);
            }
            switch (message.what) {
                case 1:
                    if (message.arg1 == 1) {
                        // If the server returned no usable key, the purchase is not started and
                        // the bad-server toast is shown instead.
                        if (TextUtils.isEmpty(googlePublicKey)) {
                            ToastUtil.show(MyVipActivity.this, getString(R.string.common_bad_server));
                            return true;
                        }
                        launchGooglePay(googlePayType);
                    }
                    break;
                case -5:
                    ReLoginActivity.start(MyVipActivity.this);
                    break;
                case 4097:
                    ToastUtil.show(MyVipActivity.this, getString(R.string.common_bad_net));
                    break;
                case 4098:
                    ToastUtil.show(MyVipActivity.this, getString(R.string.common_bad_server));
                    break;
                default:
                    PrefsUtil.showError(MyVipActivity.this, (String) message.obj);
                    break;
            }
            return true;
        }
    });
    /**
     * Receives the result of the server subscription query. Codes 1 and 0 both lead to
     * requestOrder, directly or through checkAlreadySubscribed, so the progress dialog stays up
     * for the order step. Other codes hide it and show an error.
     */
    private Handler subscriptionHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    // obj is the list that querySubscription checked for null, so the unchecked
                    // cast holds for code 1.
                    List<Subscription> subList = (List<Subscription>) message.obj;
                    if (subList.size() > 0) {
                        subscriptions.addAll(subList);
                    }
                    checkAlreadySubscribed();
                    break;
                case 0:
                    requestOrder();
                    break;
                case 4097:
                    showProgress(false);
                    ToastUtil.show(MyVipActivity.this, getString(R.string.common_bad_net));
                    break;
                default:
                    showProgress(false);
                    PrefsUtil.showError(MyVipActivity.this, (String) message.obj);
                    break;
            }
            return true;
        }
    });

    /**
     * Reports BuyGoodsDetail when an item is selected. The event is sent only when the goods have
     * at least one SKU, and the prices are added only when the first SKU has a price. A price that
     * does not parse is reported as 0, and goods_price is the unit price times the quantity of 1.
     */
    private void trackBuyGoodsDetail() {
        if (selectedGoods != null) {
            Map<String, Object> eventParams = new HashMap<>(6);
            eventParams.put("category_id", selectedGoods.getCategoryId());
            eventParams.put("goods_id", selectedGoods.getGoodsId());
            eventParams.put("goods_name", selectedGoods.getName());
            eventParams.put("goods_quantity", 1);
            if (selectedGoods.getSkues() != null) {
                if (selectedGoods.getSkues() != null && selectedGoods.getSkues().size() > 0) {
                    Sku sku = selectedGoods.getSkues().get(0);
                    if (!TextUtils.isEmpty(sku.getDiscountPrice())) {
                        BigDecimal discountPrice = new BigDecimal(0);
                        try {
                            discountPrice = new BigDecimal(sku.getDiscountPrice());
                        } catch (Exception e) {
                        }
                        eventParams.put("unit_price", discountPrice);
                        eventParams.put("goods_price", discountPrice.multiply(BigDecimal.valueOf(1)));
                    }
                    trackEvent("BuyGoodsDetail", eventParams);
                }
            }
        }
    }

    /**
     * status is the raw Message code from payResultHandler, and msg may be null for failures that
     * carry no message. An unparsable SKU price is sent as 0.
     */
    private void trackGenerateOrderDetail(int status, String msg, String orderCode) {
        if (selectedGoods != null) {
            Map<String, Object> eventParams = new HashMap<>(6);
            eventParams.put("status", status);
            eventParams.put("msg", msg);
            eventParams.put("order_code", orderCode);
            eventParams.put("category_id", selectedGoods.getCategoryId());
            eventParams.put("goods_id", selectedGoods.getGoodsId());
            eventParams.put("goods_name", selectedGoods.getName());
            eventParams.put("goods_quantity", 1);
            if (selectedGoods.getSkues() != null) {
                if (selectedGoods.getSkues() != null && selectedGoods.getSkues().size() > 0 && selectedGoods.getSkues().get(0) != null) {
                    Sku sku = selectedGoods.getSkues().get(0);
                    BigDecimal discountPrice = new BigDecimal(0);
                    try {
                        discountPrice = new BigDecimal(sku.getDiscountPrice());
                    } catch (Exception e) {
                    }
                    eventParams.put("unit_price", discountPrice);
                    eventParams.put("goods_price", discountPrice);
                }
            }
            trackEvent("GenerateOrderDetail", eventParams);
        }
    }

    /**
     * Restoring does not query the store; it only tells the user how to reach an existing
     * membership. An anonymous user is logged in first, and a login failure is shown as a toast.
     */
    private void restorePurchase() {
        if (!AccountUtil.getInstance().isLoggedIn(getApplicationContext())) {
            showProgress(true);
            LoginManager.getInstance().login(getApplicationContext(), new LoginManager.LoginListener() {
                @Override
                public void onResult(int result, String msg) {
                    showProgress(false);
                    if (result == 1) {
                        showLoginHint();
                    } else {
                        AppLogger.logError(logTag, "错误信息：" + msg);
                        ToastUtil.show(MyVipActivity.this, msg);
                    }
                }
            });
        } else {
            int loginPlatform = AccountUtil.getInstance().getLoginType(getApplicationContext());
            if (loginPlatform == 1) {
                showLoginHint();
            } else {
                showDialog(getString(R.string.vip_casual_has_login));
            }
        }
    }

    /**
     * A VIP user is told they are already logged in. A non-VIP user gets either the generic
     * no-subscription text or a prompt that names the stored bound mail.
     */
    private void showLoginHint() {
        boolean isVip = AccountUtil.getInstance().isVip(getApplicationContext());
        if (!isVip) {
            String mailName = PrefsUtil.getString(getApplicationContext(), "key_sql_bind_mail", "");
            if (TextUtils.isEmpty(mailName)) {
                showDialog(getString(R.string.vip_no_sub_account));
            } else {
                showDialog(String.format(getString(R.string.my_vip_pls_login), mailName));
            }
        } else {
            showDialog(getString(R.string.vip_casual_has_login));
        }
    }

    /**
     * The message is shown as the dialog's title, and the dialog has no other content.
     */
    private void showDialog(String msg) {
        new CommonDlg(MyVipActivity.this)
                .setTitleText(msg)
                .show();
    }

    /**
     * 判断此账号是否有订阅
     */
    private void querySubscription() {
        // Runs on a worker thread and posts to subscriptionHandler. When status 1 arrives without
        // a subscription list, it is posted as 4098 with the server message, which the handler
        // shows through showError.
        TaskExecutor.execute2(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> paramsData = new HashMap<>(16);
                paramsData.put("userId", AccountUtil.getInstance().getUserId(getApplicationContext()));
                paramsData.put("token", AccountUtil.getInstance().getToken(getApplicationContext()));
                ServiceData result = new ServiceClient().request(getApplicationContext(), ServicePath.UrlTypeEnum.QuerySubscription, paramsData);
                Message msg = subscriptionHandler.obtainMessage();
                if (result != null) {
                    if (result.getStatus() == 1) {
                        if (result.getFields() != null && result.getFields().getSubscription() != null) {
                            msg.what = 1;
                            msg.obj = result.getFields().getSubscription();
                        } else {
                            msg.what = 4098;
                            msg.obj = result.getMsg();
                        }
                    } else {
                        msg.what = result.getStatus();
                        msg.obj = result.getMsg();
                    }
                } else {
                    msg.what = 4097;
                }
                subscriptionHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Assumes a selected goods item with a non-null SKU list, which the subscription path
     * guarantees only through isSubscriptionGoods having matched a property. No match means an
     * order is placed, and a match stops the flow with a toast.
     */
    private void checkAlreadySubscribed() {
        List<Sku> skus = selectedGoods.getSkues();
        Sku sku = null;
        if (skus.size() > 0) {
            sku = skus.get(0);
        }
        boolean find = false;
        if (subscriptions.size() > 0 && sku != null) {
            for (Subscription subs : subscriptions) {
                // A worked case: the goods id is 42 and the first SKU's propIds are "3,8". A
                // subscription with goodsId 42 and "3,8" matches, ignoring case, so no new order
                // is placed.
                if (subs.getGoodsId() == selectedGoods.getGoodsId() && sku.getPropIds().equalsIgnoreCase(subs.getGoodsPropIds())) {
                    find = true;
                    break;
                }
            }
        }
        if (!find) {
            requestOrder();
        } else {
            showProgress(false);
            ToastUtil.show(MyVipActivity.this, R.string.vip_has_sub);
        }
    }

    /**
     * Null-safe, and any exception from the dialog, for example while the window is closing, is
     * only logged.
     */
    private void showProgress(boolean visible) {
        if (appMessage != null) {
            try {
                if (visible) {
                    appMessage.showProgress(this);
                } else {
                    appMessage.cancelProgress();
                }
            } catch (Exception e) {
                AppLogger.logError(logTag, "appMessage Exception:" + e.getMessage());
            }
        }
    }

    /**
     * 显示评分对话框
     */
    private void showPraiseDialog() {
        // Adds the rating dialog as a fragment. The choice of stars decides between the feedback
        // dialog and the app's store page.
        if (!isFinishing()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            final PraiseMetroFrag praiseFrag = PraiseMetroFrag.newInstance();
            praiseFrag.setStarListener(new PraiseMetroFrag.StarSelectedListener() {
                @Override
                public void onStarSelected(final int stars) {
                    // Dismissal is delayed 100 ms through a Handler, so the dialog closes after
                    // the star-selection callback has returned.
                    Handler dismissHandler = new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            switch (message.what) {
                                case 1:
                                    if (!isFinishing()) {
                                        praiseFrag.dismiss();
                                        // Fewer than 4 stars opens the feedback dialog, while 4 or
                                        // 5 opens the store page and reports a ReviewPopup event
                                        // with feedback set to false.
                                        if (stars < 4) {
                                            showFeedbackDialog(stars);
                                        } else {
                                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse("https://play.google.com/store/apps/details?id=cc.dorledex.major1"));
                                            startActivity(intent);
                                            Map<String, Object> eventMap = new HashMap<>();
                                            eventMap.put("stars", stars);
                                            eventMap.put("feedback", false);
                                            AnalyticsUtil.track(getApplicationContext(), "ReviewPopup", eventMap);
                                        }
                                        // The chosen level and the current time are saved after
                                        // either branch.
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
                    dismissHandler.sendEmptyMessageDelayed(1, 100);
                }
            });
            try {
                transaction.add(praiseFrag, "praiseFrag");
                // commitAllowingStateLoss does not throw when the activity state has already been
                // saved, which plain commit does. Any other error is only logged.
                transaction.commitAllowingStateLoss();
            } catch (Exception e) {
                AppLogger.logError(logTag, "fragment show err");
            }
        }
    }

    /**
     * 显示评分反馈对话框
     */
    private void showFeedbackDialog(int stars) {
        // Opens the feedback dialog for the given star count, with no listener attached.
        if (!isFinishing()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            final FeedbackFrag feedBackFrag = FeedbackFrag.newInstance(stars);
            feedBackFrag.setFeedbackListener(null);
            try {
                transaction.add(feedBackFrag, "feedbackFrag");
                transaction.commitAllowingStateLoss();
            } catch (Exception e) {
                AppLogger.logError(logTag, "feedback fragment show err");
            }
        }
    }

    /**
     * Redraws the VIP section when the user-info refresh broadcast arrives. The action is compared
     * ignoring case.
     */
    private class UserInfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("cc.speedin.international.global.receiver_refresh_user_info".equalsIgnoreCase(intent.getAction())) {
                refreshVipStatus();
            }
        }
    }
}
