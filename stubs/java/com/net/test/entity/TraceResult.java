// Stand-in for the network-test SDK (com.net.test), which can't be had here: a trace task's result.
package com.net.test.entity;

/**
 * The route to a host, one line per hop ("1 10.0.0.1", "2 *"), the last hop being the host.
 */
public class TraceResult {

    private final String taskType;
    private final String domain;
    private final String traceRoute;

    public TraceResult(String taskType, String domain, String traceRoute) {
        this.taskType = taskType;
        this.domain = domain;
        this.traceRoute = traceRoute;
    }

    public String getTaskType() {
        return taskType;
    }

    public String getDomain() {
        return domain;
    }

    public String getTraceRoute() {
        return traceRoute;
    }
}
