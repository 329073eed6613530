/*
 * What the tunnel side calls back into: status notifications, plus the service's context, a way to
 * stop the background service, and its log tag.
 */
package com.evtatix.inesdk;

import android.content.Context;

/**
 * Receives the status the tunnel helpers send to the message server (MessageServerThread); set
 * through INE.setNotificationCallback. The VPN service is the one implementation.
 */
public interface TunnelNotificationCallback {

    /**
     * @param code    a status of the proxy helper (Const.ProxyServerErrorCode)
     * @param message its text, may be empty
     */
    void onNotification(int code, String message);

    Context getContext();

    void stopBackgroundService();

    String getTag();
}
