/*
 * Wraps android.util.Log so every message carries the calling thread's name and is written only
 * when a static flag allows it. debugEnabled, on by default, gates every level except dCardNo.
 * dCardNo is gated by cardNoDebugEnabled instead, which is off by default. The setters change
 * these flags for every caller.
 */
package com.galvefen.util;

import android.util.Log;

public class L {

    public static boolean debugEnabled = true;

    public static boolean cardNoDebugEnabled = false;

    public static void setDebug(boolean debug) {
        L.debugEnabled = debug;
    }

    public static void setReadCardNoDebug(boolean debug) {
        L.cardNoDebugEnabled = debug;
    }

    /**
     * Logging "read" on a thread named main gives "read (main.thread)".
     */
    public static String appendThreadName(String text) {
        return text + " (" + Thread.currentThread().getName() + ".thread)";
    }

    // Error
    public static void e(String tag, String message) {
        if (debugEnabled == true) {
            Log.e(tag, appendThreadName(message));
        }
    }

    /**
     * Passes an empty message, so only the thread suffix precedes the stack trace.
     */
    public static void e(String tag, Throwable throwable) {
        e(tag, "", throwable);
    }

    public static void w(String tag, Throwable throwable) {
        w(tag, "", throwable);
    }

    public static void e(String tag, String message, Throwable throwable) {
        if (debugEnabled == true) {
            Log.e(tag, appendThreadName(message), throwable);
        }
    }

    public static void w(String tag, String message, Throwable throwable) {
        if (debugEnabled == true) {
            Log.w(tag, appendThreadName(message), throwable);
        }
    }

    // Warn
    public static void w(String tag, String message) {
        if (debugEnabled == true) {
            Log.w(tag, appendThreadName(message));
        }
    }

    // Debug
    public static void d(String tag, String message) {
        if (debugEnabled == true) {
            Log.d(tag, appendThreadName(message));
        }
    }

    /**
     * Checks only cardNoDebugEnabled, so it can log while debugEnabled is false and stays silent
     * by default.
     */
    public static void dCardNo(String tag, String message) {
        if (cardNoDebugEnabled == true) {
            Log.d(tag, appendThreadName(message));
        }
    }

    // Informational
    public static void i(String tag, String message) {
        if (debugEnabled == true) {
            Log.i(tag, appendThreadName(message));
        }
    }

    // Verbose
    public static void v(String tag, String message) {
        if (debugEnabled == true) {
            Log.v(tag, appendThreadName(message));
        }
    }
}
