/*
 * Holds a shop goods category's id as read from a server reply.
 */
package cc.dorledex.major1.entity;

/**
 * A goods category of the shop.
 */
public class Category {

    private long categoryId;

    public long getCategoryId() {
        return categoryId;
    }
}
