// Stand-in for the network-test SDK (com.net.test), which can't be had here: a video test's result.
package com.net.test.entity;

/**
 * A timed video download: the delays of {@link TimedResult}, the video's size in bytes, and
 * average, highest and lowest speed in KB/s.
 */
public class VideoTestResult extends TimedResult {

    private final long videoSize;
    private final double downloadSpeed;
    private final double downloadSpeedHight;
    private final double downloadSpeedLow;

    public VideoTestResult(String taskType, String url, long dnsDelay, long connectDelay,
                           long sendRequestDelay, long firstPackageDelay, long receiveResponseDelay,
                           long videoSize, double downloadSpeed, double downloadSpeedHight,
                           double downloadSpeedLow) {
        super(taskType, url, dnsDelay, connectDelay, sendRequestDelay, firstPackageDelay,
                receiveResponseDelay);
        this.videoSize = videoSize;
        this.downloadSpeed = downloadSpeed;
        this.downloadSpeedHight = downloadSpeedHight;
        this.downloadSpeedLow = downloadSpeedLow;
    }

    public String getUrl() {
        return url;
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
