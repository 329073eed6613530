/*
 * Keeps two tables in one SQLite file. One holds pending payment verifications, with a primary key
 * of user id and order id; the other holds rule file text with the URL as primary key. Saves use
 * insert-or-replace, so a second save of the same key overwrites the row instead of failing. Reads
 * open a cursor and close it in a finally block. Helpers are cached per path in a static
 * synchronized map, so every instance for one path shares one SQLiteOpenHelper and its connection.
 */
package cc.dorledex.major1.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cc.dorledex.major1.entity.LineRuleFileState;
import cc.dorledex.major1.entity.VerifyParams;
import cc.dorledex.major1.entity.VpnLine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Local SQLite store at the given path: payment verifications waiting for a resend, keyed by
 * user id and order id, and the downloaded rule files, keyed by URL. One database helper is
 * shared per path, so instances made on several threads use one connection pool.
 */
public class RuleFileCache {

    /**
     * Passed to SQLiteOpenHelper. The tables are created in onCreate only when the file does not
     * exist yet.
     */
    private static final int VERSION = 1;

    private static final String TABLE_VERIFY = "verify_params";
    private static final String TABLE_RULE = "rule_file";

    /**
     * Guarded by synchronizing on itself. Entries are added per path and never removed, so a
     * helper lives for the whole process.
     */
    private static final Map<String, Helper> helpers = new HashMap<String, Helper>();

    private final Helper helper;

    /**
     * Only the first context given for a path is kept, as its application context. Later callers
     * with the same path reuse that helper.
     */
    public RuleFileCache(Context context, String dbPath) {
        synchronized (helpers) {
            Helper h = helpers.get(dbPath);
            if (h == null) {
                h = new Helper(context.getApplicationContext(), dbPath);
                helpers.put(dbPath, h);
            }
            helper = h;
        }
    }

    /**
     * Saves a verification; one already kept for the same user and order is replaced.
     */
    public void save(VerifyParams params) {
        // Each column name must match the CREATE TABLE in Helper.onCreate and the reads in
        // readVerifyParams.
        ContentValues values = new ContentValues();
        values.put("user_id", params.getUserId());
        values.put("order_id", params.getOrderId());
        values.put("order_code", params.getOrderCode());
        values.put("pay_platform", params.getPayPlatform());
        values.put("paypal_id", params.getPaypalId());
        values.put("sign", params.getSign());
        values.put("verification", params.getVerification());
        values.put("category", params.getCategory());
        values.put("extra", params.getExtra());
        // CONFLICT_REPLACE with the (user_id, order_id) primary key deletes any old row for that
        // pair before inserting, so at most one verification exists per order.
        helper.getWritableDatabase().insertWithOnConflict(TABLE_VERIFY, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Rows are sorted by order_id ascending. The result is an empty list, never null, when the
     * user has none.
     */
    public List<VerifyParams> getVerifyParamsList(long uid) {
        List<VerifyParams> list = new ArrayList<VerifyParams>();
        Cursor cursor = helper.getReadableDatabase().query(TABLE_VERIFY, null, "user_id = ?",
                new String[]{String.valueOf(uid)}, null, null, "order_id");
        try {
            while (cursor.moveToNext()) {
                list.add(readVerifyParams(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Returns null when nothing is kept for this user and order.
     */
    public VerifyParams getVerifyParams(Context context, long uid, long orderId) {
        // The primary key allows at most one matching row, so only the first is read.
        VerifyParams params = null;
        Cursor cursor = helper.getReadableDatabase().query(TABLE_VERIFY, null, "user_id = ? AND order_id = ?",
                new String[]{String.valueOf(uid), String.valueOf(orderId)}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                params = readVerifyParams(cursor);
            }
        } finally {
            cursor.close();
        }
        return params;
    }

    /**
     * Deleting a pair that is not stored changes nothing and does not throw.
     */
    public void remove(long uid, long orderId) {
        helper.getWritableDatabase().delete(TABLE_VERIFY, "user_id = ? AND order_id = ?",
                new String[]{String.valueOf(uid), String.valueOf(orderId)});
    }

    /**
     * Returns the entries whose URL has no rule file kept yet; a file whose URL is unchanged is
     * not downloaded again.
     */
    public Map<String, VpnLine> getOutdatedUrls(Map<String, VpnLine> urls) {
        // LinkedHashMap keeps the caller's iteration order. A null map gives an empty result. Each
        // key costs one findByUrl query; for example, with urls {a, b} where only a is stored, the
        // result is {b}.
        Map<String, VpnLine> outdated = new LinkedHashMap<String, VpnLine>();
        if (urls != null) {
            for (Map.Entry<String, VpnLine> entry : urls.entrySet()) {
                if (findByUrl(entry.getKey()) == null) {
                    outdated.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return outdated;
    }

    /**
     * Keeps the text of the rule file at url, replacing an older one.
     */
    public void saveRuleFile(String url, String ruleFile) {
        // url is the primary key, so CONFLICT_REPLACE overwrites the stored text for an existing
        // URL.
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("rule_file", ruleFile);
        helper.getWritableDatabase().insertWithOnConflict(TABLE_RULE, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns null for a null URL or one with no file kept.
     */
    public LineRuleFileState findByUrl(String url) {
        // Checked first because a null selection argument cannot be bound to the "url = ?" query.
        if (url == null) {
            return null;
        }
        LineRuleFileState state = null;
        Cursor cursor = helper.getReadableDatabase().query(TABLE_RULE, new String[]{"rule_file"},
                "url = ?", new String[]{url}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                // Column 0 is rule_file, the only column requested.
                state = new LineRuleFileState(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return state;
    }

    /**
     * Reads by column name through getColumnIndexOrThrow, which throws IllegalArgumentException if
     * the cursor lacks a column. Every query that uses this helper therefore selects all columns.
     */
    private VerifyParams readVerifyParams(Cursor cursor) {
        VerifyParams params = new VerifyParams();
        params.setUserId(cursor.getLong(cursor.getColumnIndexOrThrow("user_id")));
        params.setOrderId(cursor.getLong(cursor.getColumnIndexOrThrow("order_id")));
        params.setOrderCode(cursor.getString(cursor.getColumnIndexOrThrow("order_code")));
        params.setPayPlatform(cursor.getString(cursor.getColumnIndexOrThrow("pay_platform")));
        params.setPaypalId(cursor.getString(cursor.getColumnIndexOrThrow("paypal_id")));
        params.setSign(cursor.getString(cursor.getColumnIndexOrThrow("sign")));
        params.setVerification(cursor.getString(cursor.getColumnIndexOrThrow("verification")));
        params.setCategory(cursor.getString(cursor.getColumnIndexOrThrow("category")));
        params.setExtra(cursor.getString(cursor.getColumnIndexOrThrow("extra")));
        return params;
    }

    private static class Helper extends SQLiteOpenHelper {

        Helper(Context context, String dbPath) {
            // dbPath is passed as the database name, so each distinct path is a separate database
            // file. There is no cursor factory.
            super(context, dbPath, null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The composite primary key on (user_id, order_id) is what lets save replace rather
            // than duplicate.
            db.execSQL("CREATE TABLE " + TABLE_VERIFY + " (user_id INTEGER NOT NULL, order_id INTEGER NOT NULL,"
                    + " order_code TEXT, pay_platform TEXT, paypal_id TEXT, sign TEXT, verification TEXT,"
                    + " category TEXT, extra TEXT, PRIMARY KEY (user_id, order_id))");
            db.execSQL("CREATE TABLE " + TABLE_RULE + " (url TEXT PRIMARY KEY, rule_file TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
