/*
 * Wraps the platform pay data as one string, which PayDataAdapter fills through setData.
 */
package cc.dorledex.major1.entity;

/**
 * Platform payment data of a pay-order reply, kept as the raw text the server sent (a plain
 * string, or an object or array as JSON); read with PayDataAdapter.
 */
public class PayData {

    private String data;

    public void setData(String data) {
        this.data = data;
    }
}
