/*
 * Holds a promotion's title, its mode and its Promotion content, all read-only on the client.
 */
package cc.dorledex.major1.entity;

/**
 * A sales promotion offered on an order. Mode 3 has no price.
 */
public class SalesPromotion {

    private String title;
    private int mode;
    private Promotion promotion;

    public String getTitle() {
        return title;
    }

    public int getMode() {
        return mode;
    }

    public Promotion getPromotion() {
        return promotion;
    }
}
