// Stand-in for the network-test SDK (com.net.test), which can't be had here: a download test's
// result.
package com.net.test.entity;

/**
 * A timed download: delays in ms (look-up, connect, sending the request, waiting for the first
 * byte, receiving the body), bytes downloaded, the file's size (its Content-Length), and average,
 * highest and lowest speed in KB/s.
 */
public class SpeedTestResult {

    private final String taskType;
    private final String downloadUrl;
    private final long dnsDelay;
    private final long connectDelay;
    private final long sendRequestDelay;
    private final long firstPackageDelay;
    private final long receiveResponseDelay;
    private final long downloadSize;
    private final long fileSize;
    private final double downloadSpeed;
    private final double downloadSpeedHight;
    private final double downloadSpeedLow;

    public SpeedTestResult(String taskType, String downloadUrl, long dnsDelay, long connectDelay,
                           long sendRequestDelay, long firstPackageDelay, long receiveResponseDelay,
                           long downloadSize, long fileSize, double downloadSpeed,
                           double downloadSpeedHight, double downloadSpeedLow) {
        this.taskType = taskType;
        this.downloadUrl = downloadUrl;
        this.dnsDelay = dnsDelay;
        this.connectDelay = connectDelay;
        this.sendRequestDelay = sendRequestDelay;
        this.firstPackageDelay = firstPackageDelay;
        this.receiveResponseDelay = receiveResponseDelay;
        this.downloadSize = downloadSize;
        this.fileSize = fileSize;
        this.downloadSpeed = downloadSpeed;
        this.downloadSpeedHight = downloadSpeedHight;
        this.downloadSpeedLow = downloadSpeedLow;
    }

    public String getTaskType() {
        return taskType;
    }

    public String getDownloadUrl() {
        return downloadUrl;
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

    public long getDownloadSize() {
        return downloadSize;
    }

    public long getFileSize() {
        return fileSize;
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

    @Override
    public String toString() {
        return "SpeedTestResult{url=" + downloadUrl + ", dns=" + dnsDelay + "ms, connect=" + connectDelay
                + "ms, send=" + sendRequestDelay + "ms, firstPackage=" + firstPackageDelay
                + "ms, receive=" + receiveResponseDelay + "ms, size=" + downloadSize + "/" + fileSize
                + "B, speed=" + downloadSpeed + "KB/s (" + downloadSpeedLow + "-" + downloadSpeedHight + ")}";
    }
}
