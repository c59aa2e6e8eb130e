/*
 * Wraps the app's default SharedPreferences in static string helpers: saves can skip keys that
 * already exist, reads return an empty string for absent keys, and the age stored under
 * PREF_AGEGATE decides whether COPPA limits apply.
 */
package com.bradaza.tools;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renroto.peanuts.GameApplication;

public class Preferences {

    public final static String PREF_AGEGATE = "agate";
    private final static int PREF_AGEGATE_MAX_AGE = 13;

    /**
     * Built when the class first loads, so GameApplication.APP_CONTEXT must already be set by
     * then.
     */
    private static SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(GameApplication.APP_CONTEXT);

    public static void saveInPreferences(String key, String value, boolean forceChange) {
        // Without forceChange an existing key keeps its old value.
        if (!inPreferences(key) || forceChange ) {
            SharedPreferences.Editor peditor = preferences.edit();
            peditor.putString(key, value);
            peditor.commit();
        }
    }

    public static String getFromPreferences(String key) {
        return preferences.getString(key, "");
    }

    public static boolean inPreferences (String key) {
        return preferences.contains(key);
    }

    public static void removeFromPreferences(String key) {
        SharedPreferences.Editor peditor = preferences.edit();
        peditor.remove(key);
        peditor.commit();
    }

    // Check age gate against max value to see if we have to enable COPPA restriction data gate
    public static boolean isCoppaEnabled(){
        // Callers check inPreferences first, because an absent key reads as an empty string, which
        // does not parse as an integer; a stored 12 gives true and 13 gives false.
        return Integer.valueOf(getFromPreferences(PREF_AGEGATE)) < PREF_AGEGATE_MAX_AGE;
    }

}
