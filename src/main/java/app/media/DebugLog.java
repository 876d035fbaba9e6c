/*
 * Static logging helpers that pass messages to Android's Log at error, info or debug level, and
 * drop every message when AppConstants.DEBUG is false.
 */
package app.media;

import android.util.Log;

import com.torvenex.mfiles.base.AppConstants;

public final class DebugLog {


    public static void debug(String message) {
        // Debug-level logging under the fixed tag "Mao".
        debug("Mao", message);
    }

    public static void error(String tag, String data) {
        if (!AppConstants.DEBUG) {
            return;
        }
        Log.e(tag, data);
    }

    public static void info(String tag, String data) {
        if (!AppConstants.DEBUG) {
            return;
        }
        Log.i(tag, data);
    }

    public static void debug(String tag, String data) {
        if (!AppConstants.DEBUG) {
            return;
        }
        Log.d(tag, data);
    }

}
