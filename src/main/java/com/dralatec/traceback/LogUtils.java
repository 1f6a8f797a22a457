/*
 * Forwards debug and error messages, with an optional throwable, to android.util.Log under the
 * caller's tag.
 */
package com.dralatec.traceback;

import android.util.Log;

/**
 * The SDK's logging, on android.util.Log.
 */
public final class LogUtils {

    private LogUtils() { }

    public static void LogDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void LogError(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void LogError(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }
}
