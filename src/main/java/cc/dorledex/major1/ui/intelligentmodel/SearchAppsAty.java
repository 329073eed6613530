/*
 * Lets the user filter installed apps by name as they type, shows the matches in a list or an
 * empty view, and adds or removes apps from the shared selection held by SmartAppCache. Each text
 * change asks the cache for matches, copies them into the list the adapter was built on, sorts
 * them and refreshes the adapter. Adapter callbacks change the selection. When the first app is
 * added or the last one removed, the smart-model switch is saved. If the controller reports state
 * 2, the config is then synced on a background task while a progress message shows, and the
 * handler hides that message when it gets 513.
 */
package cc.dorledex.major1.ui.intelligentmodel;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import cc.dorledex.major1.BaseActivity;
import cc.dorledex.major1.InVpnApplication;
import cc.dorledex.major1.R;
import cc.dorledex.major1.adapter.AppInfoStickyAdapter;
import cc.dorledex.major1.common.util.AppLogger;
import cc.dorledex.major1.common.util.PrefsUtil;
import cc.dorledex.major1.common.util.TaskExecutor;
import cc.dorledex.major1.entity.AppInfo;
import cc.dorledex.major1.view.AppMessage;

import com.evtatix.inesdk.INEControler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 搜索应用的页面
 */

public class SearchAppsAty extends BaseActivity implements TextWatcher,
        View.OnClickListener {
    private EditText searchInput;
    private RecyclerView resultList;
    /**
     * The view whose visibility is switched against emptyView; resultList is the RecyclerView
     * inside it.
     */
    private View resultContainer;
    private View emptyView;
    private AppInfoStickyAdapter adapter;
    /**
     * The same list object is handed to the adapter, so results are written into it with
     * clear/addAll; assigning a new list here would leave the adapter showing the old one.
     */
    private List<AppInfo> apps = new ArrayList<>();
    private SmartAppCache appCache;
    private INEControler ineControler;
    /**
     * Shown while the config sync runs and cancelled by the handler on message 513.
     */
    private AppMessage progressMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_search_apps);

        // Must run before setupList, which configures resultList and would otherwise hit a null
        // view.
        initViews();

        setupList();
        setupListeners();
    }

    private void initViews() {
        searchInput = (EditText) findViewById(R.id.id_et_input_search);
        resultList = (RecyclerView) findViewById(R.id.id_recycler_search_app);
        emptyView = findViewById(R.id.id_view_nothing);
        resultContainer = findViewById(R.id.id_list_search_apps);
        progressMessage = new AppMessage();
    }

    private void setupList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);
        resultList.setLayoutManager(layoutManager);
        resultList.setItemAnimator(new DefaultItemAnimator());

        adapter = new AppInfoStickyAdapter(this, apps, adapterCallback);
        resultList.setAdapter(adapter);

        // The cache and controller are fetched here, after the adapter exists; the adapter
        // callbacks read them only on user taps, so they are set by then.
        appCache = SmartAppCache.getInstance();
        ineControler = InVpnApplication.getInstance().getWifiController();
    }

    private void setupListeners() {
        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key code is checked, not the action, so both the down and up events of
                // one Enter press pass this test.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    String key = searchInput.getText().toString();
                    // Empty input does nothing, so the keyboard stays open.
                    if (!TextUtils.isEmpty(key)) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getCurrentFocus()
                                        .getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                        performSearch(key);
                    }
                }
                // Returning false leaves the event unconsumed, so the EditText still handles Enter
                // itself.
                return false;
            }
        });
        // Filtering happens live in onTextChanged on every edit.
        searchInput.addTextChangedListener(this);
        findViewById(R.id.id_cancel_search_apps).setOnClickListener(this);
    }

    private void performSearch(String keyWord) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Empty or all-space text returns without touching the list, so the last results stay on
        // screen; clearing the box after typing "Ma" still shows the "Ma" matches.
        if (!TextUtils.isEmpty(s)) {
            String text = s.toString().trim();
            if (text.length() > 0) {
                // 显示结果
                List<AppInfo> result = appCache.searchApps(text);
                AppLogger.logError(logTag, "apps:" + result);
                if (result.size() > 0) {
                    resultContainer.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                    apps.clear();
                    apps.addAll(result);
                    // AppInfo's natural order decides the result; searchApps has just set each
                    // match's sortKey from the current selection.
                    Collections.sort(apps);
                    adapter.notifyDataSetChanged();
                } else {
                    // The list is emptied with no adapter notification; the container is hidden
                    // instead, and the next non-empty result calls notifyDataSetChanged.
                    apps.clear();
                    resultContainer.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * A field initializer, so it is set before onCreate passes it to the adapter in setupList.
     */
    AppInfoStickyAdapter.OnAppInfoClickListener adapterCallback = new AppInfoStickyAdapter.OnAppInfoClickListener() {
        @Override
        public void onAppSelected(AppInfo item) {
            // Checked before adding, so the switch turns on only on the step from zero to one
            // selected app; with A already selected, adding B saves nothing.
            if (appCache.getSelectedApps().size() == 0) {
                setSmartModelEnabled(true);
            }
            // Ignores an app that is already selected; otherwise persists and syncs the new
            // selection.
            appCache.addSelectedApp(SearchAppsAty.this, item);
            // 添加应用
            trackOperateRule("add", item);
        }

        @Override
        public void onAppRemoved(AppInfo item) {
            /* 移除应用 */
            trackOperateRule("delete", item);
            // Removal must come before the check below, so the switch turns off only once the
            // count has reached zero, e.g. one selected app removed.
            appCache.removeSelectedApp(SearchAppsAty.this, item);
            if (!appCache.hasSelectedApps()) {
                setSmartModelEnabled(false);
            }
        }
    };

    /**
     * Built during field initialization on the activity's thread, so the background sync's 513
     * message is handled on that thread, where the progress view can be closed.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 513:
                    progressMessage.cancelProgress();
                    break;
            }
            return true;
        }
    });

    private void setSmartModelEnabled(boolean enabled) {
        // The switch value is saved in every case; the sync and progress run only when the
        // controller reports state 2.
        PrefsUtil.saveBoolean(this, "smartmodels_switch_b", enabled);
        if (ineControler.getINEState() == 2) {
            progressMessage.showProgress(SearchAppsAty.this,
                    getString(R.string.common_loading));
            // The sync runs off the UI thread; 513 is sent only after it returns, so the progress
            // stays up for the whole sync.
            TaskExecutor.execute2(new Runnable() {
                @Override
                public void run() {
                    PrefsUtil.syncSmartModelConfig(SearchAppsAty.this, ineControler);
                    handler.sendEmptyMessage(513);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_cancel_search_apps:
                finish();
                break;
        }
    }
}
