/*
 * Shows a fixed list of ten languages, marks the current choice and lets the user save a different
 * one, then return to the main screen. initViews reads the code stored under the "language"
 * preference and falls back to matching the system locale when nothing is stored, then binds the
 * list. Each tap updates selectedLanguageCode, redraws the check marks through the adapter, and
 * enables Save only when the pick differs from the stored code. Saving writes the code, calls
 * PrefsUtil.applyLanguage and starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP. The adapter reads
 * selectedLanguageCode from the enclosing activity, so the field must change before
 * notifyDataSetChanged is called.
 */
package cc.dorledex.major1.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cc.dorledex.major1.BaseActivity;
import cc.dorledex.major1.InVpnApplication;
import cc.dorledex.major1.R;
import cc.dorledex.major1.common.util.AppLogger;
import cc.dorledex.major1.common.util.PrefsUtil;
import cc.dorledex.major1.entity.LanguageCodeAndName;
import cc.dorledex.major1.ui.main.MainActivity;

import java.util.ArrayList;

/**
 * 更多语言
 */
public class MoreLanguageActivity extends BaseActivity implements View.OnClickListener {
    private ListView languageListView;
    private LanguageAdapter languageAdapter;
    private TextView saveButton;
    /**
     * Code currently marked in the list; the adapter compares each row's code against it
     * case-insensitively.
     */
    private String selectedLanguageCode = "";
    /**
     * Code stored when the screen opened; Save is enabled only while the marked code differs from
     * it.
     */
    private String savedLanguageCode = "";
    /**
     * The adapter is given this same list, so a row position is also the index used by the item
     * click handler.
     */
    ArrayList<LanguageCodeAndName> languages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_language);

        initViews();
    }

    private void initViews() {
        saveButton = (TextView) findViewById(R.id.actionbar_right_btn);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setText(R.string.add_rule_save_btn);
        saveButton.setOnClickListener(this);
        // Must come after setOnClickListener, which makes the view clickable again; Save starts
        // dimmed because the initial pick equals the stored one.
        updateSaveButton(false);

        TextView titleView = (TextView) findViewById(R.id.actionbar_title);
        titleView.setText(getResources().getString(R.string.more_language));
        findViewById(R.id.actionbar_back_btn).setOnClickListener(this);

        savedLanguageCode = PrefsUtil.getString(getApplicationContext(), "language", "");
        // Starting from the stored code puts the check mark on the language already in use.
        selectedLanguageCode = savedLanguageCode;

        // Insertion order is both the display order and the order selectLanguageFromSystem scans.
        languages.add(new LanguageCodeAndName(getResources().getString(R.string.english_language), "en"));
        languages.add(new LanguageCodeAndName(getResources().getString(R.string.chinese_language), "zh"));
        languages.add(new LanguageCodeAndName(getResources().getString(R.string.chinese_tri_language), "tw"));
        languages.add(new LanguageCodeAndName(getResources().getString(R.string.russian_language), "ru"));
        languages.add(new LanguageCodeAndName(getResources().getString(R.string.portuguese_language), "pt"));
        languages.add(new LanguageCodeAndName(getResources().getString(R.string.farsi_language), "fa"));
        languages.add(new LanguageCodeAndName(getResources().getString(R.string.thai_language), "th"));
        languages.add(new LanguageCodeAndName(getResources().getString(R.string.arabic_language), "ar"));
        languages.add(new LanguageCodeAndName(getResources().getString(R.string.vietnamese_language), "vi"));
        languages.add(new LanguageCodeAndName(getResources().getString(R.string.japan_language), "ja"));

        AppLogger.logError(logTag, "pre language:" + savedLanguageCode);

        // Runs only when no code is stored, and only after the list is filled because it searches
        // the list; it may mark a row while savedLanguageCode stays empty.
        if(TextUtils.isEmpty(savedLanguageCode)){
            selectLanguageFromSystem();
        }
        languageListView = (ListView) findViewById(R.id.language_list);
        languageAdapter = new LanguageAdapter(languages);
        languageListView.setAdapter(languageAdapter);
        languageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LanguageCodeAndName selectedItem = languages.get(position);
                selectedLanguageCode = selectedItem.getCode();
                AppLogger.logError(logTag, "选择的语言：" + selectedItem.getName());
                AppLogger.logError(logTag, "选择的语言2：" + selectedItem.getCode());
                languageAdapter.notifyDataSetChanged();

                // Example: stored "en", tapping English gives false and tapping "ru" gives true;
                // with nothing stored, any tap enables Save.
                boolean enable = !savedLanguageCode.equalsIgnoreCase(selectedLanguageCode);
                updateSaveButton(enable);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_back_btn:
                finish();
                break;
            case R.id.actionbar_right_btn:
                saveLanguageAndRestart();
                break;
        }
    }

    /**
     * The activity is not finished here; with CLEAR_TOP, activities above an existing MainActivity
     * in the task are removed.
     */
    private void saveLanguageAndRestart() {
        PrefsUtil.putString(getApplicationContext(), "language", selectedLanguageCode);
        PrefsUtil.applyLanguage(this);
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

    }

    /**
     * Enabled uses the full colour and makes Save clickable; disabled uses the dimmed colour and
     * blocks clicks.
     */
    private void updateSaveButton(boolean enable) {
        if (enable) {
            saveButton.setTextColor(ContextCompat.getColor(this, R.color.clDF5578));
            saveButton.setClickable(true);
        } else {
            saveButton.setTextColor(ContextCompat.getColor(this, R.color.cl66DF5578));
            saveButton.setClickable(false);
        }
    }

    class LanguageAdapter extends BaseAdapter {

        private ArrayList<LanguageCodeAndName> languages;

        LanguageAdapter(ArrayList<LanguageCodeAndName> languages) {
            this.languages = languages;
        }

        @Override
        public int getCount() {
            // A null list yields zero rows.
            return languages == null ? 0 : languages.size();
        }

        @Override
        public Object getItem(int i) {
            return getLanguage(i);
        }

        public LanguageCodeAndName getLanguage(int i) {
            return languages.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call instead of reusing the passed view, so the
            // selected marker starts from the layout's own visibility and is only switched on for
            // the matching code.
            View itemView = View.inflate(getApplicationContext(), R.layout.activity_more_language_item, null);

            LanguageCodeAndName selectedItem = languages.get(i);
            TextView translation = (TextView) (itemView.findViewById(R.id.language_name));
            translation.setText(selectedItem.getName());

            if (selectedItem.getCode().equalsIgnoreCase(selectedLanguageCode))
                (itemView.findViewById(R.id.selected)).setVisibility(View.VISIBLE);
            return itemView;
        }
    }

    /**
     * Maps InVpnApplication.locale to a list code. Example: "zh_CN_#Hans" becomes "zh",
     * "zh_HK_#Hant" becomes "tw", and "ja_JP" becomes "ja". Any other string is compared whole, so
     * "ru" selects Russian but "ru_RU" selects nothing and no row is marked.
     */
    private void selectLanguageFromSystem(){
        String target = InVpnApplication.locale;
        AppLogger.logError(logTag, "system language:" + target);

        if(target.equalsIgnoreCase("zh_CN") || target.equalsIgnoreCase("zh_CN_#Hans")){
            target = "zh";//中文
        }
        else if(target.equals("zh_TW")||target.equals("zh_TW_#Hant")||target.equals("zh_HK_#Hant")||target.equals("zh_MO_#Hant")){
            target = "tw";//繁体中文
        }
        else if(target.equalsIgnoreCase("ja_JP")){
            target = "ja";//日语
        }

        // The first matching entry wins, and the stored value takes the list's own spelling of the
        // code.
        for(LanguageCodeAndName cn:languages){
            if(cn.getCode().equalsIgnoreCase(target)){
                selectedLanguageCode = cn.getCode();
                break;
            }
        }
    }
}
