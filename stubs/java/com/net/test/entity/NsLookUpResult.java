// Stand-in for the network-test SDK (com.net.test), which can't be had here: a DNS look-up's result.
package com.net.test.entity;

/**
 * The addresses a host name resolved to (comma separated), the time the look-up took in ms (-1
 * when it failed), the device's own address and its DNS servers.
 */
public class NsLookUpResult {

    private final String taskType;
    private final String domain;
    private final String localIp;
    private final String dns;
    private final String ip;
    private final long consum;

    public NsLookUpResult(String taskType, String domain, String localIp, String dns, String ip,
                          long consum) {
        this.taskType = taskType;
        this.domain = domain;
        this.localIp = localIp;
        this.dns = dns;
        this.ip = ip;
        this.consum = consum;
    }

    public String getTaskType() {
        return taskType;
    }

    public String getDomain() {
        return domain;
    }

    public String getLocalIp() {
        return localIp;
    }

    public String getDns() {
        return dns;
    }

    public String getIp() {
        return ip;
    }

    public long getConsum() {
        return consum;
    }
}
