/*
 * Runs each command through Runtime.exec and waits for it to end before starting the next. One
 * failure is logged and the rest still run. exec splits each string on spaces.
 */
package com.evtatix.inesdk.utils;

/**
 * Runs shell commands one after another, e.g. the chmod of the helper programs.
 */
public class Console {

    private static final String TAG = "Console";

    public static void runCommand(String[] commands) {
        for (String command : commands) {
            try {
                int exit = Runtime.getRuntime().exec(command).waitFor();
                InnerLog.e(TAG, command + " -> " + exit);
            } catch (Exception e) {
                InnerLog.e(TAG, command + " failed: " + e);
            }
        }
    }
}
