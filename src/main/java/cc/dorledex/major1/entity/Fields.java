/*
 * Holds the "fields" object of a server reply, shared by every endpoint. Each reply fills only its
 * own group of fields. The rest keep Java defaults (null, 0, false), so a caller must read only
 * the fields of the endpoint it called and null-check the lists. There are no setters; values come
 * only from parsing the reply.
 */
package cc.dorledex.major1.entity;

import com.evtatix.inesdk.sdkEntity.ConnectParam;
import com.net.test.entity.Task;

import java.util.List;

/**
 * The "fields" object of a server reply. Each endpoint fills only its own part: account data
 * (login, user refresh), VPN authority, lines and groups, client config, probe tasks, update
 * check, shop data, orders and pay resources.
 */
public class Fields {

    // 账号
    private long userId;
    /**
     * Null on replies other than account ones.
     */
    private String token;
    private boolean vip;
    /** VIP end time, ms. */
    private long vipEndTime;
    private int loginType;
    /** Mail bound to the account. */
    private String email;

    // VPN鉴权
    private ConnectParam authority;

    // 线路
    private List<VpnLine> lines;
    /**
     * Null or empty when the reply carries no groups; lines and groups are separate lists.
     */
    private List<GroupLine> groups;

    // 客户端配置
    private int appsFlyerSwitch;
    /** Period of the smart-mode line speed check, s. */
    private int lineSpeedCheckPeriod;

    // 探测任务
    private List<Task> task;

    // 版本检查 (url is also the download test URL of the probe reply)
    private String url;
    /**
     * Returned as text, not parsed here.
     */
    private String clientVersion;

    // 商城
    private List<Category> categorys;
    private List<Goods> goods;
    /**
     * Kept as untyped objects, so callers must convert each entry themselves.
     */
    private List<Object> blocks;
    private List<Subscription> subscription;
    private List<Order> orders;
    /**
     * Paging data that goes with the list replies.
     */
    private Page page;

    // 下单和支付
    private String orderCode;
    /**
     * Zero unless the reply is a place-order one.
     */
    private long orderId;
    /**
     * Prices stay strings, so formatting and rounding are left to the caller.
     */
    private String salePrice;
    private String currencyName;
    /** Platform pay data of the pay-order reply (read with PayDataAdapter). */
    private PayData payData;
    /**
     * Null unless the pay reply includes it.
     */
    private String googlePublicKey;
    /** Pay way names in display order, e.g. ["GOOGLE", "PAYPAL"]. */
    private List<String> payWayOrder;

    public long getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public boolean isVip() {
        return vip;
    }

    public long getVipEndTime() {
        return vipEndTime;
    }

    public int getLoginType() {
        return loginType;
    }

    public String getEmail() {
        return email;
    }

    public ConnectParam getAuthority() {
        return authority;
    }

    /**
     * Null when the reply does not fill lines, not an empty list.
     */
    public List<VpnLine> getLines() {
        return lines;
    }

    public List<GroupLine> getGroups() {
        return groups;
    }

    public int getAppsFlyerSwitch() {
        return appsFlyerSwitch;
    }

    public int getLineSpeedCheckPeriod() {
        return lineSpeedCheckPeriod;
    }

    public List<Task> getTask() {
        return task;
    }

    public String getUrl() {
        return url;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public List<Category> getCategorys() {
        return categorys;
    }

    public List<Goods> getGoods() {
        return goods;
    }

    public List<Object> getBlocks() {
        return blocks;
    }

    public List<Subscription> getSubscription() {
        return subscription;
    }

    public List<Order> getOrders() {
        return orders;
    }

    public Page getPage() {
        return page;
    }

    public String getOrderCode() {
        return orderCode;
    }

    public long getOrderId() {
        return orderId;
    }

    public String getSalePrice() {
        return salePrice;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public String getGooglePublicKey() {
        return googlePublicKey;
    }

    public List<String> getPayWayOrder() {
        return payWayOrder;
    }
}
