// Stand-in for the network-test SDK (com.net.test), which can't be had here: a web page test's
// result.
package com.net.test.entity;

/**
 * A timed page load: the delays of {@link TimedResult}; the first screen is the time until the
 * page's first bytes arrived, the page open time until all of it had (ms).
 */
public class WebPageTestResult extends TimedResult {

    private final long firstScreenDelay;
    private final long pageOpenDelay;

    public WebPageTestResult(String taskType, String url, long dnsDelay, long connectDelay,
                             long sendRequestDelay, long firstPackageDelay, long receiveResponseDelay,
                             long firstScreenDelay, long pageOpenDelay) {
        super(taskType, url, dnsDelay, connectDelay, sendRequestDelay, firstPackageDelay,
                receiveResponseDelay);
        this.firstScreenDelay = firstScreenDelay;
        this.pageOpenDelay = pageOpenDelay;
    }

    public String getUrl() {
        return url;
    }

    public long getFirstScreenDelay() {
        return firstScreenDelay;
    }

    public long getPageOpenDelay() {
        return pageOpenDelay;
    }
}
