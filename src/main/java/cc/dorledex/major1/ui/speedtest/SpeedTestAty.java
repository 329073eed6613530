/*
 * Screen that runs a speed test over the line sheet's lines and shows progress and ranked results.
 * onCreate builds the list and starts SpeedTestManager on a background thread with this activity
 * as its listener; the listener methods then post status text and result lists to the UI thread.
 * onDestroy stops the manager and hands the engine callback back to VpnStatusDispatcher.
 */
package cc.dorledex.major1.ui.speedtest;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cc.dorledex.major1.BaseActivity;
import cc.dorledex.major1.R;
import cc.dorledex.major1.common.util.TaskExecutor;
import cc.dorledex.major1.ui.line.LineManager;
import cc.dorledex.major1.ui.main.VpnStatusDispatcher;

import com.evtatix.inesdk.INEControler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 线路测速: runs SpeedTestManager over the lines of the line sheet, showing the line under test,
 * the results fastest first, and errors. Leaving the screen stops the test.
 */
public class SpeedTestAty extends BaseActivity implements SpeedTestManager.SpeedTestListener {

    private SpeedTestManager manager;
    private TextView statusView;
    private ArrayAdapter<LineSpeedResult> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_speed_test);
        // Finishing the activity leads to onDestroy, which stops the test.
        findViewById(R.id.actionbar_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        statusView = (TextView) findViewById(R.id.id_tv_speed_test_status);
        // A two-line platform row: text1 shows the line name and text2 the three speeds formatted
        // by speed_test_speeds, in the order VPN, direct, probe.
        adapter = new ArrayAdapter<LineSpeedResult>(this, android.R.layout.simple_list_item_2,
                android.R.id.text1, new ArrayList<LineSpeedResult>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView inflates or reuses the row and sets text1 from the item's
                // toString; the lines below then overwrite it with the line name.
                View row = super.getView(position, convertView, parent);
                LineSpeedResult r = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(r.getLineName());
                ((TextView) row.findViewById(android.R.id.text2)).setText(getString(R.string.speed_test_speeds,
                        r.getVpnSpeed(), r.getDirectSpeed(), r.getProbeSpeed()));
                return row;
            }
        };
        ((ListView) findViewById(R.id.id_list_speed_test)).setAdapter(adapter);

        // 与线路列表相同的线路; start 在调用线程上下载和连接, 所以放到后台线程
        manager = new SpeedTestManager(getApplicationContext(),
                new ArrayList<>(LineManager.getInstance().getLines("fragmentB")),
                INEControler.getInstance(getApplicationContext()));
        // manager is assigned before this task is queued, so both the task and onDestroy see it;
        // the lines passed in are a copy, so later changes to the sheet don't reach the running
        // test.
        TaskExecutor.execute2(new Runnable() {
            @Override
            public void run() {
                manager.start(SpeedTestAty.this);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Called on the UI thread while start may still be running on the background thread.
        manager.stop();
        // 测速时 SpeedTestManager 是引擎的回调, 交还给主界面
        INEControler.getInstance(getApplicationContext()).setCallback(VpnStatusDispatcher.getInstance());
        super.onDestroy();
    }

    @Override
    public void onLineChanged(String name) {
        // name is the format argument of speed_test_line.
        showStatus(getString(R.string.speed_test_line, name));
    }

    @Override
    public void onError(String message) {
        showStatus(message);
    }

    @Override
    public void onFinished(List<LineSpeedResult> results) {
        // The final list is shown before the status changes to finished.
        showResults(results);
        showStatus(getString(R.string.speed_test_finished));
    }

    @Override
    public void onResults(List<LineSpeedResult> results) {
        // Each call replaces the whole list shown.
        showResults(results);
    }

    // 监听回调来自测试线程, 视图只在主线程更新
    private void showStatus(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusView.setText(text);
            }
        });
    }

    private void showResults(List<LineSpeedResult> results) {
        // The copy is taken on the calling thread, so the UI task works on a snapshot and the
        // caller's list is never reordered; Collections.sort uses LineSpeedResult.compareTo,
        // fastest VPN speed first.
        final List<LineSpeedResult> sorted = new ArrayList<>(results);
        Collections.sort(sorted);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // clear and addAll run in one UI task, so the list view never draws the emptied
                // list between them.
                adapter.clear();
                adapter.addAll(sorted);
            }
        });
    }
}
