// Stand-in for the network-test SDK (com.net.test), which can't be had here: a download test's
// result.
package com.net.test.entity;

/**
 * A timed download: the delays of {@link TimedResult}, bytes downloaded, the file's size (its
 * Content-Length), and average, highest and lowest speed in KB/s.
 */
public class SpeedTestResult extends TimedResult {

    private final long downloadSize;
    private final long fileSize;
    private final double downloadSpeed;
    private final double downloadSpeedHight;
    private final double downloadSpeedLow;

    public SpeedTestResult(String taskType, String downloadUrl, long dnsDelay, long connectDelay,
                           long sendRequestDelay, long firstPackageDelay, long receiveResponseDelay,
                           long downloadSize, long fileSize, double downloadSpeed,
                           double downloadSpeedHight, double downloadSpeedLow) {
        super(taskType, downloadUrl, dnsDelay, connectDelay, sendRequestDelay, firstPackageDelay,
                receiveResponseDelay);
        this.downloadSize = downloadSize;
        this.fileSize = fileSize;
        this.downloadSpeed = downloadSpeed;
        this.downloadSpeedHight = downloadSpeedHight;
        this.downloadSpeedLow = downloadSpeedLow;
    }

    public String getDownloadUrl() {
        return url;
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
        return "SpeedTestResult{url=" + url + ", dns=" + getDnsDelay() + "ms, connect=" + getConnectDelay()
                + "ms, send=" + getSendRequestDelay() + "ms, firstPackage=" + getFirstPackageDelay()
                + "ms, receive=" + getReceiveResponseDelay() + "ms, size=" + downloadSize + "/" + fileSize
                + "B, speed=" + downloadSpeed + "KB/s (" + downloadSpeedLow + "-" + downloadSpeedHight + ")}";
    }
}
