// Stand-in for the network-test SDK (com.net.test), which can't be had here: a ping task's result.
package com.net.test.entity;

/**
 * Round-trip time to a host in ms, -1 when it did not answer.
 */
public class PingResult {

    private final String taskType;
    private final String domain;
    private final long consum;

    public PingResult(String taskType, String domain, long consum) {
        this.taskType = taskType;
        this.domain = domain;
        this.consum = consum;
    }

    public String getTaskType() {
        return taskType;
    }

    public String getDomain() {
        return domain;
    }

    public long getConsum() {
        return consum;
    }
}
