/*
 * Read-only view of the decoded authKey. With no setters, gson fills the fields by name, and any
 * key missing from the JSON leaves its field null.
 */
package com.evtatix.inesdk.sdkEntity;

/**
 * What the decoded authKey holds (JSON, read with gson): the proxy's key and cipher, and the
 * user and order the connect is for.
 */
public class Params {

    private String encryptKey;
    private String encryptType;
    private String userId;
    private String orderId;

    public String getEncryptKey() {
        return encryptKey;
    }

    public String getEncryptType() {
        return encryptType;
    }

    public String getUserId() {
        return userId;
    }

    public String getOrderId() {
        return orderId;
    }
}
