/*
 * Answers two connectivity questions: whether Android reports an active, available network, and
 * whether a fixed host answers the ping command. The first asks ConnectivityManager and returns at
 * once; the second starts a child process and blocks until it ends.
 */
package cc.dorledex.major1.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network; that case and an
        // unavailable network both give false.
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null && info.isAvailable()) {
            return true;
        } else {
            AppLogger.logVerbose("NetUtil", "没有可用网络");
            return false;
        }
    }

    public final static boolean isReachableByPing() {

        Process process = null;
        BufferedReader reader = null;
        InputStream inputStream = null;
        String result = null;
        String address = "www.baidu.com";
        try {
            // Sends two echo requests with a 10-second deadline, so the call can block for about
            // that long.
            process = Runtime.getRuntime().exec("ping -c " + 2 + " -w " + 10 + " " + address);
            inputStream = process.getInputStream();
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            StringBuffer stringBuffer = new StringBuffer();
            // Output is read to the end before waitFor so that a full pipe cannot stall the child;
            // the text is only logged.
            while ((line = reader.readLine()) != null) {
                stringBuffer.append(line);
            }
            AppLogger.logVerbose("TTT", "result content : " + stringBuffer.toString());

            // Exit status 0 means a reply arrived. Any other status or exception falls through to
            // false, and finally still runs after the early return.
            if (process.waitFor() == 0) {
                result = "successful~";
                return true;
            } else {
                result = "failed~ cannot reach the IP address";
            }

        } catch (IOException e) {
            result = "failed~ IOException";
        } catch (InterruptedException e) {
            result = "failed~ InterruptedException";
        } finally {
            AppLogger.logVerbose("TTT", "result = " + result);
            try {
                if (reader != null) {
                    reader.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
            }

        }
        return false;
    }

}
