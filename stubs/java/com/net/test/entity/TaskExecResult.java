// Stand-in for the network-test SDK (com.net.test), which can't be had here: a task's outcome.
package com.net.test.entity;

/**
 * Whether one task ran and measured something.
 */
public class TaskExecResult {

    private final int taskId;
    private final String taskType;
    private final boolean success;

    public TaskExecResult(int taskId, String taskType, boolean success) {
        this.taskId = taskId;
        this.taskType = taskType;
        this.success = success;
    }
}
