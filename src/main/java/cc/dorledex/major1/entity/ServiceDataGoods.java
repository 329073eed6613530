/*
 * Same envelope shape as ServiceData, except that fields is parsed directly as one Goods.
 */
package cc.dorledex.major1.entity;

/**
 * Server reply of the goods detail, whose fields are one goods.
 */
public class ServiceDataGoods {

    private int status;
    private String msg;
    private Goods fields;

    public int getStatus() {
        return status;
    }

    public Goods getFields() {
        return fields;
    }
}
