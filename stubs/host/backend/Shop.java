// Stand-in for the app's backend server: its shop part (VIP catalog, orders, payment verification).
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cc.dorledex.major1.common.util.googlepayutil.PurchaseSigner;

import backend.BackendServer.Account;
import backend.BackendServer.Endpoint;
import backend.BackendServer.Reply;

import static backend.BackendServer.fail;
import static backend.BackendServer.map;
import static backend.BackendServer.num;
import static backend.BackendServer.ok;
import static backend.BackendServer.str;

/**
 * The shop part of the backend stand-in: the VIP catalog (root category "MetroVIP", its
 * category, goods with SKUs, properties and tags), orders (place, pay, list, cancel),
 * subscriptions, the pay resource and payment verification. A verified order is paid and adds
 * its goods' days to the user's VIP time.
 */
class Shop {

    private static final long ROOT_CATEGORY_ID = 1;
    private static final long VIP_CATEGORY_ID = 11;
    /** An unpaid order can be paid for this long, then it counts as cancelled. */
    private static final long PAY_WINDOW = 30 * 60 * 1000L;

    private final BackendServer server;
    private final Map<Long, Item> items = new LinkedHashMap<>();
    private final Map<Long, Order> orders = new LinkedHashMap<>();
    private final Set<String> usedPurchases = new HashSet<>();
    private static String googlePublicKey;
    private long nextOrderId = 5001;

    /** A goods with one SKU; its days go to the VIP time when paid. */
    private static class Item {
        long goodsId;
        long skuId;
        long propId;
        String name;
        String desc;
        String goodsCode;
        String payPlatform;
        String price;
        String originalPrice;
        String computeValue;
        String showValue;
        int vipDays;
        int inventory;

        boolean isSubscription() {
            return computeValue.startsWith("subscription");
        }
    }

    private static class Order {
        long orderId;
        String orderCode;
        long userId;
        /** The goods lines: items.get(k) bought counts.get(k) times. */
        final List<Item> items = new ArrayList<>();
        final List<Integer> counts = new ArrayList<>();
        String salePrice;
        String payPlatform = "";
        /** 0 unpaid, 1 paid, 2 cancelled. */
        int state;
        long createTime;
        long expireTime;
        String purchase;
    }

    Shop(BackendServer server) {
        this.server = server;
        add(101, 1001, 1, "VIP月度订阅", "每月自动续订", "major_vip_month", "GOOGLE", "9.99", "12.99", "subscription_month", "1个月", 30);
        add(102, 1002, 2, "VIP年度订阅", "每年自动续订", "major_vip_year", "GOOGLE", "59.99", "99.99", "subscription_year", "12个月", 365);
        add(103, 1003, 3, "VIP 7天", "7天VIP", "major_vip_week", "GOOGLE", "2.99", "3.99", "days_7", "7天", 7);
        add(104, 1004, 4, "VIP季度", "3个月VIP", "major_vip_quarter", "PAYPAL", "24.99", "29.99", "days_90", "3个月", 90);
    }

    /** The app's Google Play public key (Base64 of an RSA key), made once per process. */
    private static synchronized String googlePublicKey() {
        if (googlePublicKey == null) {
            try {
                // The key is a fresh random 2048-bit RSA key made on each start, and its private
                // half is thrown away. Unlike the fixed licensing key Google Play gives an app, it
                // changes on every run, and no signature made here can verify against it.
                // payVerify checks purchases through PurchaseSigner instead.
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                googlePublicKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
        return googlePublicKey;
    }

    private void add(long goodsId, long skuId, long propId, String name, String desc, String code, String platform,
                     String price, String originalPrice, String computeValue, String showValue, int days) {
        Item i = new Item();
        i.goodsId = goodsId;
        i.skuId = skuId;
        i.propId = propId;
        i.name = name;
        i.desc = desc;
        i.goodsCode = code;
        i.payPlatform = platform;
        i.price = price;
        i.originalPrice = originalPrice;
        i.computeValue = computeValue;
        i.showValue = showValue;
        i.vipDays = days;
        i.inventory = 9999;
        items.put(goodsId, i);
    }

    void register(Map<String, Endpoint> endpoints) {
        endpoints.put("v4/goods/rootCategory.do", this::rootCategory);
        endpoints.put("v4/mall/goodsCategory/list.do", this::categoryList);
        endpoints.put("v4/mall/goods/list.do", this::goodsList);
        endpoints.put("v4/mall/goods/detail.do", this::goodsDetail);
        endpoints.put("v4/mall/home.do", this::shopHome);
        endpoints.put("v4/mall/order.do", server.authed(this::placeOrder));
        endpoints.put("v4/pay/payOrder.do", server.authed(this::payOrder));
        endpoints.put("v4/pay/payVerify.do", server.authed(this::payVerify));
        endpoints.put("v4/mall/order/list.do", server.authed(this::orderList));
        endpoints.put("v4/mall/order/cancel.do", server.authed(this::cancelOrder));
        endpoints.put("v4/mall/order/subscription.do", server.authed(this::subscriptions));
        endpoints.put("v4/pay/resource.do", server.authed(this::payResource));
    }

    void setInventory(long skuId, int inventory) {
        for (Item i : items.values()) {
            if (i.skuId == skuId) {
                i.inventory = inventory;
            }
        }
    }

    // ---------------------------------------------------------------- catalog

    private Map<String, Object> category(long id) {
        return id == ROOT_CATEGORY_ID
                ? map("categoryId", ROOT_CATEGORY_ID, "name", "MetroVIP", "parentCategoryId", 0L)
                : map("categoryId", VIP_CATEGORY_ID, "name", "VIP会员", "parentCategoryId", ROOT_CATEGORY_ID);
    }

    private Map<String, Object> goods(Item i) {
        String base = server.getBaseUrl();
        List<Object> skues = new ArrayList<>();
        skues.add(map("id", i.skuId, "propIds", String.valueOf(i.propId), "discountPrice", i.price,
                "originalPrice", i.originalPrice, "inventory", i.inventory));
        List<Object> properties = new ArrayList<>();
        properties.add(map("id", i.propId, "propertyName", "时长", "propertyType", "SINGLE_SELECT", "type", "VIP",
                "value", i.showValue, "showValue", i.showValue, "computeValue", i.computeValue));
        List<Object> tags = new ArrayList<>();
        tags.add(map("titleImageUrl", base + "icon/tag" + i.goodsId + ".png"));
        return map("goodsId", i.goodsId, "categoryId", VIP_CATEGORY_ID, "categoryName", "VIP会员", "name", i.name,
                "desc", i.desc, "goodsCode", i.goodsCode, "payPlatform", i.payPlatform, "discountPrice", i.price,
                "imageUrl", base + "icon/goods" + i.goodsId + ".png", "virtual", true,
                "skues", skues, "properties", properties, "tags", tags);
    }

    /** The items of page (1-based) and the page count. */
    private static <T> List<T> page(List<T> all, JsonObject p, int[] total) {
        int size = (int) Math.max(1, num(p, "pageSize") > 0 ? num(p, "pageSize") : 10);
        int page = (int) Math.max(1, num(p, "page"));
        total[0] = (all.size() + size - 1) / size;
        int from = Math.min(all.size(), (page - 1) * size);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    private Reply rootCategory(JsonObject p) {
        if (!"MetroVIP".equalsIgnoreCase(str(p, "type"))) {
            return fail(0, "分类不存在");
        }
        List<Object> categorys = new ArrayList<>();
        categorys.add(category(ROOT_CATEGORY_ID));
        return ok(map("categorys", categorys));
    }

    private Reply categoryList(JsonObject p) {
        List<Object> all = new ArrayList<>();
        if (num(p, "parentCategoryId") == ROOT_CATEGORY_ID) {
            all.add(category(VIP_CATEGORY_ID));
        }
        int[] total = new int[1];
        List<Object> categorys = page(all, p, total);
        return ok(map("categorys", categorys, "page", map("total", total[0])));
    }

    private Reply goodsList(JsonObject p) {
        List<Object> all = new ArrayList<>();
        if (num(p, "categoryId") == VIP_CATEGORY_ID) {
            for (Item i : items.values()) {
                all.add(goods(i));
            }
        }
        int[] total = new int[1];
        List<Object> goods = page(all, p, total);
        return ok(map("goods", goods, "page", map("total", total[0])));
    }

    private Reply goodsDetail(JsonObject p) {
        Item i = items.get(num(p, "goodsId"));
        return i == null ? fail(0, "商品不存在") : ok(goods(i));
    }

    private Reply shopHome(JsonObject p) {
        List<Object> goods = new ArrayList<>();
        for (Item i : items.values()) {
            goods.add(goods(i));
        }
        List<Object> blocks = new ArrayList<>();
        blocks.add(map("title", "VIP会员", "categoryId", VIP_CATEGORY_ID, "goods", goods));
        return ok(map("blocks", blocks));
    }

    // ---------------------------------------------------------------- orders

    private Order order(Account a, JsonObject p) {
        Order o = orders.get(num(p, "orderId"));
        return o != null && o.userId == a.userId ? o : null;
    }

    /** An unpaid order past its pay window counts as cancelled. */
    private static int state(Order o) {
        return o.state == 0 && System.currentTimeMillis() > o.expireTime ? 2 : o.state;
    }

    private Map<String, Object> orderJson(Order o) {
        List<Object> goods = new ArrayList<>();
        for (int k = 0; k < o.items.size(); k++) {
            Item i = o.items.get(k);
            goods.add(map("goodsId", i.goodsId, "skuId", i.skuId, "categoryId", VIP_CATEGORY_ID,
                    "name", i.name, "goodsCode", i.goodsCode, "discountPrice", i.price,
                    "count", o.counts.get(k), "present", false, "virtual", true));
        }
        return map("orderId", o.orderId, "orderCode", o.orderCode, "payPlatform", o.payPlatform,
                "salePrice", o.salePrice, "preferential", "0.00", "state", state(o),
                "createTime", o.createTime, "expireTime", o.expireTime, "goods", goods);
    }

    /** Goods lines {goodsId, count, categoryId, propIds}; each is priced at its SKU's price. */
    private Reply placeOrder(Account a, JsonObject p) {
        JsonElement list = p.get("goods");
        if (list != null && list.isJsonPrimitive()) {
            list = JsonParser.parseString(list.getAsString());
        }
        if (list == null || !list.isJsonArray() || list.getAsJsonArray().size() == 0) {
            return fail(0, "商品参数错误");
        }
        Order o = new Order();
        BigDecimal salePrice = BigDecimal.ZERO;
        for (JsonElement e : list.getAsJsonArray()) {
            JsonObject line = e.getAsJsonObject();
            Item i = items.get(num(line, "goodsId"));
            int count = (int) Math.max(1, num(line, "count"));
            if (i == null || (!str(line, "propIds").isEmpty() && !str(line, "propIds").equals(String.valueOf(i.propId)))) {
                return fail(0, "商品不存在");
            }
            if (i.inventory < count) {
                return fail(0, "商品库存不足");
            }
            o.items.add(i);
            o.counts.add(count);
            salePrice = salePrice.add(new BigDecimal(i.price).multiply(BigDecimal.valueOf(count)));
        }
        o.orderId = nextOrderId++;
        o.orderCode = "MV" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + o.orderId;
        o.userId = a.userId;
        o.salePrice = salePrice.toPlainString();
        o.createTime = System.currentTimeMillis();
        o.expireTime = o.createTime + PAY_WINDOW;
        orders.put(o.orderId, o);
        return ok(map("orderId", o.orderId, "orderCode", o.orderCode, "salePrice", o.salePrice));
    }

    private Reply payOrder(Account a, JsonObject p) {
        Order o = order(a, p);
        if (o == null || !o.orderCode.equals(str(p, "orderCode"))) {
            return fail(0, "订单不存在");
        }
        if (state(o) != 0) {
            return fail(0, "订单已支付或已取消");
        }
        String platform = str(p, "payPlatform");
        for (Item i : o.items) {
            if (platform.isEmpty() || !i.payPlatform.contains(platform)) {
                return fail(0, "不支持该支付方式");
            }
        }
        o.payPlatform = platform;
        return ok(map("orderId", o.orderId, "orderCode", o.orderCode, "salePrice", o.salePrice, "currencyName", "USD"));
    }

    /**
     * Accepts only a purchase the billing stand-in issued (PurchaseSigner.verify over signData and
     * signature), once, for the goods of a one-line order (a Play purchase is of one product). Marks the order paid and adds the days to the
     * VIP time; the same purchase sent again for its order answers 1 and changes nothing.
     */
    private Reply payVerify(Account a, JsonObject p) {
        Order o = order(a, p);
        if (o == null) {
            return fail(0, "订单不存在");
        }
        JsonElement data = p.get("verifyData");
        if (data != null && data.isJsonPrimitive()) {
            data = JsonParser.parseString(data.getAsString());
        }
        JsonObject verify = data != null && data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
        String signData = str(verify, "signData");
        if (!"GOOGLE".equalsIgnoreCase(str(p, "payPlatform")) || !PurchaseSigner.verify(signData, str(verify, "signature"))) {
            return fail(0, "支付验证失败");
        }
        JsonObject purchase;
        try {
            purchase = JsonParser.parseString(signData).getAsJsonObject();
        } catch (RuntimeException e) {
            return fail(0, "支付验证失败");
        }
        String purchaseId = str(purchase, "orderId");
        String productId = str(purchase, "productId");
        Item item = o.items.get(0);
        if (purchaseId.isEmpty() || o.items.size() != 1 || (!productId.isEmpty() && !productId.equals(item.goodsCode)
                && !productId.equals(item.goodsCode.replaceAll("major", "major1")))) {
            return fail(0, "支付验证失败");
        }
        if (o.state == 1) {
            return purchaseId.equals(o.purchase) ? ok(map("orderId", o.orderId)) : fail(0, "订单已支付");
        }
        if (usedPurchases.contains(purchaseId)) {
            return fail(0, "该购买已使用");
        }
        if (o.state == 2) {
            return fail(0, "订单已取消");
        }
        usedPurchases.add(purchaseId);
        o.state = 1;
        o.purchase = purchaseId;
        o.payPlatform = "GOOGLE";
        item.inventory = Math.max(0, item.inventory - o.counts.get(0));
        server.addVipDays(a, item.vipDays * o.counts.get(0), o.orderId);
        return ok(map("orderId", o.orderId, "vip", a.isVip(), "vipEndTime", a.vipEndTime));
    }

    /** The user's orders, newest first. */
    private Reply orderList(Account a, JsonObject p) {
        List<Object> all = new ArrayList<>();
        List<Order> mine = new ArrayList<>(orders.values());
        for (int k = mine.size() - 1; k >= 0; k--) {
            if (mine.get(k).userId == a.userId) {
                all.add(orderJson(mine.get(k)));
            }
        }
        int[] total = new int[1];
        List<Object> page = page(all, p, total);
        return ok(map("orders", page, "page", map("total", total[0])));
    }

    private Reply cancelOrder(Account a, JsonObject p) {
        Order o = order(a, p);
        if (o == null) {
            return fail(0, "订单不存在");
        }
        if (o.state == 1) {
            return fail(0, "订单已支付，不能取消");
        }
        o.state = 2;
        return ok(map("orderId", o.orderId));
    }

    /** The subscriptions of the user's paid orders whose time has not run out. */
    private Reply subscriptions(Account a, JsonObject p) {
        Map<Long, Object> subs = new HashMap<>();
        for (Order o : orders.values()) {
            Item i = o.items.get(0);
            if (o.userId == a.userId && o.state == 1 && i.isSubscription() && a.isVip()) {
                subs.put(i.goodsId, map("goodsId", i.goodsId, "goodsPropIds", String.valueOf(i.propId)));
            }
        }
        return ok(map("subscription", new ArrayList<>(subs.values())));
    }

    private Reply payResource(Account a, JsonObject p) {
        List<Object> ways = new ArrayList<>();
        ways.add("GOOGLE");
        ways.add("PAYPAL");
        return ok(map("googlePublicKey", googlePublicKey(), "payWayOrder", ways));
    }
}
