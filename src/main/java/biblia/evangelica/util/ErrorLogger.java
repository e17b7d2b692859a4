/*
 * Writes each error to Android's error log under the given tag, as the action, a colon and the
 * message.
 */
package biblia.evangelica.util;

import android.content.Context;
import android.util.Log;

/**
 * Writes the app's errors to Android's log.
 */
public enum ErrorLogger {
    INSTANCE;

    public void log(Context context, String tag, String action, String error) {
        Log.e(tag, action + ": " + error);
    }
}
