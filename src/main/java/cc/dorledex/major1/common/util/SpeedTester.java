/*
 * Runs one download test on an AsyncTask against a URL stored in preferences. It sends the timing
 * and speed numbers, with line details and mode flags, as a DailTest analytics event. It then
 * re-enables the button and sets the result text on the UI thread. vpn and smartMode are fixed per
 * instance and only end up in the event.
 */
package cc.dorledex.major1.common.util;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.TextView;

import cc.dorledex.major1.entity.VpnLine;

import com.net.test.NTHttpClient;
import com.net.test.TestSDK;
import com.net.test.entity.SpeedTestResult;

import java.util.HashMap;
import java.util.Map;

public class SpeedTester {
    private static final String tag = SpeedTester.class.getSimpleName();
    private Context context;
    private SpeedTestTask task = null;
    private boolean vpn;
    private boolean smartMode;
    public SpeedTester(Context context, boolean vpn, boolean smartMode) {
        this.context = context;
        this.vpn = vpn;
        this.smartMode = smartMode;
    }

    /**
     * Each call builds a new task, since an AsyncTask can execute only once; task keeps only the
     * latest one.
     */
    public void startSpeedTest(ImageView button, TextView textView, String speedType) {
        task = new SpeedTestTask(button, textView, speedType);
        task.execute();
    }

    private class SpeedTestTask extends AsyncTask<String, Long, String> {

        private String speedType;
        private ImageView button;
        private TextView resultView;

        public SpeedTestTask(ImageView button, TextView resultView, String speedType) {
            this.button = button;
            this.resultView = resultView;
            this.speedType = speedType;
        }

        @Override
        protected void onPreExecute() {
        }

        protected String doInBackground(String... urls) {
            // A missing or empty speed_url_2 skips both the test and the event, but the speedType
            // step below still runs.
            String url = PrefsUtil.getString(context, "speed_url_2", "");
            if (url != null && url.length() > 0) {
                AppLogger.logError(tag, "开始测试：" + url);
                SpeedTestResult result = TestSDK.downloadTestSpeed(url, 5000);
                if (result != null) {
                    Map<String, Object> params = new HashMap<String, Object>();
                    // smart_mode is sent as 1 or 0, while vpn goes in as a boolean.
                    params.put("smart_mode", smartMode ? 1 : 0);
                    params.put("dns_delay", result.getDnsDelay());
                    params.put("connect_delay", result.getConnectDelay());
                    params.put("send_request_delay", result.getSendRequestDelay());
                    params.put("receive_response_delay", result.getReceiveResponseDelay());
                    params.put("first_package_delay", result.getFirstPackageDelay());
                    params.put("download_speed", result.getDownloadSpeed());
                    params.put("size", NTHttpClient.formatFileSize(result.getFileSize()));
                    params.put("download_url", url);
                    params.put("vpn", vpn);
                    // Line fields are added only when a VPN line is stored.
                    VpnLine line = PrefsUtil.getVpnLine(context);
                    if (line != null) {
                        params.put("line_name", AnalyticsUtil.formatParam(line.getLineName()));
                        params.put("line", line.getHost());
                        params.put("port", line.getPort());
                    }
                    AppLogger.logError(tag, "测速事件：" + params);
                    AnalyticsUtil.logEvent(context, "DailTest", params);
                }
            }
            // Stores, under the speedType key itself, a time one day ahead in milliseconds,
            // whether or not the test ran.
            if ("speed_type_after_vpn".equalsIgnoreCase(speedType)) {
                //一天之后再测吧
                PrefsUtil.putLong(context, speedType, (System.currentTimeMillis() + AppConstants.millisPerDay));
            }
            // Always null, so showResult receives null.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            showResult(result);
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            reportProgress(progress);
        }

        protected void reportProgress(Long... progress) {
            super.onProgressUpdate(progress);
        }

        protected void showResult(String result) {
            if (button != null) {
                // Re-enabled in onPostExecute whatever the test outcome.
                button.setClickable(true);
            }
            if (resultView != null) {
                resultView.setText(result);
            }
        }
    }
}
