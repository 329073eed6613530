/*
 * Verifies in-app purchases with the server, keeps each verification that got no answer or a -5
 * status in a RuleFileCache for later retry, cancels orders, and refreshes locally stored VIP
 * category, VIP goods, shop home and pay resource data. verifyPay writes a VerifyParams entry
 * whose extra is PayDynData JSON passed through PrefsUtil.encode. verifyPendingOrders and
 * verifySingleOrder read entries back and replay them through requestVerify. On success they log
 * the purchase with trackPurchase and delete the entry. verifyPay, requestVerify and cancelOrder
 * make their request on the calling thread, while the retry, load and refresh paths hand their
 * requests to TaskExecutor.
 */
package cc.dorledex.major1.common.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cc.dorledex.major1.db.RuleFileCache;
import cc.dorledex.major1.common.ServiceClient;
import cc.dorledex.major1.entity.Category;
import cc.dorledex.major1.entity.Fields;
import cc.dorledex.major1.entity.Order;
import cc.dorledex.major1.entity.OrderFields;
import cc.dorledex.major1.entity.PayDynData;
import cc.dorledex.major1.entity.RepMsg;
import cc.dorledex.major1.entity.ServiceData;
import cc.dorledex.major1.entity.VerifyData;
import cc.dorledex.major1.entity.VerifyParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderUtils {

    private final static String tag = OrderUtils.class.getSimpleName();

    /**
     * Posts the purchase proof to PayVerify, reports the outcome to uiHandler if one is given, and
     * stores a retry entry when the outcome is unknown or -5. category, money and currency are not
     * sent to the server; they only feed the analytics call and the cached entry.
     */
    public static void verifyPay(final Context context, VerifyData verifyData, OrderFields order, String payPlatform,
                                 Handler uiHandler, final String category, final double money, final String currency) {
        // This sets the edition on the caller's own verifyData object.
        verifyData.setEdition("MAJOR");
        Map<String, Object> params = new HashMap<String, Object>(16);
        params.put("userId", AccountUtil.getInstance().getUserId(context));
        params.put("token", AccountUtil.getInstance().getToken(context));
        params.put("payPlatform", payPlatform);
        params.put("orderId", order.getOrderId());
        params.put("orderCode", order.getOrderCode());
        params.put("verifyData", verifyData);
        params.put("time", TimeUtil.getTime());
        params.put("lang", PrefsUtil.getLanguage(context));

        ServiceClient client = new ServiceClient();
        ServiceData serviceData = client.request(context, ServicePath.UrlTypeEnum.PayVerify, params);
        if (uiHandler != null) {
            Message msg = uiHandler.obtainMessage();
            if (serviceData != null) {
                // msg.what carries the server status and obj its message. Only status 1 triggers
                // the purchase analytics, so for example status 0 notifies the UI without logging
                // anything.
                msg.what = serviceData.getStatus();
                msg.obj = serviceData.getMsg();
                if (serviceData.getStatus() == 1) {
                    //充值分析数据
                    AnalyticsUtil.logPurchase(context, payPlatform, money, currency);
                }
            } else {
                // A missing response is reported as 257, with obj left unset.
                msg.what = 257;
            }
            // The UI is notified before the retry entry below is saved.
            uiHandler.sendMessage(msg);
        }

        // Only a missing response or status -5 is cached, and only for a logged-in user id above
        // 0. Any other status that is not 1 is reported but never retried.
        if ((serviceData == null || serviceData.getStatus() == -5) && AccountUtil.getInstance().getUserId(context) > 0) {
            //验签失败,其他情况需要验证的
            VerifyParams entity = new VerifyParams();
            entity.setUserId(AccountUtil.getInstance().getUserId(context));
            entity.setOrderId(order.getOrderId());
            entity.setOrderCode(order.getOrderCode());
            entity.setPayPlatform(payPlatform);
            entity.setPaypalId(verifyData.getPaypalId());
            entity.setSign(verifyData.getSign());
            entity.setCategory(category);
            // Price and currency travel in the encoded extra, so trackPurchase can still log the
            // purchase after a later retry succeeds.
            PayDynData payDynData = new PayDynData();
            payDynData.setSalePrice(money);
            payDynData.setCurrency(currency);
            if ("GOOGLE".equalsIgnoreCase(payPlatform)) {
                //如果是谷歌商店,则额外存一些信息进去
                payDynData.setSignature(verifyData.getSignature());
                payDynData.setSignData(verifyData.getSignData());
                payDynData.setPayAccount(verifyData.getPayAccount());
            }
            // Encoded with flag false. requestVerify and trackPurchase decode with the same flag,
            // so both sides must keep the flag in step.
            entity.setExtra(PrefsUtil.encode(JsonUtils.toJson2(payDynData), false));
            RuleFileCache cache = new RuleFileCache(context, AppConstants.databasePathFormat);
            cache.save(entity);
        }
    }

    /**
     * Rebuilds a PayVerify request from a cached VerifyParams and returns the raw response, which
     * may be null. Callers treat null or status -5 as still unverified. For every platform, sign
     * is the only stored field copied into verifyData.
     */
    public static ServiceData requestVerify(Context context, VerifyParams params) {
        VerifyData verifyData = new VerifyData();
        verifyData.setSign(params.getSign());
        if ("GOOGLE".equalsIgnoreCase(params.getPayPlatform())) {
            PayDynData payDynData = null;
            String extra = params.getExtra();
            // An empty extra, or one that decodes to an empty string, leaves payDynData null.
            if (!TextUtils.isEmpty(extra)) {
                extra = PrefsUtil.decode(extra, false);
                if (!TextUtils.isEmpty(extra)) {
                    payDynData = JsonUtils.fromJson2(extra, PayDynData.class);
                }
            }
            if ("GOOGLE".equalsIgnoreCase(params.getPayPlatform())) {
                // With decoded data, the stored GOOGLE fields are replayed. Without it, the sign
                // doubles as signature and the stored verification becomes signData.
                if (payDynData != null) {
                    verifyData.setPayAccount(payDynData.getPayAccount());
                    verifyData.setSignData(payDynData.getSignData());
                    verifyData.setSignature(payDynData.getSignature());
                } else {
                    verifyData.setSignature(params.getSign());
                    verifyData.setSignData(params.getVerification());
                }

            }
        }
        Map<String, Object> post = new HashMap<String, Object>(16);
        verifyData.setEdition("MAJOR");
        post.put("verifyData", verifyData);
        post.put("userId", AccountUtil.getInstance().getUserId(context));
        post.put("token", AccountUtil.getInstance().getToken(context));
        post.put("payPlatform", params.getPayPlatform());
        post.put("orderId", params.getOrderId());
        post.put("orderCode", params.getOrderCode());
        post.put("time", TimeUtil.getTime());
        post.put("lang", PrefsUtil.getLanguage(context));
        ServiceClient client = new ServiceClient();
        return client.request(context, ServicePath.UrlTypeEnum.PayVerify, post);
    }

    /**
     * Requests cancellation on the calling thread. It reports the server status and message to
     * uiHandler, or 4097 when no response came back.
     */
    public static void cancelOrder(final Context context, final Order order, final Handler uiHandler) {
        AppLogger.logError(tag, "req cancel:");

        Map<String, Object> post = new HashMap<String, Object>();
        post.put("userId", AccountUtil.getInstance().getUserId(context));
        post.put("token", AccountUtil.getInstance().getToken(context));
        post.put("orderId", String.valueOf(order.getOrderId()));
        post.put("time", TimeUtil.getTime());
        post.put("lang", PrefsUtil.getLanguage(context));

        //请求
        ServiceClient client = new ServiceClient();
        ServiceData data = client.request(context, ServicePath.UrlTypeEnum.OrderCancel, post);
        if (uiHandler != null) {
            Message msg = uiHandler.obtainMessage();

            if (data != null) {
                msg.what = data.getStatus();
                msg.obj = data.getMsg();
            } else {
                msg.what = 4097;
            }
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * Retries every cached verification for uid with one pool task per entry, so entries are
     * verified concurrently and finish in no fixed order. A null context or negative uid does
     * nothing; uid 0 is still looked up.
     */
    public static void verifyPendingOrders(final Context context, final long uid) {
        if (context == null || uid < 0) {
            return;
        }
        //错误缓存的还原
        final RuleFileCache ruleFileCache = new RuleFileCache(context, AppConstants.databasePathFormat);
        final List<VerifyParams> verifyParamsList = ruleFileCache.getVerifyParamsList(uid);
        // new Handler(Callback) binds to the calling thread's Looper, so this method must run on a
        // thread that has one.
        final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Whatever message refreshUserInfo delivers, this broadcasts the refresh intent
                // and consumes the message.
                context.sendBroadcast(new Intent("cc.speedin.international.global.receiver_refresh_user_info"));
                return true;
            }
        });
        AppLogger.logError(tag, "这个用户需要验签的订单：" + verifyParamsList);
        // A null or empty list skips the loop, and the handler is then never used.
        if (verifyParamsList != null && verifyParamsList.size() > 0) {
            for (final VerifyParams params : verifyParamsList) {
                //缓存的重发
                TaskExecutor.execute2(new Runnable() {
                    @Override
                    public void run() {
                        ServiceData serviceData = requestVerify(context, params);
                        // Any response that is not null and not -5 counts as done, so the entry is
                        // deleted even for statuses other than 1. This mirrors the rule verifyPay
                        // uses to decide what to cache.
                        if (serviceData != null && serviceData.getStatus() != -5) {
                            trackPurchase(context, params);
                            //删除之
                            ruleFileCache.remove(uid, params.getOrderId());
                            // Only MetroVIP purchases refresh the user info afterwards.
                            if ("MetroVIP".equalsIgnoreCase(params.getCategory())) {
                                ServiceClient serviceClient = new ServiceClient();
                                serviceClient.refreshUserInfo(context, handler);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Retries one cached verification and answers on uiHandler. It sends 12289 when no entry
     * exists and 12290 after a success, which deletes the entry. It sends 12291 for invalid
     * arguments or a failed retry; after a failed retry the entry stays. Without a handler nothing
     * happens.
     */
    public static void verifySingleOrder(final Context context, final long userId, final long orderId, final Handler uiHandler) {
        if (uiHandler == null) {
            return;
        }
        if (context == null || userId <= 0 || orderId <= 0) {
            // This reply is sent from the calling thread; every other reply comes from a pool
            // thread.
            uiHandler.sendEmptyMessage(12291);
            return;
        }
        TaskExecutor.execute2(new Runnable() {
            @Override
            public void run() {
                Message msg = uiHandler.obtainMessage();
                RuleFileCache ruleFileCache = new RuleFileCache(context, AppConstants.databasePathFormat);
                VerifyParams params = ruleFileCache.getVerifyParams(context, userId, orderId);
                if (params != null) {
                    ServiceData serviceData = requestVerify(context, params);
                    if (serviceData == null || serviceData.getStatus() == -5) {
                        msg.what = 12291;
                    } else {
                        trackPurchase(context, params);
                        ruleFileCache.remove(userId, params.getOrderId());
                        msg.what = 12290;
                    }
                } else {
                    msg.what = 12289;
                }
                uiHandler.sendMessage(msg);
            }
        });
    }


    /**
     * 充值分析数据的事件跟踪
     */
    private static void trackPurchase(Context context, VerifyParams params) {
        // Logs only when the decoded extra has a non-empty currency and a price above 0. For
        // example, a price of 0 or an entry with no extra logs nothing. The stored category, not
        // the pay platform, goes in as the second argument.
        if (params != null) {
            String category = params.getCategory();
            String extra = params.getExtra();
            PayDynData payDynData = null;
            if (!TextUtils.isEmpty(extra)) {
                extra = PrefsUtil.decode(extra, false);
                if (!TextUtils.isEmpty(extra)) {
                    payDynData = JsonUtils.fromJson2(extra, PayDynData.class);
                }
            }
            if (payDynData != null && !TextUtils.isEmpty(payDynData.getCurrency()) && payDynData.getSalePrice() > 0) {
                //充值分析数据
                AnalyticsUtil.logPurchase(context, category, payDynData.getSalePrice(), payDynData.getCurrency());
            }
        }
    }

    /**
     * 加载vip商品分类
     */
    public static void loadVipCategory(final int page, final Context context) {
        // Runs two requests on a pool thread: first the MetroVIP root, then its children, always
        // page 1 with size 10. page is only passed on to the goods request. Unlike
        // PropertyUtils.loadRootCategory, it neither reads nor writes the cached VIP category id.
        TaskExecutor.execute2(new Runnable() {
            @Override
            public void run() {
                //先获取VIP根分类
                RepMsg rootCategory = new ServiceClient().getRootCategory(context, "MetroVIP");
                AppLogger.logError(tag, "rootCategory:" + rootCategory);
                // Any root state other than 1 ends the task without storing anything.
                if (rootCategory.getState() == 1) {
                    long rootId = rootCategory.getCategoryId();
                    Map<String, Object> post = new HashMap<String, Object>(16);
                    post.put("page", 1);
                    post.put("pageSize", 10);
                    post.put("parentCategoryId", rootId);
                    post.put("time", TimeUtil.getTime());
                    post.put("lang", PrefsUtil.getLanguage(context));
                    ServiceData serviceData = new ServiceClient().request(context, ServicePath.UrlTypeEnum.CategoryList, post);
                    if (serviceData != null && serviceData.getStatus() == 1 && serviceData.getFields() != null
                            && serviceData.getFields().getCategorys() != null && serviceData.getFields().getCategorys().size() > 0) {
                        // Only the first child category is stored and used for goods; any further
                        // children are ignored.
                        PrefsUtil.putString(context, "vip_goods_category_info", JsonUtils.toJson2(serviceData.getFields().getCategorys().get(0)));
                        //缓存商品
                        loadVipGoods(((Category) serviceData.getFields().getCategorys().get(0)).getCategoryId(), page, context);
                    }
                }
            }
        });
    }

    /**
     * 加载VIP商品
     * <p/>
     * 本地维护两个数据:第一个存的是原始的商品列表,第二个是请求成功的时间
     */
    private static void loadVipGoods(long categoryId, int page, Context context) {
        // Runs on the caller's thread, here the pool thread of loadVipCategory, and sends no lang
        // parameter. The list and its success time are written together, and only for a non-empty
        // list, so an empty or failed result keeps the previous cache and time.
        Map<String, Object> post = new HashMap<String, Object>();
        post.put("page", page);
        post.put("pageSize", 30);
        post.put("categoryId", categoryId);
        post.put("time", TimeUtil.getTime());
        ServiceClient client = new ServiceClient();
        ServiceData data = client.requestGoodsList(context, ServicePath.UrlTypeEnum.GoodsList, post);

        if (data != null && data.getStatus() == 1) {
            Fields fields = data.getFields();
            if (fields != null && fields.getGoods() != null) {
                List goods = fields.getGoods();
                AppLogger.logError(tag, "goods:" + goods);
                if (goods != null && goods.size() > 0) {
                    AppLogger.logError(tag, "请求vip商品成功");
                    PrefsUtil.putString(context, "local_vip_goods", JsonUtils.toJson2(goods));
                    PrefsUtil.putLong(context, "last_time_local_vip_goods", System.currentTimeMillis());
                }
            }
        }
    }

    //获取商城数据
    public static void loadShopHome(final Context context) {
        // Fetches the shop home with an empty parameter map on a pool thread. It stores the blocks
        // encoded with flag false, so readers of local_shop_home must decode with that flag. A
        // failed or empty result keeps the stored copy.
        TaskExecutor.execute2(new Runnable() {
            @Override
            public void run() {
                ServiceClient client = new ServiceClient();
                Map<String, Object> params = new HashMap<String, Object>(1);
                ServiceData data = client.requestWithLabel(context, ServicePath.UrlTypeEnum.ShopHome, params, "打开商城");
                AppLogger.logError(tag, "shop data:" + data);
                if (data != null && data.getStatus() == 1 && data.getFields() != null && data.getFields().getBlocks() != null &&
                        data.getFields().getBlocks().size() > 0) {
                    //保存数据到本地
                    PrefsUtil.putString(context, "local_shop_home", PrefsUtil.encode(JsonUtils.toJson2(data.getFields().getBlocks()), false));
                }
            }
        });
    }

    /**
     * 更新支付平台和支付方式
     */
    public static void refreshPayResource(final Context context) {
        //已登录且到了更新时间的时候才更新
        if (AccountUtil.getInstance().isLoggedIn(context) && PrefsUtil.isUpdateDue(PrefsUtil.getLong(context, "key_pay_resource_update", 0))) {
            // The login and due-time check runs on the calling thread; only the request goes to
            // the pool. The stored pay resources change only on status 1 with fields present.
            TaskExecutor.execute2(new Runnable() {
                @Override
                public void run() {
                    Map<String, Object> params = new HashMap<String, Object>(0);
                    params.put("userId", AccountUtil.getInstance().getUserId(context));
                    params.put("token", AccountUtil.getInstance().getToken(context));
                    params.put("edition", "MAJOR");
                    ServiceClient client = new ServiceClient();
                    ServiceData data = client.request(context, ServicePath.UrlTypeEnum.PayResource, params);
                    if (data != null && data.getStatus() == 1 && data.getFields() != null) {
                        ConnectParamUtil.savePayResource(context, data.getFields());
                    }
                }
            });
        }
    }

}
