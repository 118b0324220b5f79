/*
 * Keeps a single application context, set through init, and exposes the default shared preferences
 * built from it. The preferences are created on the first getPrefs call, so init must run before
 * then; a second init with a different context throws.
 */
package com.zentanex.dreport;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Holds the application context and lazily provides the default shared preferences.
 */
class AppPrefs {
    private static Context appContext;

    static SharedPreferences getPrefs() {
        return PrefsHolder.prefs;
    }

    static void init(Context appContext) {
        if (AppPrefs.appContext != null && AppPrefs.appContext != appContext) {
            throw new RuntimeException("Attempting to set multiple global application contexts.");
        }
        AppPrefs.appContext = appContext;
    }

    private static SharedPreferences defaultPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    private static class PrefsHolder {
        private static final SharedPreferences prefs = defaultPrefs();
    }

}
