/*
 * Holds the placed order's id and code as the client records them. It has setters only and is read
 * when serialized.
 */
package cc.dorledex.major1.entity;

/**
 * Client-side id and code of the placed order.
 */
public class OrderClient {

    private long orderId;
    private String orderCode;

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }
}
