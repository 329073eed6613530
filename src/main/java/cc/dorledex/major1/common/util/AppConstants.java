/*
 * Collects the app's fixed text and numbers as public static fields: dotted action names, mostly
 * snake_case key names, language codes, payment and flavor labels, and other numbers, with five
 * more keys in the nested PraiseStore class. No logic runs here. The values matter only as exact,
 * case-sensitive text, so two places agree on a key only when they use the same field or an
 * identical string. Java inlines static final fields with constant initializers into the classes
 * that use them, so changing such a value needs those classes recompiled; databasePathFormat is
 * not final and is excluded.
 */
package cc.dorledex.major1.common.util;

/**
 * Every field is public and static, and all but databasePathFormat are final, so only that one can
 * be reassigned.
 */
public class AppConstants {

    /**
     * Eight two-letter codes, compared as exact lowercase text; four more language constants,
     * including languageKey and the auto value, sit at the end of the class.
     */
    public static final String languageEn = "en";
    public static final String languageRu = "ru";
    public static final String languagePt = "pt";
    public static final String languageFa = "fa";
    public static final String languageTh = "th";
    public static final String languageAr = "ar";
    public static final String languageVi = "vi";
    public static final String languageJa = "ja";

    // 其他
    public static final String adSwitchAmountAction = "cc.speedin.international.global.ad_switch_amount";
    /**
     * These values, like the one above and showStickAction and fcmToPage below, begin with one
     * shared dotted prefix; startVpnAction and stopVpnAction add a main segment after it.
     */
    public static final String moduleControlAction = "cc.speedin.international.global.module_control";
    public static final String msgCountAction = "cc.speedin.international.global.msg_count";
    public static final String userInfoChangeAction = "cc.speedin.international.global.user_info_change";
    public static final String receiverRefreshUserInfoAction = "cc.speedin.international.global.receiver_refresh_user_info";
    public static final String startVpnAction = "cc.speedin.international.global.main.start_vpn";
    public static final String stopVpnAction = "cc.speedin.international.global.main.stop_vpn";

    /**
     * This is the only action here with a different prefix, so a test for the shared prefix above
     * will not match it.
     */
    public static final String deltaBackFrontAction = "cc.speedin.delta.back.front";
    public static final String showStickAction = "cc.speedin.international.global.show_stick";
    public static final String fcmToPage = "cc.speedin.international.global.fcm_to_page";


    // preferences
    public static final String firstShowHelp = "first_show_help";
    /**
     * The stored strings read managered_line_china and managered_line_ohter, not the field names.
     * Only the string counts at run time, so renaming a field changes nothing, while editing a
     * value makes a different key.
     */
    public static final String chinaManagedLine = "managered_line_china";
    public static final String otherManagedLine = "managered_line_ohter";
    public static final String chinaLineGroup = "line_group_china";
    public static final String otherLineGroup = "line_group_other";
    public static final String lastTimeRequestLine = "lasttime_request_line";
    public static final String lineSelectedTab = "line_selected_tab";
    public static final String selectedLineObj = "selected_line_obj";
    public static final String loginUserName = "login_user_name";
    /**
     * Unlike every other value in this block, this is a dotted number string rather than a
     * snake_case name.
     */
    public static final String appVersion = "2.0.6.30";
    public static final String freeVpnAuthorityInfo = "free_vpn_authority_info";
    public static final String nextTimeAuthorityUpdate = "next_time_authority_update";
    /**
     * Each share key has a partner made by adding _success_time, except share_msg_string, whose
     * partner drops the _string part.
     */
    public static final String shareMsgString = "share_msg_string";
    public static final String shareMsgSuccessTime = "share_msg_success_time";
    public static final String everyShareMsg = "every_share_msg";
    public static final String everyShareMsgSuccessTime = "every_share_msg_success_time";
    public static final String activityShareMsg = "activity_share_msg";
    public static final String activityShareMsgSuccessTime = "activity_share_msg_success_time";
    public static final String moduleControlSuccessTime = "module_control_success_time";
    public static final String moduleControlVersionFlag = "module_control_version_flag";
    public static final String carouselAdvertising = "carousel_advertising";
    public static final String socialShare = "social_share";
    public static final String appStoreRate = "app_store_rate";
    /**
     * Several values below are spelled differently from their fields, such as module_vedio,
     * module_stripe_emial and module_stripe_adress; as with the line keys, the value text is what
     * must match.
     */
    public static final String moduleVideo = "module_vedio";
    public static final String moduleShop = "module_shop";
    public static final String userInfoBanner = "user_info_banner";
    public static final String moduleStoreBanner = "module_store_banner";
    public static final String mallHomeAllCategory = "mall_home_all_category";
    public static final String moduleMallCart = "module_mall_cart";
    public static final String moduleStripeName = "module_stripe_name";
    public static final String moduleStripeEmail = "module_stripe_emial";
    public static final String moduleStripeAddress = "module_stripe_adress";
    public static final String moduleStripePhone = "module_stripe_phone";
    public static final String moduleLoginWeixin = "module_login_weixin";
    public static final String moduleLoginQq = "module_login_qq";
    public static final String moduleHomeBottomBanner = "module_home_bottom_banner";

    /**
     * The _copy keys further down are separate strings, so reading or writing one of these names
     * never touches its _copy counterpart.
     */
    public static final String loginUserPass = "login_user_pass";
    public static final String loginType = "login_type";
    public static final String tempUserEmail = "temp_user_e_mail";

    public static final String loginUserNameCopy = "login_user_name_copy";
    public static final String loginUserPassCopy = "login_user_pass_copy";
    public static final String sendMailFlag = "send_mail_flag";

    public static final String loginToken = "login_token";
    public static final String loginUserId = "login_user_id";
    public static final String loginOpenId = "login_open_id";
    public static final String webUrl = "web_url";
    public static final String webTitle = "web_title";
    public static final String appraiseVersion = "appraise_version";
    public static final String appraiseVpnNum = "appraise_vpn_num";

    public static final String userIsVip = "user_is_vip";
    public static final String userVipEndTime = "user_vip_end_time";
    public static final String unreadCount = "unread_count";
    public static final String readMsgList = "read_msg_list";
    public static final String checkInGiftInfo = "check_in_gift_info";
    public static final String nextCheckInTime = "next_check_in_time";
    /**
     * This value, the next one and checkInGiftRuleMsg begin with a capital C while their
     * neighbours are lowercase. Matching is case-sensitive, so check_in_process_deno would be a
     * different key.
     */
    public static final String checkInProcessDeno = "Check_in_process_deno";
    public static final String checkInProcessMem = "Check_in_process_mem";
    public static final String checkInGiveGift = "check_in_give_gift";
    public static final String checkInGiftRuleMsg = "Check_in_gift_rule_msg";
    public static final String speedTypeAfterVpn = "speed_type_after_vpn";
    /**
     * Equals 86,400,000. The field is long, so a product such as millisPerDay * 30 = 2,592,000,000
     * is done in long arithmetic; the same product in int would pass 2,147,483,647 and wrap.
     */
    public static final long millisPerDay = 24 * 60 * 60 * 1000L;
    public static final String vpnAuthorityInfo = "vpn_authority_info";
    public static final String platformAndroid = "ANDROID";
    public static final String firstStart = "first_start";
    public static final String accelerateAppList = "accelerate_app_list";
    public static final String firstTimeUseAccelerate = "first_time_use_accelerate";

    /**
     * Payment labels are uppercase words, with PAYPAL_CREDIT joined by an underscore; like ANDROID
     * above, they match only in exactly this case.
     */
    public static final String payTypePaypal = "PAYPAL";
    public static final String payTypeWeixin = "WEIXIN";
    public static final String payTypeAlipay = "ALIPAY";
    public static final String payTypePaypalCredit = "PAYPAL_CREDIT";
    public static final String payTypeGoogle = "GOOGLE";
    public static final String payTypeStripe = "STRIPE";
    public static final String googlePraiseVersion = "google_praise_version";

    // 上一次请求客户端配置的时间
    public static final String reqClientCfgInfoTime = "req_client_cfg_info_time";

    // QQ 群号的类型：key 和 群号
    public static final String qqGroupNumKey = "qq_group_num_key";
    public static final String qqGroupNumQq = "qq_group_num_qq";
    public static final String qqCustomQq = "qq_custom_qq";
    public static final String payWayOrder = "pay_way_order";
    public static final String appsFlyerSwitch = "apps_flyer_switch";
    public static final String buyVipSelectWay = "buy_vip_select_way";
    public static final String buyGoodsSelectWay = "buy_goods_select_way";

    /**
     * These type labels are mixed-case, unlike the uppercase payment labels, and match only as
     * written.
     */
    public static final String speedinGoodsType = "SpeedinGoods";
    public static final String metroVipType = "MetroVIP";

    public static final String autoSelectTab = "auto_select_tab";

    /**
     * localVipGoods has a partner formed by prefixing last_time_, which is lastTimeLocalVipGoods
     * below. localGoodsCategoryList is paired the same way, while localShopHome has no partner.
     */
    public static final String localVipGoods = "local_vip_goods";
    public static final String localShopHome = "local_shop_home";

    public static final String vipGoodsCategoryInfo = "vip_goods_category_info";

    public static final String lastTimeLocalVipGoods = "last_time_local_vip_goods";

    public static final String notificationUseSwitch = "notification_use_switch";

    // 获取广告的开关
    public static final String moduleHomeSuspendAds = "module_home_suspend_ads";
    public static final String moduleControlLinesTopAds = "module_control_lines_top_ads";

    /**
     * Among these ad names only lines_top_unLogin_ad carries an uppercase letter, which must be
     * kept when matching.
     */
    public static final String homePageAd = "home_page_ad";
    public static final String storePageAd = "store_page_ad";
    public static final String homeCyclerAd = "home_cycler_ad";
    public static final String homeCheckAd = "home_check_ad";
    public static final String linesTopAd = "lines_top_ad";
    public static final String linesTopUnLoginAd = "lines_top_unLogin_ad";
    public static final String homeStopVpnAd = "home_stop_vpn_ad";
    public static final String vipPageHeadAd = "vip_page_head_ad";
    public static final String homeTabVideoAd = "home_tab_video_ad";

    public static final String moduleAppVpnPraise = "module_app_vpn_praise";
    public static final String moduleAppMainFind = "module_app_main_find";
    public static final String moduleAppMainMall = "module_app_main_mall";
    public static final String moduleAppVipGoodsGoogle = "module_app_vip_goods_google"; // 谷歌支付
    public static final String moduleAppMessage = "module_app_message"; // 消息
    public static final String moduleAppSocialShare = "module_app_social_share";

    public static final String forgetPwdEmailReqed = "forget_pwd_email_reqed";

    public static final String couponUsedListNeedRefresh = "coupon_used_list_need_refresh";

    public static final String ignoreCheckUpdate = "ignore_check_update";

    public static final String vipPrivilegeTime = "vip_privilege_time";

    // 记录一次VPN连接后的断线次数
    public static final String vpnStopCount = "vpn_stop_count";
    public static final String vpnStopAppraiseCount = "vpn_stop_appraise_count";

    public static final String showIndexGuideVersion = "show_index_guide_version";
    public static final String showErrHelpVersion = "show_err_help_version";
    public static final String appFirstStart = "app_first_start";
    /**
     * flavorMajor and flavorMetro, the latter declared further down, are uppercase labels compared
     * case-sensitively.
     */
    public static final String flavorMajor = "MAJOR";
    public static final String fcmToken = "fcm_token";
    public static final String localGoodsCategoryList = "local_goods_category_list";
    public static final String lastTimeLocalGoodsCategoryList = "last_time_local_goods_category_list";
    public static final String jPushUpdataIdSuccess = "j_push_updata_id_success";
    public static final String appListUpdateTime = "app_list_update_time";
    public static final String serverDynamicHost = "server_dynamic_host";

    // 是否支持固连功能
    public static final String isShowStickFunction = "is_show_stick_function";

    public static final String favoriteLinesMainland = "favorite_lines_mainland";
    public static final String favoriteLinesOther = "favorite_lines_other";

    public static final String keyDiscoveryNewsRead = "key_discovery_news_read";
    public static final String keyUserPropertyList = "key_user_property_list";
    public static final String keyStripeCardInfo = "key_stripe_card_info";
    public static final String keyPayGooglePublicKey = "key_pay_google_public_key";
    /**
     * These three values are uppercase and lineSpeedCheckPeriod is camelCase, unlike the
     * snake_case key_ names just above.
     */
    public static final String keyUserLoginState = "KEY_USER_LOGIN_STATE";
    public static final String keyAutoGroupId = "KEY_AUTO_GROUP_ID";
    public static final String keyAutoGroupName = "KEY_AUTO_GROUP_NAME";
    public static final String lineSpeedCheckPeriod = "lineSpeedCheckPeriod";
    /**
     * Counts seconds, not milliseconds like millisPerDay: 60 × 60 = 3,600, held in an int.
     */
    public static final int oneHourSeconds = 60 * 60;

    public static final String keySqlBindMail = "key_sql_bind_mail";

    public static final String flavorMetro = "METRO";

    /**
     * A zero-length array has no elements to change, so this single instance can be shared, for
     * example passed to List.toArray to get a String[] of the right size.
     */
    public static final String[] emptyStringArray = new String[0];

    public static final String speedUrl = "speed_url";

    public static final String speedUrl2 = "speed_url_2";

    public static final String speedUrlDownloadTime = "speed_url_download_time";

    /**
     * Not final, so any reassignment is seen by every later read. The %s placeholder takes a base
     * path when formatted; for example, /data/x gives /data/x/databases/metro_app.db.
     */
    public static String databasePathFormat = "%s/databases/metro_app.db";

    public static final String analyticsTrackingId = "YOUR_ANALYTICS_TRACKING_ID";
    public static final String wechatAppId = "YOUR_WECHAT_APP_ID";

    public static final int fallbackIndex = -5;

    public static final String umengChannelKey = "UMENG_CHANNEL";

    public static final String defaultIdValue = "100000000";

    public static final String emailDomain = "@mail.example";

    public static final String keyPayResourceUpdate = "key_pay_resource_update";

    public static final String selectUrl = "select_url";

    public static final String smartmodelsSwitchB = "smartmodels_switch_b";

    /**
     * The value starts with a capital M and reads lies where the field name reads Lines; only the
     * value is matched.
     */
    public static final String moduleMoreLines = "Module_more_lies";

    public static final String dialogFlag = "dialog_flag";
    public static final int flagOne = 1;

    public static final String selectedLineHost = "selected_line_host";

    /**
     * Four more language constants: languageKey and the values auto, zh and tw, which complete the
     * eight codes at the top.
     */
    public static final String languageKey = "language";
    public static final String languageAuto = "auto";
    public static final String languageZh = "zh";
    public static final String languageTw = "tw";

    /**
     * A non-static inner class may declare these fields because each is a compile-time constant.
     * Read them as AppConstants.PraiseStore.lastPraiseTime, with no instance of either class.
     */
    public class PraiseStore {
        public static final String lastPraiseTime = "last_praise_time";

        public static final String lastPraiseLevel = "last_praise_level";

        public static final String lastDisConnectDay = "last_dis_connect_day";

        // 连续多少天使用VPN
        public static final String serialUseVpnDays = "serial_use_vpn_days";

        public static final String lastUseVpnDay = "last_use_vpn_day";
    }

}
