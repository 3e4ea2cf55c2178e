/*
 * Thin wrappers over the default SharedPreferences of the given context. Each write goes through
 * apply, which updates the in-memory values before returning and writes to disk later.
 */
package data.local.prefs.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the default shared preferences, the same file App.reportLaunch uses.
 */
public class PrefUtils {
    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        // Because apply changes the in-memory map at once, a getInt in the same process right
        // after sees the new value.
        prefs(context).edit().putInt(key, value).apply();
    }

    /**
     * An absent key reads as false.
     */
    public static boolean getBoolean(Context context, String key) {
        // The false default covers flags that were never written, so a fresh install reads every
        // step as not done.
        return prefs(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }
}
