/*
 * Writes one fixed line to the Android log per call. Each method uses its own name as the message
 * and FormatterUtils.logTag as the tag. None takes arguments or keeps state, so the log level is
 * the only other difference between them.
 */
package com.blogspot.fentaro.formatter.util;

import android.util.Log;

/**
 * One log line per call under FormatterUtils.logTag, at the level of the event it names.
 */
public final class DebugLog {

    public static void debug() {
        Log.d(FormatterUtils.logTag, "debug");
    }

    public static void error() {
        Log.e(FormatterUtils.logTag, "error");
    }

    public static void warn() {
        Log.w(FormatterUtils.logTag, "warn");
    }

    public static void verbose() {
        Log.v(FormatterUtils.logTag, "verbose");
    }

    /**
     * trace and traceArgs log at the verbose level, as verbose does, so a level filter cannot tell
     * the three apart; only the message text does.
     */
    public static void trace() {
        Log.v(FormatterUtils.logTag, "trace");
    }

    public static void traceArgs() {
        Log.v(FormatterUtils.logTag, "traceArgs");
    }

    public static void logError() {
        Log.e(FormatterUtils.logTag, "logError");
    }

    public static void logInfo() {
        Log.i(FormatterUtils.logTag, "logInfo");
    }

    public static void logValues() {
        Log.d(FormatterUtils.logTag, "logValues");
    }

    public static void logAdFailure() {
        Log.w(FormatterUtils.logTag, "logAdFailure");
    }

    public static void logDownloaded() {
        Log.i(FormatterUtils.logTag, "logDownloaded");
    }
}
