/*
 * Wraps Android's Log so every message goes out under one fixed tag as "tag:message", with an
 * optional timestamped copy appended to a dated text file on external storage. Each of the five
 * level methods builds the same string and checks the same two flags. With DEBUG and fileLogging
 * both false as set here, every call returns without logging or touching the file.
 */
package cc.dorledex.major1.common.util;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AppLogger {

    private static final String TAG = "Metro";

    public static final boolean DEBUG = false;

    /**
     * Computed once when the class initializes, so the file name keeps the date string from that
     * moment for the life of the process.
     */
    private static final String logFilePath = Environment.getExternalStorageDirectory() + "/SpeedIn/" + TimeUtil.getDateString() + "MetroLog.txt";

    /**
     * SimpleDateFormat keeps mutable state between calls; it is used only inside the synchronized
     * writeToFile, so calls never share it concurrently.
     */
    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",
            Locale.CHINA);

    private static final boolean fileLogging = false;

    /**
     * Appends one line per call in the form "<timestamp> <content>" plus a newline, and is
     * synchronized so two threads cannot interleave writes. Parent directories are created only
     * when the file is missing, and any failure is printed and otherwise ignored.
     */
    private static synchronized void writeToFile(String logContent) {
        try {
            File logFile = new File(logFilePath);
            if (!logFile.exists()) {
                logFile.getParentFile().mkdirs();
            }
            FileWriter logFw = new FileWriter(logFilePath, true);
            Calendar cal = Calendar.getInstance();
            Date d = cal.getTime();
            logContent = timestampFormat.format(d) + " " + logContent + "\n";
            logFw.write(logContent);
            logFw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isDebugEnabled() {
        return DEBUG;
    }

    public static void logVerbose(String tag, String message) {
        if (DEBUG) {
            String composed = tag + ":" + message;
            Log.v(TAG, composed);
            if (fileLogging) {
                writeToFile(composed);
            }
        }
    }

    public static void logDebug(String tag, String message) {
        if (DEBUG) {
            String composed = tag + ":" + message;
            Log.d(TAG, composed);
            if (fileLogging) {
                writeToFile(composed);
            }
        }
    }

    public static void logInfo(String tag, String message) {
        if (DEBUG) {
            String composed = tag + ":" + message;
            Log.i(TAG, composed);
            if (fileLogging) {
                writeToFile(composed);
            }
        }
    }

    public static void logWarning(String tag, String message) {
        if (DEBUG) {
            String composed = tag + ":" + message;
            Log.w(TAG, composed);
            if (fileLogging) {
                writeToFile(composed);
            }
        }
    }

    public static void logError(String tag, String message) {
        if (DEBUG) {
            String composed = tag + ":" + message;
            Log.e(TAG, composed);
            if (fileLogging) {
                writeToFile(composed);
            }
        }
    }
}
