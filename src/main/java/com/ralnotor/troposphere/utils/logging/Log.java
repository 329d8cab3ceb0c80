/*
 * Sends log calls to android.util.Log under one fixed tag. Each logging method is gated by a
 * single flag, which the constructor reads once from Utils.isLoggingEnabled(). When the flag is
 * false, every logging method does nothing.
 */
package com.ralnotor.troposphere.utils.logging;

import com.ralnotor.troposphere.utils.Utils;

public class Log {
    private static final String TAG = "RALNOTOR";
    /**
     * Set only in the constructor, so later changes to the setting do not reach an existing
     * instance.
     */
    private final boolean debugEnabled;

    public Log() {
        debugEnabled = Utils.isLoggingEnabled();
    }

    public boolean isInfoEnabled() {
        return false;
    }

    public boolean isWarnEnabled() {
        return false;
    }

    /**
     * Reports the same flag that gates every logging method below.
     */
    public boolean isErrorEnabled() {
        return debugEnabled;
    }

    public boolean isDebugEnabled() {
        return false;
    }


    public void debug(String msg) {
        if (debugEnabled)
            android.util.Log.d(TAG, msg);
    }

    public void debug(String msg, Throwable t) {
        if (debugEnabled)
            android.util.Log.d(TAG, msg, t);
    }

    /**
     * Takes the message first and the tag second, the reverse of android.util.Log.d, and logs
     * under the given tag instead of TAG.
     */
    public void debug(String msg, String tag) {
        if (debugEnabled)
            android.util.Log.d(tag, msg);
    }

    public void error(String msg, Throwable t) {
        if (debugEnabled)
            android.util.Log.e(TAG, msg, t);
    }

    public void info(String msg) {
        if (debugEnabled)
            android.util.Log.i(TAG, msg);
    }

    public void info(String msg, Throwable t) {
        if (debugEnabled)
            android.util.Log.i(TAG, msg, t);
    }

    public void warn(String msg) {
        if (debugEnabled)
            android.util.Log.w(TAG, msg);
    }

    public void warn(String msg, Throwable t) {
        if (debugEnabled)
            android.util.Log.w(TAG, msg, t);
    }

    /**
     * Logs at Android's debug level, because android.util.Log.d is called here.
     */
    public void trace(String msg) {
        if (debugEnabled)
            android.util.Log.d(TAG, msg);
    }
}
