// Stand-in for the network-test SDK (com.net.test), which can't be had here: results of TestSDK.task.
package com.net.test;

import com.net.test.entity.NsLookUpResult;
import com.net.test.entity.PingResult;
import com.net.test.entity.SpeedTestResult;
import com.net.test.entity.TaskExecResult;
import com.net.test.entity.TraceResult;
import com.net.test.entity.VideoTestResult;
import com.net.test.entity.WebPageTestResult;

import java.util.List;
import java.util.Map;

/**
 * One call per finished task, by its type, then testEndingBack with every task's outcome.
 * deviceInfoBack comes first, with the device facts the tasks ran under.
 */
public interface TaskExecCallback {

    void traceBack(int taskId, TraceResult traceResult);

    void nsLookUpBack(int taskId, NsLookUpResult nsLookUpResult);

    void pingBack(int taskId, PingResult pingResult);

    void downloadBack(int taskId, SpeedTestResult speedTestResult);

    void webTestBack(int taskId, WebPageTestResult webPageTestResult);

    void videoTestBack(int taskId, VideoTestResult videoTestResult);

    void testEndingBack(List<TaskExecResult> results);

    void deviceInfoBack(int code, String msg, Map<String, Object> info);
}
