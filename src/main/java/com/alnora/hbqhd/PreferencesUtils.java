/*
 * Reads and writes int values in the app's default shared preferences; apply() saves in the
 * background, so putInt returns before the value reaches disk.
 */
package com.alnora.hbqhd;

import android.content.Context;
import android.preference.PreferenceManager;

public class PreferencesUtils {
    public static void putInt(Context context, String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defValue);
    }
}
