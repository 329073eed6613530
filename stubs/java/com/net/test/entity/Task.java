// Stand-in for the network-test SDK (com.net.test), which can't be had here: one probe task as the
// server sends it.
package com.net.test.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A probe task, read from the server's JSON: taskId, taskType ("ping", "nslookup", "trace",
 * "download", "web" or "video"), domain (for ping, nslookup and trace), url (for download, web and
 * video), timeout in ms, and ISOCountryCode: the countries the task runs in (empty: all; "" stands
 * for a device whose country is unknown).
 */
public class Task {

    private int taskId;
    private String taskType;
    private String domain;
    private String url;
    private int timeout = 5000;
    private List<String> ISOCountryCode = new ArrayList<>();

    public int getTaskId() {
        return taskId;
    }

    public String getTaskType() {
        return taskType;
    }

    public String getDomain() {
        return domain;
    }

    public String getUrl() {
        return url;
    }

    public int getTimeout() {
        return timeout;
    }

    public List<String> getISOCountryCode() {
        return ISOCountryCode;
    }
}
