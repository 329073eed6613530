/*
 * A UDP listener loop. run blocks on server_socket, splits each datagram into a numeric code and a
 * message, and passes both to _callback. Another thread stops it with kill, which sets the flag
 * and closes the socket, waking the blocked receive. server_socket must be set before the thread
 * starts, because run uses it without a check.
 */
package com.evtatix.inesdk;

import com.evtatix.inesdk.utils.InnerLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;

/**
 * Receives the status datagrams the proxy client (ine-lol) sends to the port it got with -q. A
 * datagram is UTF-8 text: a status code (Const.ProxyServerErrorCode), then optionally a space and
 * a message, e.g. "3031 Token不存在". Each one goes to the notification callback.
 */
public class MessageServerThread extends Thread {

    private static final String TAG = "MessageServerThread";

    DatagramSocket server_socket;
    TunnelNotificationCallback _callback;
    private volatile boolean killed = false;

    @Override
    public void run() {
        // One buffer is reused for every packet. A datagram longer than 1024 bytes is cut to that
        // size by receive.
        byte[] buffer = new byte[1024];
        while (!killed) {
            // A fresh packet each pass resets the length to the full buffer; receive then shrinks
            // it to the datagram's size.
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                server_socket.receive(packet);
            } catch (IOException e) {
                // kill() closes the socket to end the wait.
                if (killed || server_socket.isClosed()) {
                    break;
                }
                // Any other receive error is skipped, and the wait starts again.
                continue;
            }
            // Only the received bytes are decoded, so leftovers of a longer earlier datagram in
            // the buffer are never read.
            String text = new String(packet.getData(), packet.getOffset(), packet.getLength(),
                    StandardCharsets.UTF_8).trim();
            int space = text.indexOf(' ');
            String code = space < 0 ? text : text.substring(0, space);
            // For example, "3031 some text" gives code "3031" and message "some text"; "3031"
            // alone gives an empty message.
            String message = space < 0 ? "" : text.substring(space + 1).trim();
            try {
                int status = Integer.parseInt(code);
                if (_callback != null) {
                    _callback.onNotification(status, message);
                }
            } catch (NumberFormatException e) {
                // A code that isn't an integer, an empty datagram included, is logged and dropped,
                // and the loop keeps running.
                InnerLog.e(TAG, "not a status: " + text);
            }
        }
    }

    /**
     * Ends the thread and frees its port. Safe more than once, and before the thread started.
     */
    public void kill() {
        killed = true;
        if (server_socket != null) {
            server_socket.close();
        }
    }
}
