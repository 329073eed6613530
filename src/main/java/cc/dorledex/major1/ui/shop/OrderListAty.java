/*
 * Shows the user's orders as a paged list that refreshes from the top on a pull-down and loads the
 * next page on a pull-up, and handles the per-order cancel, status-check and buy-again actions.
 * Each network call runs on a TaskExecutor worker and reports back through a Message to one of
 * several main-thread Handlers. The orderListHandler changes the shared orders list that
 * RechargeOrderListAdp draws; that list is created once and never replaced. currentPage holds the
 * page last requested: refreshOrders resets it to 1, a pull-up raises it, and a failed load steps
 * it back. Buy-again first checks the goods with the server, then may fetch the VIP category
 * before choosing where to go.
 */
package cc.dorledex.major1.ui.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cc.dorledex.major1.BaseActivity;
import cc.dorledex.major1.InVpnApplication;
import cc.dorledex.major1.R;
import cc.dorledex.major1.adapter.RechargeOrderListAdp;
import cc.dorledex.major1.common.ServiceClient;
import cc.dorledex.major1.common.util.AccountUtil;
import cc.dorledex.major1.common.util.AppLogger;
import cc.dorledex.major1.common.util.DensityUtil;
import cc.dorledex.major1.common.util.JsonUtils;
import cc.dorledex.major1.common.util.LinkRouter;
import cc.dorledex.major1.common.util.OrderUtils;
import cc.dorledex.major1.common.util.PrefsUtil;
import cc.dorledex.major1.common.util.PropertyUtils;
import cc.dorledex.major1.common.util.ServicePath;
import cc.dorledex.major1.common.util.TaskExecutor;
import cc.dorledex.major1.common.util.TimeUtil;
import cc.dorledex.major1.common.util.ToastUtil;
import cc.dorledex.major1.entity.Category;
import cc.dorledex.major1.entity.Fields;
import cc.dorledex.major1.entity.Goods;
import cc.dorledex.major1.entity.Order;
import cc.dorledex.major1.entity.OrderFields;
import cc.dorledex.major1.entity.Page;
import cc.dorledex.major1.entity.RepMsg;
import cc.dorledex.major1.entity.ServiceData;
import cc.dorledex.major1.ui.MyVipActivity;
import cc.dorledex.major1.view.AppMessage;
import cc.dorledex.major1.view.sweetalert.CommonDlg;
import cc.dorledex.major1.view.swiperefresh.SwipyRefreshLayout;
import cc.dorledex.major1.view.swiperefresh.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements View.OnClickListener only for the retry button on the empty view; the other views get
 * their own anonymous listeners.
 */
public class OrderListAty extends BaseActivity implements View.OnClickListener {

    /**
     * Page number counted from 1, sent as "page" in every order-list request and compared with the
     * server's page total to decide whether pull-up paging stays enabled.
     */
    private int currentPage;
    /**
     * Sent as "pageSize" with each order-list request; it does not change at runtime.
     */
    private int pageSize = 10;

    private SwipyRefreshLayout refreshLayout;
    private RechargeOrderListAdp adapter;
    private ListView listView;

    /**
     * The same instance is handed to the adapter in setupListView, so handlers must change it in
     * place (clear/addAll) and then notify the adapter; assigning a new list would leave the
     * adapter drawing stale data.
     */
    private List<Order> orders;
    private View emptyView;
    private TextView retryButton;
    private long vipCategoryId;

    /**
     * Set when the user asks to cancel an order, so cancelHandler can build the tracking event for
     * that order once the asynchronous cancel result arrives.
     */
    private Order selectedOrder;

    /**
     * Request code 0x0101 (257) that onActivityResult checks before reloading the list.
     */
    private int payRequestCode = 0x0101;

    private AppMessage appMessage;

    //订单项点击事件
    private RechargeOrderListAdp.OnOrderItemClickListener itemClickListener = new RechargeOrderListAdp.OnOrderItemClickListener() {
        @Override
        public void onOrderItemClick(int position) {
        }
    };

    //上下拉刷新
    private SwipyRefreshLayout.OnRefreshListener refreshListener = new SwipyRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh(SwipyRefreshLayoutDirection direction) {
            // The layout reports which edge was pulled. The top resets to page 1 and the
            // orderListHandler then replaces the list. The bottom asks for the next page, whose
            // rows are appended.
            if (direction == SwipyRefreshLayoutDirection.TOP) {
                currentPage = 1;
                loadOrders(currentPage);
            } else if (direction == SwipyRefreshLayoutDirection.BOTTOM) {
                currentPage++;
                loadOrders(currentPage);
            }
        }
    };

    /**
     * Receives the signal from the background VIP-category load started in setupListView and
     * redraws the rows so they can reflect the newly stored category.
     */
    private Handler notifyHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case 12289:
                    // With no rows there is nothing to redraw, so the notification is skipped.
                    if (orders.size() > 0) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
            return true;
        }
    });

    //列表项操作事件
    private RechargeOrderListAdp.OrderActionListener orderActionListener = new RechargeOrderListAdp.OrderActionListener() {

        // Stores the order before showing the dialog, because cancelHandler reads selectedOrder
        // later to report the cancellation.
        @Override
        public void onCancelOrder(Order order) {
            selectedOrder = order;
            confirmCancel(order);
        }

        @Override
        public void onCheckOrder(Order order) {
            loadOrderDetail(order);
        }

        @Override
        public void onPayOrder(Order order) {
        }

        @Override
        public void onBuyAgain(List<Goods> orderGoods) {
            //产品id验证
            if (orderGoods != null && orderGoods.size() > 0) {
                // Only goods whose isPresent() is false go to validation; if every item is
                // present, or the order has no goods, nothing happens.
                List<Goods> goodsList = new ArrayList<>();
                for (Goods g : orderGoods) {
                    if (!g.isPresent()) {
                        goodsList.add(g);
                    }
                }
                if (goodsList.size() > 0) {
                    validateGoods(goodsList);
                }
            }
        }
    };

    /**
     * Handles the result of fetchVipCategory. Codes 4097 and 4098 show the network and server
     * error toasts, -5 shows the token error, 8193 is ignored, and any other code shows msg.obj as
     * text.
     */
    private Handler actionHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Every result is logged with its code and payload before being dispatched.
            AppLogger.logError(logTag, "what:" + msg.what + ",obj:" + msg.obj);
            switch (msg.what) {
                case -5:
                    showDefaultTokenError();
                    break;
                // what == 1 is the success path; arg1 then tells whether the goods belong to the
                // VIP category (1) or not (2), as set in fetchVipCategory.
                case 1:
                    switch (msg.arg1) {
                        case 1:
                            startActivity(new Intent(OrderListAty.this, MyVipActivity.class));
                            break;
                        case 2:
                            Goods goods = (Goods) msg.obj;
                            if (goods != null) {
                                if (!goods.isVirtual()) {
                                    final List<Goods> goodsList = new ArrayList<>();
                                    goodsList.add((Goods) msg.obj);
                                }
                            }
                            break;
                    }

                    break;
                case 4097:
                    ToastUtil.show(OrderListAty.this, getString(R.string.common_bad_net));
                    break;
                case 4098:
                    ToastUtil.show(OrderListAty.this, getString(R.string.common_bad_server));
                    break;
                case 8193:
                    break;
                default:
                    // Service statuses other than the listed ones arrive with the server's message
                    // in obj, so it is shown as text.
                    PrefsUtil.showMessage(OrderListAty.this, (String) msg.obj);
                    break;
            }
            return true;
        }
    });

    //订单列表
    private Handler orderListHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            // The spinner is hidden one second after the reply. refreshOrders shows it 500 ms
            // after a request starts, and the reply can only come after that start, so on the same
            // view's message queue the hide always runs after the show.
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(false);
                }
            }, 1000);
            // A page that failed to load is asked for again by the next pull-up.
            if (msg.what != 1 && currentPage > 1) {
                currentPage--;
            }
            switch (msg.what) {
                case -5:
                    showDefaultTokenError();
                    break;
                case 1:
                    // The cast holds because loadOrders sets what to 1 only together with a
                    // ServiceData object; every other code carries a String or nothing.
                    Fields fields = ((ServiceData) msg.obj).getFields();
                    if (fields != null && fields.getPage() != null && fields.getOrders() != null) {
                        Page page = fields.getPage();
                        // Example: on page 2 of a total of 3, both directions stay enabled; on
                        // page 3 of 3, only pull-down remains, so the user cannot page past the
                        // end.
                        if (currentPage < page.getTotal()) {
                            //设置上下拉刷新
                            refreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
                        } else {
                            //设置只能下拉刷新
                            refreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
                        }
                        List<Order> orderList = fields.getOrders();
                        if (orderList.size() > 0) {
                            refreshLayout.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                            // The first page replaces the old rows; a later page appends to them,
                            // keeping the rows from earlier pages.
                            if (currentPage == 1) {
                                orders.clear();
                            }
                            orders.addAll(orderList);
                            adapter.notifyDataSetChanged();
                        } else {
                            // A reply with an empty order array clears all rows and shows the
                            // empty view, whatever page was requested.
                            orders.clear();
                            refreshLayout.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        orders.clear();
                        refreshLayout.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    break;
                case 4097:
                    ToastUtil.show(OrderListAty.this, getString(R.string.common_bad_net));
                    break;
                case 8193:
                    break;
                default:
                    PrefsUtil.showMessage(OrderListAty.this, (String) msg.obj);
                    break;
            }
            return true;
        }
    });

    //订单取消操作
    private Handler cancelHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The progress dialog opened in confirmCancel is closed first, whatever the outcome.
            appMessage.cancelProgress();
            switch (msg.what) {
                case 1:
                    // A successful cancel reloads from page 1, so the cancelled order's new state
                    // comes from the server.
                    refreshOrders();
                    break;
                case 4097:
                    ToastUtil.show(OrderListAty.this, getString(R.string.common_bad_net));
                    break;
                default:
                    PrefsUtil.showMessage(OrderListAty.this, (String) msg.obj);
                    break;
            }
            //统计打点
            try {
                // Builds the "CancelOrder" tracking event for the stored order. Prices are parsed
                // from strings with Double.valueOf, and any exception while building or sending
                // the event is caught and ignored, so tracking never disturbs the result handling
                // above.
                if (selectedOrder != null) {
                    List<Goods> goodsList = selectedOrder.getGoods();
                    if (goodsList != null && goodsList.size() > 0) {

                        Map<String, Object> params = new HashMap<>();
                        params.put("goods_price", Double.valueOf(selectedOrder.getSalePrice()));
                        params.put("order_code", selectedOrder.getOrderCode());
                        params.put("discount_price", Double.valueOf(selectedOrder.getPreferential()));
                        // goods_quantity is the sum of the items' counts, e.g. items with counts 2
                        // and 1 give 3.
                        int quantity = 0;
                        if (goodsList.size() > 0) {
                            for (Goods goods : goodsList) {
                                quantity += goods.getCount();
                            }
                        }
                        params.put("goods_quantity", quantity);
                        // Example: sale price "30.00" and preferential "5.00" give a pay_price of
                        // 25.0.
                        params.put("pay_price", Double.valueOf(selectedOrder.getSalePrice()) - Double.valueOf(selectedOrder.getPreferential()));
                        // status 1 with an empty msg marks a successful cancel; otherwise status 0
                        // carries the server's message text.
                        if (msg.what == 1) {
                            params.put("status", 1);
                            params.put("msg", "");
                        } else {
                            params.put("status", 0);
                            params.put("msg", (String) msg.obj);
                        }
                        trackEvent("CancelOrder", params);
                    }
                }
            } catch (Exception ex) {

            }

            return true;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: initViews looks up the views, setupListView wires the list and
        // adapter that the handlers use, and only then does refreshOrders start the first load.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_recharge_order_list);
        initViews();
        setupListView();
        refreshOrders();
        // Asks OrderUtils to check this user's pending orders right after the first load starts.
        OrderUtils.verifyPendingOrders(this, AccountUtil.getInstance().getUserId(this).longValue());
    }

    private void initViews() {
        // Created before any progress dialog can be shown; validateGoods, loadOrderDetail,
        // confirmCancel and cancelHandler all use this one instance.
        appMessage = new AppMessage();
        TextView titleView = (TextView) findViewById(R.id.actionbar_title);
        titleView.setText(getString(R.string.mine_orders));
        refreshLayout = (SwipyRefreshLayout) findViewById(R.id.id_swipe_refresh_recharge_order);
        listView = (ListView) findViewById(R.id.id_lv_recharge_order);
        emptyView = findViewById(R.id.id_view_orders_empty);
        retryButton = (TextView) findViewById(R.id.id_tv_bug_again);
        findViewById(R.id.actionbar_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void setupListView() {
        // The single list shared with the adapter; see the rule on the orders field.
        orders = new ArrayList<>();
        adapter = new RechargeOrderListAdp(OrderListAty.this, orderActionListener, orders);
        listView.setAdapter(adapter);
        adapter.setOnOrderItemClickListener(itemClickListener);
        refreshLayout.setColorSchemeResources(R.color.cl1cba9b);
        refreshLayout.setOnRefreshListener(refreshListener);
        //重试
        retryButton.setOnClickListener(this);

        // When opened with the extra "from" equal to "pay" (case ignored), the application is told
        // to close its VIP activities so they stay off the back stack.
        String from = getIntent().getStringExtra("from");
        AppLogger.logError(logTag, "ondestroy," + from);
        if (from != null && from.equalsIgnoreCase("pay")) {
            ((InVpnApplication) getApplication()).finishVipActivities();
        }
        // The VIP category is fetched in the background only when no positive id is stored yet.
        if (AccountUtil.getInstance().getVipCategoryId() <= 0) {
            //后台获取Vip分类信息
            TaskExecutor.execute2(new Runnable() {
                @Override
                public void run() {
                    // Only a state of 1 triggers the redraw; any other result is silently dropped.
                    if (PropertyUtils.loadRootCategory(getApplicationContext()).getState() == 1) {
                        notifyHandler.sendEmptyMessage(12289);
                    }
                }
            });
        }

        // Row taps only show a toast; order actions arrive through orderActionListener from the
        // adapter.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ToastUtil.show(OrderListAty.this, "onItem Click");
            }
        });
    }

    //订单列表刷新
    private void refreshOrders() {
        // The spinner is shown after a 500 ms delay; the matching hide is posted by
        // orderListHandler when the reply arrives.
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        }, 500);
        // Resetting to 1 makes orderListHandler clear the old rows before adding the new ones.
        currentPage = 1;
        loadOrders(currentPage);

    }

    //验证产品id是否正确
    private void validateGoods(List<Goods> goodsList) {

        // The progress dialog stays up until GoodsDetailLoader reports back, and is closed first
        // in the callback.
        appMessage.showProgress(OrderListAty.this, getString(R.string.common_loading));
        new GoodsDetailLoader().load(OrderListAty.this, goodsList, new GoodsDetailLoader.LoadCallback() {
            @Override
            public void onResult(int code, String error, List<Goods> availableGoods, List<Goods> unavailableGoods) {
                appMessage.cancelProgress();
                // code 1 means the check ran. The goods are then sorted by comparing sizes: all
                // available, none available, or a mix. code 0 shows the error text, and any other
                // code does nothing.
                if (code == 1) {
                    if (goodsList.size() == availableGoods.size()) {
                        //全部获取到gid直接下单
                        handleGoodsPurchase(goodsList);
                    } else if (goodsList.size() == unavailableGoods.size()) {
                        //全部未获取到gid
                        new CommonDlg(OrderListAty.this).setTitleText(getString(R.string.order_bug_goods_invalid)).
                                setConfirmText(getString(R.string.common_ok))
                                .show();
                    } else {
                        //部分获取到gid
                        StringBuilder sb = new StringBuilder();
                        // Joins the unavailable names with "、" and drops the trailing one, e.g.
                        // names A and B give "A、B、" and then "A、B".
                        for (Goods g : unavailableGoods) {
                            sb.append(g.getName() + "、");
                        }
                        String name = "";
                        if (sb.length() > 1) {
                            name = sb.substring(0, sb.length() - 1);
                        }
                        // Only the available goods go on if the user confirms; cancelling the
                        // dialog drops the whole purchase.
                        final List<Goods> validGoods = availableGoods;
                        new CommonDlg(OrderListAty.this)
                                .setTitleText(getString(R.string.order_bug_goods_invalid_part).concat(name))
                                .setConfirmText(getString(R.string.common_ok))
                                .setSureClickListener(new CommonDlg.OnSureClickListener() {
                                    @Override
                                    public void onSure(String log) {
                                        handleGoodsPurchase(validGoods);
                                    }
                                })
                                .setCancelText(getString(R.string.common_cancel))
                                .show();
                    }
                } else if (code == 0) {
                    // A failed check shows the loader's error text as a toast.
                    ToastUtil.show(OrderListAty.this, error);
                }
            }
        });


    }

    //处理产品的购买
    private void handleGoodsPurchase(List<Goods> goodsList) {
        // Only a single-item list is handled; lists with more than one item lead to no action.
        if (goodsList.size() == 1) {
            Goods g = goodsList.get(0);
            //验证vip
            vipCategoryId = AccountUtil.getInstance().getVipCategoryId();
            if (vipCategoryId > 0) {
                //有可用vip
                if (vipCategoryId == g.getCategoryId()) {
                    //是vip购买
                    startActivity(new Intent(OrderListAty.this, MyVipActivity.class));
                } else {
                    //非vip购买
                    if (!g.isVirtual()) {
                    }
                }
            } else {
                //无可用vip
                //获取vip分类信息
                fetchVipCategory(g);
            }
        }
    }

    //获取vip分类信息
    private void fetchVipCategory(final Goods goods) {
        // The two service calls run on a TaskExecutor worker, and the outcome is posted as one
        // Message to actionHandler.
        TaskExecutor.execute2(new Runnable() {
            @Override
            public void run() {
                // One Message is filled on each branch and sent once at the end of its branch.
                Message message = actionHandler.obtainMessage();
                RepMsg repMsg = new ServiceClient().fetchRootCategory(getApplicationContext(), "MetroVIP");
                AppLogger.logError(logTag, "rootCategory:" + repMsg);
                // A root-category state other than 1 is passed through as the message code, with
                // its text as obj.
                if (repMsg.getState() == 1) {
                    long l = repMsg.getCategoryId();
                    Map<String, Object> maps = new HashMap<String, Object>();
                    maps.put("page", 1);
                    maps.put("pageSize", 10);
                    maps.put("parentCategoryId", l);
                    maps.put("time", TimeUtil.currentTime());
                    maps.put("lang", PrefsUtil.getLanguage(OrderListAty.this));
                    ServiceData serviceData = new ServiceClient().request(getApplicationContext(), ServicePath.UrlTypeEnum.CategoryList, maps);
                    if (serviceData != null) {
                        if (serviceData.getStatus() == 1) {
                            Fields fields = serviceData.getFields();
                            if (fields != null && fields.getCategorys() != null) {
                                List<Category> categorys = fields.getCategorys();
                                // Only the first child category counts. It is saved as JSON under
                                // "vip_goods_category_info", and its id is cached in vipCategoryId
                                // for later checks.
                                if (categorys != null && categorys.size() > 0) {
                                    //默认加载第一分类
                                    PrefsUtil.putString(getApplicationContext(), "vip_goods_category_info", JsonUtils.toJson2(categorys.get(0)));
                                    vipCategoryId = categorys.get(0).getCategoryId();
                                    message.what = 1;
                                    message.obj = goods;
                                    // arg1 1 sends actionHandler to MyVipActivity; arg1 2 marks
                                    // goods outside the VIP category.
                                    if (vipCategoryId == goods.getCategoryId()) {
                                        message.arg1 = 1;
                                    } else {
                                        message.arg1 = 2;
                                    }
                                } else {
                                    message.what = 4098;
                                }
                            } else {
                                // A reply without categories, like an empty list above, is
                                // reported as 4098, which is shown as a server error.
                                message.what = 4098;
                            }
                        } else {
                            // A non-success status and the server's message are forwarded, so
                            // actionHandler shows that text.
                            message.what = serviceData.getStatus();
                            message.obj = serviceData.getMsg();
                        }
                    } else {
                        // No reply at all becomes 4097, which actionHandler shows as the network
                        // error toast.
                        message.what = 4097;
                    }
                    actionHandler.sendMessage(message);
                } else {
                    message.what = repMsg.getState();
                    message.obj = repMsg.getText();
                    actionHandler.sendMessage(message);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter is null if the activity is destroyed before setupListView ran; otherwise its
        // row timers are stopped so they don't outlive the screen.
        if (adapter != null) {
            adapter.cancelAllTimers();
        }
    }

    //校验订单状态
    private void loadOrderDetail(final Order order) {
        // OrderUtils checks this single order against the server and reports through the inline
        // Handler, which closes the progress dialog first.
        appMessage.showProgress(OrderListAty.this, getString(R.string.common_loading));
        OrderUtils.verifySingleOrder(OrderListAty.this, AccountUtil.getInstance().getUserId(this).longValue(), order.getOrderId(), new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                appMessage.cancelProgress();
                switch (msg.what) {
                    case 12289:
                        {
                            // For code 12289 an OrderFields is filled from the order already shown
                            // in the list, with no new request.
                            OrderFields orderFields = new OrderFields();
                            orderFields.setOrderId(order.getOrderId());
                            orderFields.setOrderCode(order.getOrderCode());
                            orderFields.setPayPlatform(order.getPayPlatform());
                            orderFields.setSalePrice(order.getSalePrice());
                            String goodName = "";
                            int goodCount = 0;
                            if (order.getGoods() != null && order.getGoods().size() > 0) {
                                for (Goods goods : order.getGoods()) {
                                    // Each item adds "name*count|", and the last bar is cut, e.g.
                                    // "Tea*2|Cup*1|" becomes "Tea*2|Cup*1".
                                    goodName += goods.getName() + "*" + goods.getCount() + "|";
                                }
                                if (goodName.length() > 1) {
                                    goodName = goodName.substring(0, goodName.length() - 1);
                                }
                                // goodsCount is the number of item entries, not the sum of their
                                // counts; cancelHandler sums counts instead.
                                goodCount = order.getGoods().size();
                            }
                            orderFields.setGoodsName(goodName);
                            orderFields.setPreferential(order.getPreferential());
                            orderFields.setGoodsCount(goodCount);
                        }
                        break;
                    // Code 12290 reloads the list from page 1.
                    case 12290:
                        refreshOrders();
                        break;
                }
                return true;
            }
        }));
    }

    //加载订单数据
    private void loadOrders(final int page) {
        // Runs on a TaskExecutor worker; the result goes to orderListHandler, which does all list
        // and view updates on the main thread.
        TaskExecutor.execute2(new Runnable() {
            @Override
            public void run() {
                Message msg = orderListHandler.obtainMessage();
                Map<String, Object> params = new HashMap<>();
                // The user id and token are read for each request, so a login change takes effect
                // on the next page load.
                params.put("userId", AccountUtil.getInstance().getUserId(OrderListAty.this));
                params.put("token", AccountUtil.getInstance().getToken(OrderListAty.this));
                params.put("page", page);
                params.put("pageSize", pageSize);
                params.put("time", DensityUtil.currentTime());
                params.put("lang", PrefsUtil.getLanguage(OrderListAty.this));
                ServiceClient client = new ServiceClient();
                // A null reply becomes 4097 (network toast). A status other than 1 passes through
                // with the server's message as obj, so orderListHandler can show it.
                ServiceData serviceData = client.requestAuthorized(getApplicationContext(), ServicePath.UrlTypeEnum.OrderList, params);
                if (serviceData != null) {
                    if (serviceData.getStatus() == 1) {
                        msg.what = 1;
                        msg.obj = serviceData;
                    } else {
                        msg.what = serviceData.getStatus();
                        msg.obj = serviceData.getMsg();
                    }
                } else {
                    msg.what = 4097;
                }
                orderListHandler.sendMessage(msg);
            }
        });
    }

    //确认取消
    private void confirmCancel(final Order order) {
        // The dialog is kept in a final local so the confirm listener can close it after starting
        // the cancel.
        final CommonDlg dialog = new CommonDlg(OrderListAty.this);
        dialog.setTitleText(getString(R.string.detail_does_cancel))
                .setConfirmText(getString(R.string.order_dlg_yes))
                .setCancelText(getString(R.string.order_detail_no_cancel))
                .setSureClickListener(new CommonDlg.OnSureClickListener() {
                    @Override
                    public void onSure(String log) {
                        //订单取消
                        if (order != null) {
                            // The progress dialog opens here and is closed by cancelHandler when
                            // OrderUtils reports back.
                            appMessage.showProgress(OrderListAty.this, getString(R.string.common_loading));
                            // OrderUtils.cancelOrder is called from a worker thread and reports
                            // its result to cancelHandler.
                            TaskExecutor.execute2(new Runnable() {
                                @Override
                                public void run() {
                                    OrderUtils.cancelOrder(OrderListAty.this, order, cancelHandler);
                                }
                            });
                        }
                        // The dialog closes after a confirm whether or not an order was given.
                        dialog.cancel();
                    }
                }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLogger.logError(logTag, "---resultCode==" + requestCode);
        // The list is reloaded only when the request code matches and the result is RESULT_OK;
        // other results leave the list as it is.
        if (resultCode == Activity.RESULT_OK && requestCode == payRequestCode) {
            refreshOrders();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_tv_bug_again:
                // The retry button on the empty view hands the shop link to LinkRouter instead of
                // reloading the orders.
                LinkRouter.open(OrderListAty.this, "speedin://shop");
                break;
        }
    }
}
