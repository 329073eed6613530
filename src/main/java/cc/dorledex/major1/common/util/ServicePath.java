/*
 * Builds request URLs by joining the account's server address to a relative endpoint path chosen
 * by UrlTypeEnum. buildFullUrl reads the base from AccountUtil, inserts a slash only when the base
 * lacks a trailing one, then appends what getPath returns. getPath is a plain switch from each
 * enum constant to one private string constant. A few public constants hold complete URLs that
 * callers read directly instead of going through the switch. Nothing is cached or mutable, so each
 * result depends only on the enum value and the base URL at call time.
 */
package cc.dorledex.major1.common.util;

import android.content.Context;

public class ServicePath {

    /**
     * 用于构建API URL
     *
     * @param context 上下文
     * @param type    {@link UrlTypeEnum} service URL 类型
     * @return API URL
     */
    public static String buildFullUrl(Context context, UrlTypeEnum type) {
        // No relative path in this class starts with a slash, so exactly one slash separates base
        // and path: a base of "X" or "X/" with Register both give "X/v4/user/regist.do". The base
        // is fetched once for the test and again for the join. If getPath yields an empty string,
        // the result is just the base ending in a slash.
        return AccountUtil.getInstance().getServerUrl(context).endsWith("/") ? AccountUtil.getInstance().getServerUrl(context).concat(getPath(type)) : AccountUtil.getInstance().getServerUrl(context).concat("/").concat(getPath(type));
    }

    /**
     * Reached through ShareMsg; the plain Share type uses the sibling share.do below.
     */
    private static final String SHARE_MSG_PATH = "v4/share/shareMsg.do";

    private static final String SHARE_PATH = "v4/share/share.do";

    /**
     * Returned for ModuleControl, whose name differs from this constant's.
     */
    private static final String MODULE_CHECK_PATH = "v4/client/moduleCheck.do";

    /**
     * Check-in history sits one level below the check-in path, under v4/user/checkin/.
     */
    private static final String CHECK_IN_PATH = "v4/user/checkin.do";
    private static final String CHECK_IN_HISTORY_PATH = "v4/user/checkin/history.do";

    /**
     * Returned for AppFlat.
     */
    private static final String APP_FLAT_LIST_PATH = "v4/appflat/list.do";

    private static final String REFRESH_PATH = "v4/user/refresh.do";
    /**
     * Lacks the v4/ prefix that the other relative paths carry, so NotifyRecommendApp resolves to
     * the server base plus appflat/notifySelf.do.
     */
    private static final String NOTIFY_SELF_PATH = "appflat/notifySelf.do";

    private static final String CONVERT_PATH = "v4/active/convert.do";

    // 商城
    private static final String CATEGORY_LIST_PATH = "v4/mall/goodsCategory/list.do";
    /**
     * Unlike the neighbouring shop paths, this one lives under v4/goods rather than v4/mall.
     */
    private static final String ROOT_CATEGORY_PATH = "v4/goods/rootCategory.do";
    private static final String GOODS_LIST_PATH = "v4/mall/goods/list.do";
    private static final String GOODS_BUY_PATH = "v4/mall/order.do";
    /**
     * PayOrder and PayVerify share the v4/pay/ prefix with PayCurrency and PayResource further
     * down.
     */
    private static final String PAY_ORDER_PATH = "v4/pay/payOrder.do";
    private static final String PAY_VERIFY_PATH = "v4/pay/payVerify.do";

    // Sensors Analytics 数据采集
    private static final String SA_SERVER_URL
            = "https://uploadlogsensors.analytics-vendor.example/sa?project=metro";
    /**
     * Both analytics values are complete https addresses with a project query rather than relative
     * paths, and getPath hands them back unchanged for SaServer and SaConfigure.
     */
    private static final String SA_CONFIG_URL
            = "https://uploadlogsensors.analytics-vendor.example/config/?project=metro";

    /**
     * Returned for ClientConf; it sits beside the module-check and version-check actions under
     * v4/client/.
     */
    private static final String CLIENT_CONF_PATH = "v4/client/conf.do";

    /**
     * FreeAuthority shares the v4/invpn/ prefix with VpnLines and InVpnAuthority.
     */
    private static final String FREE_AUTHORITY_PATH = "v4/invpn/getFreeAuthority.do";
    private static final String PROBE_PATH = "v4/probe/probe.do";

    /**
     * Returned for PushRegisterId; the news path below is returned for FindNews.
     */
    private static final String PUSH_REGISTER_ID_PATH = "v4/push/updateRegistId.do";
    private static final String NEWS_PATH = "v4/news/getNews.do";

    /**
     * ShopHome, GoodsDetail and TagGoods sit under v4/mall alongside the category and goods list
     * paths.
     */
    private static final String SHOP_HOME_PATH = "v4/mall/home.do";
    private static final String GOODS_DETAIL_PATH = "v4/mall/goods/detail.do";
    private static final String TAG_GOODS_PATH = "v4/mall/goods/tagGoods.do";
    /**
     * Holds the same string as GOODS_BUY_PATH.
     */
    private static final String PLACE_ORDER_PATH = "v4/mall/order.do";

    /**
     * A public complete URL with no enum constant, so getPath never returns it and callers read it
     * directly.
     */
    public static final String TERMS_OF_SERVICE_URL = "http://www.app-vendor.example/termsofservices.html";

    /**
     * Order list, detail and cancel are nested under v4/mall/order/, the folder beside the
     * order.do endpoint.
     */
    private static final String ORDER_LIST_PATH = "v4/mall/order/list.do";
    private static final String ORDER_DETAIL_PATH = "v4/mall/order/detail.do";
    private static final String ORDER_CANCEL_PATH = "v4/mall/order/cancel.do";

    /**
     * The five cart operations share v4/mall/cart/ and differ only in the final action name.
     */
    private static final String CART_LIST_PATH = "v4/mall/cart/list.do";
    private static final String CART_SAVE_PATH = "v4/mall/cart/save.do";
    private static final String CART_REMOVE_PATH = "v4/mall/cart/remove.do";
    private static final String CART_CLEAR_PATH = "v4/mall/cart/clear.do";
    private static final String CART_UPDATE_PATH = "v4/mall/cart/update.do";

    //优惠券
    private static final String COUPON_CASH_SELECT_PATH = "v4/mall/coupons/cash/select.do";

    private static final String SAVE_FAVORITE_PATH = "v4/mall/goods/favorite/save.do";// 收藏商品
    private static final String CHECK_FAVORITE_PATH = "v4/mall/goods/favorite/check.do";// 检查是商品否已收藏
    private static final String FAVORITE_LIST_PATH = "v4/mall/goods/favorite/list.do";// 收藏列表
    private static final String FAVORITE_REMOVE_PATH = "v4/mall/goods/favorite/remove.do";// 删除收藏

    // 促销活动
    private static final String SELECT_SALES_PROMOTION_PATH = "v4/mall/salespromotion/select.do";

    private static final String PAY_CURRENCY_PATH = "v4/pay/currency.do";// 支付-货币
    private static final String PAY_RESOURCE_PATH = "v4/pay/resource.do";// 支付-资源

    /* 查询有效订阅信息 */
    private static final String QUERY_SUBSCRIPTION_PATH = "v4/mall/order/subscription.do";

    private static final String QUERY_USER_BY_GOOGLE_ORDER_CODE_PATH
            = "v4/mall/order/queryUsernameByGoogleOrderCode.do";

    /**
     * Like the terms URL, the privacy policy, store page and web-service bases are public full
     * addresses outside the switch.
     */
    public static final String PRIVACY_POLICY_URL = "http://www.app-vendor.example/privacypolicy.html";
    public static final String GOOGLE_PLAY_URL
            = "https://play.google.com/store/apps/details?id=cc.dorledex.major1";

    /**
     * Ends with a slash, so a relative path can be appended without adding one; the debug base
     * below has the same form.
     */
    public static final String WS_BASE_URL = "http://ws.app-vendor.example/";
    //debug环境
    public static final String DEV_WS_BASE_URL = "http://devws.app-vendor.example/";

    /**
     * Registration, login and password paths sit under v4/user/, while binding, bound-list and
     * unbinding go one level deeper under v4/user/account/.
     */
    private static final String REGISTER_PATH = "v4/user/regist.do";

    private static final String USER_LOGIN_PATH = "v4/user/login.do";

    private static final String BIND_ACCOUNT_PATH = "v4/user/account/bind.do"; // 绑定第三方账号

    private static final String FORGET_PASSWORD_PATH = "v4/user/forgetPassword.do";

    private static final String VERIFY_EMAIL_CODE_PATH = "v4/user/verificationMail.do";

    private static final String FORGET_UPDATE_PASSWORD_PATH = "v4/user/forgetUpdatePassword.do";

    private static final String VPN_LINES_PATH = "v4/invpn/getLines.do";

    private static final String CHECK_UPDATE_PATH = "v4/client/versionCheck.do";

    /**
     * The three coupon actions share v4/coupon/, apart from the shop's v4/mall/coupons/ path used
     * by couponsCashSelect.
     */
    private static final String COUPON_LIST_PATH = "v4/coupon/list.do";

    private static final String USE_COUPON_PATH = "v4/coupon/consume.do";

    private static final String GIVE_COUPON_GIFT_PATH = "v4/coupon/gift.do";


    private static final String IN_VPN_AUTHORITY_PATH = "v4/invpn/getAuthority.do";

    /**
     * The three message actions share v4/message/.
     */
    private static final String MY_MESSAGE_PATH = "v4/message/query.do";

    private static final String READ_MESSAGE_PATH = "v4/message/read.do";

    private static final String COUNT_UNREAD_PATH = "v4/message/countUnread.do";

    /**
     * ChangeEmail maps here, to the changeAccount.do action.
     */
    private static final String CHANGE_EMAIL_PATH = "v4/user/changeAccount.do";

    private static final String LOGOUT_PATH = "v4/user/logout.do";

    private static final String CHANGE_PASSWORD_PATH = "v4/user/updatePassword.do";

    private static final String BIND_EMAIL_PATH = "v4/user/account/bindEmail.do";

    private static final String BOUND_LIST_PATH = "v4/user/account/bound/list.do";  // 可用账号查询

    private static final String UNBIND_PLAT_PATH = "v4/user/account/unbind.do";

    /**
     * Starts from an empty string and overwrites it in exactly one case, and every constant now in
     * UrlTypeEnum has a case. Each case ends with break, so removing one would let the next case
     * overwrite the path. Passing null throws NullPointerException, as any switch on a null enum
     * does.
     */
    public static String getPath(UrlTypeEnum type) {
        String path = "";
        switch (type) {
            case Register:
                path = REGISTER_PATH;
                break;
            case UserLogin:
                path = USER_LOGIN_PATH;
                break;
            case ForgetPassword:
                path = FORGET_PASSWORD_PATH;
                break;
            case VpnLines:
                path = VPN_LINES_PATH;
                break;
            case CheckUpdate:
                path = CHECK_UPDATE_PATH;
                break;
            case VerifyEmailCode:
                path = VERIFY_EMAIL_CODE_PATH;
                break;
            case ForgetUpdatePassword:
                path = FORGET_UPDATE_PASSWORD_PATH;
                break;
            case CouponList:
                path = COUPON_LIST_PATH;
                break;
            case UseCoupon:
                path = USE_COUPON_PATH;
                break;
            case GiveCouponGift:
                path = GIVE_COUPON_GIFT_PATH;
                break;
            case InVpnAuthority:
                path = IN_VPN_AUTHORITY_PATH;
                break;
            case MyMessage:
                path = MY_MESSAGE_PATH;
                break;
            case ReadMessage:
                path = READ_MESSAGE_PATH;
                break;
            case CountUnread:
                path = COUNT_UNREAD_PATH;
                break;
            case ChangeEmail:
                path = CHANGE_EMAIL_PATH;
                break;
            case Logout:
                path = LOGOUT_PATH;
                break;
            case ChangePassword:
                path = CHANGE_PASSWORD_PATH;
                break;
            case ShareMsg:
                path = SHARE_MSG_PATH;
                break;
            case Share:
                path = SHARE_PATH;
                break;
            case ModuleControl:
                path = MODULE_CHECK_PATH;
                break;
            case CheckIn:
                path = CHECK_IN_PATH;
                break;
            case CheckInHistory:
                path = CHECK_IN_HISTORY_PATH;
                break;
            case AppFlat:
                path = APP_FLAT_LIST_PATH;
                break;
            case Refresh:
                path = REFRESH_PATH;
                break;

            case NotifyRecommendApp:
                path = NOTIFY_SELF_PATH;
                break;

            case Convert:
                path = CONVERT_PATH;
                break;
            case RootCategory:
                path = ROOT_CATEGORY_PATH;
                break;
            case CategoryList:
                path = CATEGORY_LIST_PATH;
                break;
            case GoodsList:
                path = GOODS_LIST_PATH;
                break;
            case GoodsBuy:
                path = GOODS_BUY_PATH;
                break;

            case PayOrder:
                path = PAY_ORDER_PATH;
                break;
            case PayVerify:
                path = PAY_VERIFY_PATH;
                break;

            case SaServer:
                path = SA_SERVER_URL;
                break;
            case SaConfigure:
                path = SA_CONFIG_URL;
                break;

            case ClientConf:
                path = CLIENT_CONF_PATH;
                break;

            case Probe:
                path = PROBE_PATH;
                break;

            case FreeAuthority:
                path = FREE_AUTHORITY_PATH;
                break;

            case BindAccount:
                path = BIND_ACCOUNT_PATH;
                break;

            case PushRegisterId:
                path = PUSH_REGISTER_ID_PATH;
                break;

            case BindEmail:
                path = BIND_EMAIL_PATH;
                break;
            case BoundList:
                path = BOUND_LIST_PATH;
                break;
            case UnBindPlat:
                path = UNBIND_PLAT_PATH;
                break;

            case ShopHome:
                path = SHOP_HOME_PATH;
                break;

            case FindNews:
                path = NEWS_PATH;
                break;

            case TagGoods:
                path = TAG_GOODS_PATH;
                break;

            case CartList:
                path = CART_LIST_PATH;
                break;

            case CartSave:
                path = CART_SAVE_PATH;
                break;

            case CartRemove:
                path = CART_REMOVE_PATH;
                break;

            case CartUpdate:
                path = CART_UPDATE_PATH;
                break;
            // Returns the same path as GoodsBuy, so both build one URL; editing only one of the
            // two constants would split them.
            case PlaceOrder:
                path = PLACE_ORDER_PATH;
                break;

            case OrderList:
                path = ORDER_LIST_PATH;
                break;
            case OrderDetail:
                path = ORDER_DETAIL_PATH;
                break;
            case OrderCancel:
                path = ORDER_CANCEL_PATH;
                break;
            case GoodsDetail:
                path = GOODS_DETAIL_PATH;
                break;
            case couponsCashSelect:
                path = COUPON_CASH_SELECT_PATH;
                break;

            case FavoriteList:
                path = FAVORITE_LIST_PATH;
                break;
            case SaveFavorite:
                path = SAVE_FAVORITE_PATH;
                break;
            case CheckFavorite:
                path = CHECK_FAVORITE_PATH;
                break;

            case FavoriteRemove:
                path = FAVORITE_REMOVE_PATH;
                break;
            case CartClear:
                path = CART_CLEAR_PATH;
                break;
            case SelectSalesPromotion:
                path = SELECT_SALES_PROMOTION_PATH;
                break;

            case PayCurrency:
                path = PAY_CURRENCY_PATH;
                break;

            case PayResource:
                path = PAY_RESOURCE_PATH;
                break;

            case QuerySubscription:
                path = QUERY_SUBSCRIPTION_PATH;
                break;

            // Last case; a constant added to UrlTypeEnum needs its own case here, or getPath
            // returns the empty string for it.
            case QueryUserByGoogleOrderCode:
                path = QUERY_USER_BY_GOOGLE_ORDER_CODE_PATH;
                break;
        }
        return path;
    }

    /**
     * Each constant stands for one server operation. getPath selects by constant rather than by
     * position, so the declaration order here does not affect any URL, and more than one constant
     * may map to the same path.
     */
    public enum UrlTypeEnum {
        Register, UserLogin, ForgetPassword, VpnLines, CheckUpdate, VerifyEmailCode,
        ForgetUpdatePassword, CouponList, UseCoupon, GiveCouponGift, InVpnAuthority, MyMessage,
        ReadMessage, CountUnread, ChangeEmail, Logout, ChangePassword, ShareMsg, Share,
        ModuleControl, CheckIn, CheckInHistory,
        AppFlat, Refresh, NotifyRecommendApp, Convert, CategoryList, RootCategory,
        GoodsList, GoodsBuy, OrderDetail, OrderCancel, PayOrder, PayVerify, SaServer,
        SaConfigure, ClientConf, Probe, FreeAuthority,

        BindAccount, PushRegisterId, BindEmail, BoundList,
        UnBindPlat, couponsCashSelect, // 优惠券支付接口

        ShopHome, FindNews, FavoriteList, FavoriteRemove, SaveFavorite, CheckFavorite, TagGoods, CartList,
        CartSave, CartRemove, CartClear, CartUpdate, PlaceOrder, OrderList, GoodsDetail,

        SelectSalesPromotion, // 促销活动

        PayCurrency, // 支付-货币
        PayResource, // 支付-资源

        QuerySubscription, // 查询有效订阅信息

        QueryUserByGoogleOrderCode // Google Play 空白订单查询用户的账户
    }

}
