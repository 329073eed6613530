/*
 * Wraps a reply as a status, a message and a Fields payload, all read-only once parsed.
 */
package cc.dorledex.major1.entity;

/**
 * Common server reply: {status, msg, fields}. Status 1 means success.
 */
public class ServiceData {

    private int status;
    private String msg;
    private Fields fields;

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public Fields getFields() {
        return fields;
    }

    /**
     * fields is printed through its own toString.
     */
    @Override
    public String toString() {
        return "ServiceData{status=" + status + ", msg=" + msg + ", fields=" + fields + "}";
    }
}
