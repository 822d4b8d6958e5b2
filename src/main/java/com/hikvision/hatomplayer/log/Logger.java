/*
 * Writes messages to android.util.Log under one tag, but only while debugging is switched on and
 * the message's level is at or above the configured minimum. Both switches are volatile static
 * fields, so a change made on one thread is seen by logging calls on other threads.
 */
package com.hikvision.hatomplayer.log;

import android.util.Log;

/**
 * 日志工具，调试开关打开且级别不高于消息级别时输出到 android.util.Log
 */
public class Logger {
    private static final String TAG = "HatomPlayer";
    /**
     * 消息级别：log 为 0，debug 为 1，info 为 2
     */
    private static final int LEVEL_LOG = 0;
    private static final int LEVEL_DEBUG = 1;
    private static final int LEVEL_INFO = 2;

    private static volatile boolean debug = false;
    private static volatile int level = LEVEL_LOG;

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static void setLevel(int minLevel) {
        level = minLevel;
    }

    public static void log(String msg) {
        if (isLoggable(LEVEL_LOG)) {
            Log.v(TAG, msg);
        }
    }

    public static void debug(String msg) {
        if (isLoggable(LEVEL_DEBUG)) {
            Log.d(TAG, msg);
        }
    }

    public static void info(String msg) {
        if (isLoggable(LEVEL_INFO)) {
            Log.i(TAG, msg);
        }
    }

    private static boolean isLoggable(int msgLevel) {
        // With level set to 1, log (level 0) is dropped while debug (1) and info (2) pass; a
        // minimum above 2 silences all three.
        return debug && msgLevel >= level;
    }
}
