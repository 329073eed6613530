/*
 * Fetches a rule file from a given URL with one blocking GET and returns a RepMsg, reading the
 * body through ServiceClient.readAll.
 */
package cc.dorledex.major1.common.net;

import cc.dorledex.major1.common.ServiceClient;
import cc.dorledex.major1.entity.RepMsg;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a rule file with an HTTP GET on the calling thread.
 */
public class RuleDownloader {

    private static final int TIMEOUT = 15000;

    /**
     * Returns the HTTP code as state and the body as text. When no response comes back, state is
     * 4097 and text holds the error.
     */
    public RepMsg download(String url) {
        RepMsg msg = new RepMsg();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            int code = connection.getResponseCode();
            msg.setState(code);
            // A 4xx or 5xx reply keeps its code, and its body comes from the error stream. When
            // that stream is null, the text is left unset.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                msg.setText(ServiceClient.readAll(in));
            }
        } catch (Exception e) {
            msg.setState(4097);
            msg.setText(e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return msg;
    }
}
