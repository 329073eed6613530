// Stand-in for the network-test SDK (com.net.test), which can't be had here: what its timed HTTP
// results share.
package com.net.test.entity;

/**
 * A timed HTTP fetch of url: delays in ms for the look-up, the connect, sending the request,
 * waiting for the first byte and receiving the body.
 */
public class TimedResult {

    private final String taskType;
    protected final String url;
    private final long dnsDelay;
    private final long connectDelay;
    private final long sendRequestDelay;
    private final long firstPackageDelay;
    private final long receiveResponseDelay;

    TimedResult(String taskType, String url, long dnsDelay, long connectDelay, long sendRequestDelay,
                long firstPackageDelay, long receiveResponseDelay) {
        this.taskType = taskType;
        this.url = url;
        this.dnsDelay = dnsDelay;
        this.connectDelay = connectDelay;
        this.sendRequestDelay = sendRequestDelay;
        this.firstPackageDelay = firstPackageDelay;
        this.receiveResponseDelay = receiveResponseDelay;
    }

    public String getTaskType() {
        return taskType;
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
}
