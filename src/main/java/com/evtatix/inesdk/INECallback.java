/*
 * Callbacks the app implements to follow the controller: the binding result, VPN state, start
 * errors, proxy status and traffic figures.
 */
package com.evtatix.inesdk;

/**
 * The app's callback for INEControler: binding, start and stop (3022, 3024), start errors, proxy
 * status and traffic.
 */
public interface INECallback {

    void bindServiceBack(boolean flag);

    void vpnStatusChanged(int state, String msg);

    void vpnStartError(int code, String msg);

    void proxyServerStatusChanged(int code, String msg);

    void currentTotalTrafficData(long downloadTotal, long uploadTotal);

    void currentRate(String downloadRate, String uploadRate);
}
