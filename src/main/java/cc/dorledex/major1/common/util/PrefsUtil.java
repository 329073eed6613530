/*
 * Keeps every saved value in one private SharedPreferences file and writes each one through apply.
 * Calls return before the disk write finishes, but later reads in the process already see the new
 * value. Several app helpers are built on this store. The saved language code is mapped to a
 * Locale and applied to both activity and application resources. The selected line is saved as
 * JSON, and at connect time getRuleFileName gives the engine an app filter rule and writes the
 * line's cached rule text to a file; syncSwitchLine fills that cache beforehand. Encoding, pay-way
 * lookups and time checks are plain functions with no saved state.
 */
package cc.dorledex.major1.common.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cc.dorledex.major1.R;
import cc.dorledex.major1.common.ServiceClient;
import cc.dorledex.major1.common.net.RuleDownloader;
import cc.dorledex.major1.db.RuleFileCache;
import cc.dorledex.major1.entity.AppInfo;
import cc.dorledex.major1.entity.LineRuleFileState;
import cc.dorledex.major1.entity.RepMsg;
import cc.dorledex.major1.entity.VpnLine;
import cc.dorledex.major1.ui.intelligentmodel.SmartAppCache;

import com.evtatix.inesdk.INEControler;
import com.evtatix.inesdk.sdkEntity.Line;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The app's one store of saved values (a single SharedPreferences file; setString, saveString and
 * putString all write the same place), and the app-level helpers built on it: language, status
 * bar, the selected line and its rule file, smart mode, VIP and login marks, the stored-value
 * encoding, pay ways, server messages and the praise and update rules.
 */
public class PrefsUtil {

    private static final String TAG = PrefsUtil.class.getSimpleName();

    /**
     * Every getter and setter here goes through this one file name, so changing it loses all saved
     * values.
     */
    private static final String PREFS_NAME = "metro_prefs";

    // File the selected line's rule text is written to for IniParser.parseRule.
    private static final String RULE_FILE_NAME = "line_rule.conf";

    // Every app through the proxy; the rule used outside smart mode.
    private static final String RULE_ALL_PROXY = "[Rule]\nFINAL,PROXY";

    /**
     * Within a process, getSharedPreferences returns the same instance for a given name, so
     * calling it every time costs a lookup, not a reload from disk.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        // apply updates memory at once and writes to disk later, and it reports no success or
        // failure.
        prefs(context).edit().putString(key, value).apply();
    }

    public static void setString(Context context, String key, String value) {
        putString(context, key, value);
    }

    public static void saveString(Context context, String key, String value) {
        putString(context, key, value);
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static void setLong(Context context, String key, long value) {
        putLong(context, key, value);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * All removals go out in one apply, so readers see the keys disappear together. Keys that were
     * never saved are simply ignored.
     */
    public static void remove(Context context, String... keys) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.apply();
    }

    /**
     * Applied at start, before the first layout is set: the saved language.
     */
    public static void applySettings(Activity activity) {
        applyLanguage(activity);
    }

    /**
     * Sets the locale of the saved "language" code ("auto" or nothing = the system's; "tw" =
     * traditional Chinese) on the activity and the application resources.
     */
    public static void applyLanguage(Activity activity) {
        // Locale.setDefault also changes what getLanguage reads for "auto". Updating both resource
        // sets makes strings loaded through the application context match the activity.
        Locale locale = getLocale(activity);
        Locale.setDefault(locale);
        updateLocale(activity.getResources(), locale);
        updateLocale(activity.getApplicationContext().getResources(), locale);
    }

    private static Locale getLocale(Context context) {
        String code = getString(context, AppConstants.languageKey, AppConstants.languageAuto);
        if (TextUtils.isEmpty(code) || AppConstants.languageAuto.equalsIgnoreCase(code)) {
            // For "auto" or an empty code, the source is the system locale, not the default,
            // because applyLanguage may already have changed the default.
            return Resources.getSystem().getConfiguration().locale;
        }
        if (AppConstants.languageTw.equalsIgnoreCase(code)) {
            return Locale.TRADITIONAL_CHINESE;
        }
        if (AppConstants.languageZh.equalsIgnoreCase(code)) {
            return Locale.SIMPLIFIED_CHINESE;
        }
        // Any other code becomes a bare language, e.g. "en" gives English with no country. A code
        // that includes a region is not split.
        return new Locale(code);
    }

    @SuppressWarnings("deprecation")
    private static void updateLocale(Resources resources, Locale locale) {
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        // The resources are changed in place, but views that were already inflated keep their old
        // text. That is why this runs before the first layout.
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * The "lang" the server gets: the saved language code, or for "auto" the code of the current
     * locale (zh_TW, zh_HK, zh_MO and Hant give "tw").
     */
    public static String getLanguage(Context context) {
        String code = getString(context, AppConstants.languageKey, AppConstants.languageAuto);
        // An explicitly saved code is sent to the server unchanged, e.g. "tw" stays "tw".
        if (!TextUtils.isEmpty(code) && !AppConstants.languageAuto.equalsIgnoreCase(code)) {
            return code;
        }
        Locale locale = Locale.getDefault();
        if (AppConstants.languageZh.equals(locale.getLanguage())) {
            String country = locale.getCountry();
            // A locale whose language equals languageZh but has another region, e.g. zh_CN or
            // zh_SG, gives languageZh. Any other locale sends its bare language, e.g. fr_CA gives
            // "fr".
            if ("TW".equals(country) || "HK".equals(country) || "MO".equals(country)
                    || "Hant".equals(locale.getScript())) {
                return AppConstants.languageTw;
            }
            return AppConstants.languageZh;
        }
        return locale.getLanguage();
    }

    /**
     * Lets the content draw under a transparent status bar. Call before setContentView.
     */
    public static void setImmersiveStatusBar(Activity activity) {
        Window window = activity.getWindow();
        // From Lollipop on, the bar is made transparent and the layout extends under it. KitKat
        // has only the translucent flag, and older versions are left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * The line saved under "selected_line_obj", or null when none is saved.
     */
    public static VpnLine getSelectedLine(Context context) {
        // The saved JSON is parsed on every call, so the call after saveSelectedLine already sees
        // the new line.
        return JsonUtils.fromJson2(getString(context, AppConstants.selectedLineObj, ""), VpnLine.class);
    }

    public static VpnLine getCurrentLine(Context context) {
        return getSelectedLine(context);
    }

    public static VpnLine getVpnLine(Context context) {
        return getSelectedLine(context);
    }

    public static void saveSelectedLine(Context context, VpnLine line) {
        // A null line is saved as "", which getSelectedLine then reads as no line.
        putString(context, AppConstants.selectedLineObj, line == null ? "" : JsonUtils.toJson2(line));
    }

    /**
     * Hands the engine the rule for the next connect and writes the selected line's rule file
     * (ruleUrl in smart mode, else defaultRuleUrl) from the rule cache to a file. Returns the
     * file's path, or null when no line is selected or its rule file was never downloaded.
     */
    public static String getRuleFileName(Context context, INEControler controller) {
        // The engine rule is applied first, even when the method then returns null for a missing
        // line or rule file.
        applyRule(context, controller);
        VpnLine line = getSelectedLine(context);
        if (line == null) {
            return null;
        }
        // The rule URL depends on the mode. syncSwitchLine downloads both URLs, so a later mode
        // change still finds its file in the cache.
        String url = isSmartEnabled(context) ? line.getRuleUrl() : line.getDefaultRuleUrl();
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // A new RuleFileCache is opened on every call. A null state means the URL was never saved,
        // because syncSwitchLine saves only 200 replies that have text.
        LineRuleFileState state = new RuleFileCache(context, AppConstants.databasePathFormat).findByUrl(url);
        if (state == null || TextUtils.isEmpty(state.getRuleFile())) {
            return null;
        }
        // The same file is overwritten on every call, so only one line's rule exists at a time.
        // The writer is closed before the path is returned.
        File file = new File(context.getFilesDir(), RULE_FILE_NAME);
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(state.getRuleFile());
        } catch (IOException e) {
            AppLogger.logError(TAG, "rule file not written: " + e.getMessage());
            // A failed write returns null, so the path of a partly written file is never handed
            // out.
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * Smart mode sends only the selected apps through the proxy; otherwise every app goes.
     */
    private static void applyRule(Context context, INEControler controller) {
        if (controller == null) {
            return;
        }
        if (isSmartEnabled(context)) {
            // SmartAppCache's selection is read at this moment. With no apps selected, the rule is
            // just "[Rule]\nFINAL,DIRECT", so nothing goes through the proxy.
            controller.setAppFilterRule(buildAppRule(SmartAppCache.getInstance().getSelectedApps()));
        } else {
            controller.setAppFilterRule("");
            controller.setRuleFile(RULE_ALL_PROXY);
        }
    }

    /**
     * One "APP,package,PROXY" line per app (the engine turns the package into its uid), the rest
     * direct.
     */
    private static String buildAppRule(List<AppInfo> apps) {
        // For apps a.b and c.d the text is "[Rule]\nAPP,a.b,PROXY\nAPP,c.d,PROXY\nFINAL,DIRECT".
        // Entries with no package are skipped, and FINAL always ends the text.
        StringBuilder sb = new StringBuilder("[Rule]\n");
        if (apps != null) {
            for (AppInfo app : apps) {
                if (app != null && !TextUtils.isEmpty(app.getPackageName())) {
                    sb.append("APP,").append(app.getPackageName()).append(",PROXY\n");
                }
            }
        }
        sb.append("FINAL,DIRECT");
        return sb.toString();
    }

    /**
     * Blocking; run on a worker. Downloads the selected line's rule files that the rule cache
     * doesn't hold yet, so the connect that follows finds them.
     */
    public static void syncSwitchLine(Context context) {
        VpnLine line = getSelectedLine(context);
        if (line == null) {
            return;
        }
        RuleFileCache cache = new RuleFileCache(context, AppConstants.databasePathFormat);
        // Both rule URLs are checked. A URL already in the cache is never downloaded again, so a
        // changed rule at the same URL isn't fetched here.
        for (String url : new String[]{line.getRuleUrl(), line.getDefaultRuleUrl()}) {
            if (!TextUtils.isEmpty(url) && cache.findByUrl(url) == null) {
                RepMsg msg = new RuleDownloader().download(url);
                // Only a state of 200 with non-empty text is saved. Any other reply leaves the URL
                // uncached, so the next call tries again.
                if (msg != null && msg.getState() == 200 && !TextUtils.isEmpty(msg.getText())) {
                    cache.saveRuleFile(url, msg.getText());
                }
            }
        }
    }

    /**
     * Fetches the VIP connect parameters ("vpn_authority_info") on a worker; returns at once.
     */
    public static void refreshVpnAuthority(final Context context) {
        // The call returns at once, and no result or error comes back to the caller.
        TaskExecutor.execute2(new Runnable() {
            @Override
            public void run() {
                new ServiceClient().refreshAccount(context);
            }
        });
    }

    /**
     * True when the line comes from auto selection in a group ("TabOther"), the default.
     */
    public static boolean isAutoConnect(Context context) {
        // A missing value counts as TabOther, so auto connect stays on until another tab is saved.
        return "TabOther".equalsIgnoreCase(getString(context, AppConstants.autoSelectTab, "TabOther"));
    }

    public static void markVip(Context context) {
        // This only ever sets true; a false value comes from saveLoginFields or clearLoginData.
        saveBoolean(context, AppConstants.userIsVip, true);
    }

    public static void saveVipState(Context context) {
        markVip(context);
    }

    public static void markUserLoggedIn(Context context) {
        AccountUtil.getInstance().setLoginState(context, 1);
    }

    /**
     * After a login: the VIP connect parameters saved for the previous login are dropped, and a
     * VIP user's are fetched again off the UI thread.
     */
    public static void syncUserConfig(Context context) {
        // The old value is blanked before the refresh starts, so until the worker finishes
        // getModeParam finds no VIP parameters instead of the previous user's. For a non-VIP user
        // the value stays blank.
        putString(context, AppConstants.vpnAuthorityInfo, "");
        if (AccountUtil.getInstance().isVip(context)) {
            refreshVpnAuthority(context);
        }
    }

    /**
     * Opens a mail to the feedback address with the app name and version in the subject.
     */
    public static void openFeedback(Activity activity) {
        if (activity == null) {
            return;
        }
        // The address is the feedback mailbox at AppConstants.emailDomain. Using ACTION_SENDTO
        // with a mailto URI limits the choice to mail apps; if none is installed, the error is
        // only logged.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback" + AppConstants.emailDomain));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.util_feedback_subject,
                activity.getString(R.string.app_name) + " " + DensityUtil.getVersionName(activity)));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLogger.logError(TAG, "no mail app");
        }
    }

    /**
     * Blocking; run on a worker. Hands the engine the rule of the current smart-mode setting.
     */
    public static void syncSmartModelConfig(Context context, INEControler controller) {
        // Does the same as the first step of getRuleFileName, without writing a rule file.
        applyRule(context, controller);
    }

    /**
     * In smart mode the engine gets the new app selection at once.
     */
    public static void syncAcceleratedApps(Context context, INEControler controller, List<AppInfo> apps) {
        // Outside smart mode the new selection isn't sent now; applyRule reads SmartAppCache's
        // selection at the next getRuleFileName.
        if (controller != null && isSmartEnabled(context)) {
            controller.setAppFilterRule(buildAppRule(apps));
        }
    }

    public static List<Line> toLines(Context context, List<VpnLine> vpnLines) {
        List<Line> lines = new ArrayList<>();
        if (vpnLines != null) {
            for (VpnLine vpnLine : vpnLines) {
                if (vpnLine != null) {
                    // Only host and port are carried over to the engine's Line, and null entries
                    // are dropped.
                    lines.add(new Line(vpnLine.getHost(), vpnLine.getPort()));
                }
            }
        }
        return lines;
    }

    public static boolean isSmartEnabled(Context context) {
        // The switch is read from the saved value each time, so applyRule, getRuleFileName and
        // syncAcceleratedApps always follow its current state.
        return ConnectParamUtil.isSmartMode(context);
    }

    /**
     * Reversible encoding of a stored value (Base64 of its UTF-8 bytes; URL-safe when urlSafe).
     * decode must get the same flag. Null stays null.
     */
    public static String encode(String value, boolean urlSafe) {
        if (value == null) {
            return null;
        }
        // NO_WRAP keeps the result on one line. For example, "ab?" encodes to "YWI/" in plain form
        // and "YWI_" in URL-safe form.
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), base64Flags(urlSafe));
    }

    /**
     * Inverse of encode with the same flag. Gives "" when the value isn't such an encoding.
     */
    public static String decode(String value, boolean urlSafe) {
        if (value == null) {
            return null;
        }
        try {
            // Malformed input makes Base64.decode throw IllegalArgumentException, which is caught
            // here. Decoding with the other flag can therefore fail, or give other text when the
            // alphabets clash.
            return new String(Base64.decode(value, base64Flags(urlSafe)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private static int base64Flags(boolean urlSafe) {
        // Both flag sets include NO_WRAP. URL_SAFE is the only difference, and it swaps + and /
        // for - and _.
        return urlSafe ? Base64.NO_WRAP | Base64.URL_SAFE : Base64.NO_WRAP;
    }

    public static String getPayWayDisplayName(String way) {
        if (AppConstants.payTypeAlipay.equalsIgnoreCase(way)) {
            return "支付宝";
        } else if (AppConstants.payTypeWeixin.equalsIgnoreCase(way)) {
            return "微信支付";
        } else if (AppConstants.payTypePaypal.equalsIgnoreCase(way)) {
            return "PayPal";
        } else if (AppConstants.payTypePaypalCredit.equalsIgnoreCase(way)) {
            return "PayPal Credit";
        } else if (AppConstants.payTypeGoogle.equalsIgnoreCase(way)) {
            return "Google Play";
        }
        // An unknown way comes back unchanged, so the caller still has something to show. All
        // comparisons ignore case.
        return way;
    }

    /**
     * 0 for a way with no logo.
     */
    public static int getPayWayLogoResId(String way) {
        if (AppConstants.payTypeAlipay.equalsIgnoreCase(way)) {
            return R.drawable.ic_pay_way_alipay;
        } else if (AppConstants.payTypeWeixin.equalsIgnoreCase(way)) {
            return R.drawable.ic_pay_way_weixin;
        } else if (AppConstants.payTypePaypal.equalsIgnoreCase(way)) {
            return R.drawable.ic_pay_way_paypal;
        } else if (AppConstants.payTypePaypalCredit.equalsIgnoreCase(way)) {
            return R.drawable.ic_pay_way_paypal_credit;
        } else if (AppConstants.payTypeGoogle.equalsIgnoreCase(way)) {
            return R.drawable.ic_pay_way_google;
        }
        return 0;
    }

    /**
     * Shows the server's message.
     */
    public static void showError(Activity activity, String message) {
        showMessage(activity, message);
    }

    public static void showMessage(Context context, String message) {
        ToastUtil.show(context, message);
    }

    /**
     * The rating prompt waits 60 days after a rating of 4 or more, else 7 days (as MainActivity's
     * checkRatingPrompt).
     */
    public static boolean shouldShowPraise(Context context) {
        int lastLevel = getInt(context, AppConstants.PraiseStore.lastPraiseLevel, 0);
        long lastPraiseTime = getLong(context, AppConstants.PraiseStore.lastPraiseTime, 0L);
        // A last level of 4 or more waits 60 days, and anything lower waits 7, including the
        // default 0 on a first run. With no saved time, the difference from 0 exceeds either wait,
        // so the first check returns true.
        long wait = (lastLevel >= 4 ? 60 : 7) * AppConstants.millisPerDay;
        return System.currentTimeMillis() - lastPraiseTime > wait;
    }

    /**
     * True once a day has passed since lastTime (or the clock went back before it).
     */
    public static boolean needsUpdate(long lastTime) {
        long now = System.currentTimeMillis();
        // A lastTime of 0, meaning never updated, is due at once. A lastTime later than now is
        // also due, so the check can't stall until the clock catches up.
        return now - lastTime >= AppConstants.millisPerDay || now < lastTime;
    }

    public static boolean isUpdateDue(long lastTime) {
        return needsUpdate(lastTime);
    }
}
