/*
 * Holds an order of the order list as read from a server reply, with the goods it contains. It has
 * only getters, so all values come from the reply.
 */
package cc.dorledex.major1.entity;

import java.util.List;

/**
 * An order of the order list. state: 0 unpaid, 1 paid, 2 cancelled. expireTime is the time an
 * unpaid order may still be paid until, ms.
 */
public class Order {

    private long orderId;
    private String orderCode;
    /**
     * Text naming the platform the order is paid on.
     */
    private String payPlatform;
    private String salePrice;
    /**
     * The discount amount as text, kept unparsed like salePrice.
     */
    private String preferential;
    private int state;
    private long expireTime;
    /**
     * The same Goods type as the shop lists, so Goods ordering by price also applies here.
     */
    private List<Goods> goods;

    public long getOrderId() {
        return orderId;
    }

    public String getOrderCode() {
        return orderCode;
    }

    public String getPayPlatform() {
        return payPlatform;
    }

    public String getSalePrice() {
        return salePrice;
    }

    public String getPreferential() {
        return preferential;
    }

    public int getState() {
        return state;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public List<Goods> getGoods() {
        return goods;
    }
}
