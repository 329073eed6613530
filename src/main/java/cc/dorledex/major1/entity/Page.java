/*
 * Holds the page count of a list reply, readable but not settable from client code.
 */
package cc.dorledex.major1.entity;

/**
 * Paging of a list reply; total is the number of pages.
 */
public class Page {

    private int total;

    public int getTotal() {
        return total;
    }
}
