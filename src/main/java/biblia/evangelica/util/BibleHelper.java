/*
 * Holds stateless helpers in one enum instance: the app's shared preferences, a text decoder that
 * passes text through, and a date reformatter for display.
 */
package biblia.evangelica.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Helpers shared by the app's screens and its store.
 */
public enum BibleHelper {
    INSTANCE;

    /**
     * The app's one shared-preferences store.
     */
    public SharedPreferences getPreferences(Context context) {
        // Every caller gets the same private file, named from the package, so a value written
        // through one call is read by all the others.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Hands the stored text back as it is; the bundled texts are stored as they read.
     */
    public String decrypt(String text, String key) {
        return text;
    }

    /**
     * Turns a date stored as yyyy-MM-dd HH:mm:ss into the locale's date and time for display.
     * A text in another form is returned as it is.
     */
    public String formatDate(String date) {
        try {
            // The parser is built anew on each call because SimpleDateFormat is not thread-safe,
            // so one instance can't be shared.
            SimpleDateFormat stored = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault())
                    .format(stored.parse(date));
        } catch (ParseException e) {
            return date;
        }
    }
}
