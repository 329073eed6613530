// Stand-in for the network-test SDK (com.net.test), which can't be had here: a web page test's
// result.
package com.net.test.entity;

/**
 * A timed page load, in ms: look-up, connect, sending the request, waiting for the first byte,
 * receiving the page; the first screen is the time until the page's first bytes arrived, the page
 * open time until all of it had.
 */
public class WebPageTestResult {

    private final String taskType;
    private final String url;
    private final long dnsDelay;
    private final long connectDelay;
    private final long sendRequestDelay;
    private final long firstPackageDelay;
    private final long receiveResponseDelay;
    private final long firstScreenDelay;
    private final long pageOpenDelay;

    public WebPageTestResult(String taskType, String url, long dnsDelay, long connectDelay,
                             long sendRequestDelay, long firstPackageDelay, long receiveResponseDelay,
                             long firstScreenDelay, long pageOpenDelay) {
        this.taskType = taskType;
        this.url = url;
        this.dnsDelay = dnsDelay;
        this.connectDelay = connectDelay;
        this.sendRequestDelay = sendRequestDelay;
        this.firstPackageDelay = firstPackageDelay;
        this.receiveResponseDelay = receiveResponseDelay;
        this.firstScreenDelay = firstScreenDelay;
        this.pageOpenDelay = pageOpenDelay;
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

    public long getFirstScreenDelay() {
        return firstScreenDelay;
    }

    public long getPageOpenDelay() {
        return pageOpenDelay;
    }
}
