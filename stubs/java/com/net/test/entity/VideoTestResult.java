// Stand-in for the network-test SDK (com.net.test), which can't be had here: a video test's result.
package com.net.test.entity;

/**
 * A timed video download: delays in ms, the video's size in bytes, and average, highest and
 * lowest speed in KB/s.
 */
public class VideoTestResult {

    private final String taskType;
    private final String url;
    private final long dnsDelay;
    private final long connectDelay;
    private final long sendRequestDelay;
    private final long firstPackageDelay;
    private final long receiveResponseDelay;
    private final long videoSize;
    private final double downloadSpeed;
    private final double downloadSpeedHight;
    private final double downloadSpeedLow;

    public VideoTestResult(String taskType, String url, long dnsDelay, long connectDelay,
                           long sendRequestDelay, long firstPackageDelay, long receiveResponseDelay,
                           long videoSize, double downloadSpeed, double downloadSpeedHight,
                           double downloadSpeedLow) {
        this.taskType = taskType;
        this.url = url;
        this.dnsDelay = dnsDelay;
        this.connectDelay = connectDelay;
        this.sendRequestDelay = sendRequestDelay;
        this.firstPackageDelay = firstPackageDelay;
        this.receiveResponseDelay = receiveResponseDelay;
        this.videoSize = videoSize;
        this.downloadSpeed = downloadSpeed;
        this.downloadSpeedHight = downloadSpeedHight;
        this.downloadSpeedLow = downloadSpeedLow;
    }

    public String getTaskType() {
        return taskType;
    }

    public String getUrl() {
        return url;
    }

    public long getDnsDelay() {
        return dnsDelay;
    }

    public long getConnectDelay() {
        return connectDelay;
    }

    public long getSendRequestDelay() {
        return sendRequestDelay;
    }

    public long getFirstPackageDelay() {
        return firstPackageDelay;
    }

    public long getReceiveResponseDelay() {
        return receiveResponseDelay;
    }

    public long getVideoSize() {
        return videoSize;
    }

    public double getDownloadSpeed() {
        return downloadSpeed;
    }

    public double getDownloadSpeedHight() {
        return downloadSpeedHight;
    }

    public double getDownloadSpeedLow() {
        return downloadSpeedLow;
    }
}
