/*
 * Immutable host and port pair for one proxy server. Neither is checked, so a null host or port 0
 * is kept as given.
 */
package com.evtatix.inesdk.sdkEntity;

/**
 * One proxy server of a connect: host and port.
 */
public class Line {

    private String host;
    private int port;

    public Line(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
