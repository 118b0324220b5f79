package com.zentanex.dreport;

import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;

/**
 * Applies the "nm" preference to a screen; it must run before setContentView so the inflated
 * layout uses it.
 */
final class NightMode {
    private NightMode() {
    }

    static void apply(AppCompatActivity activity) {
        if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("nm", false))
            activity.getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        else
            activity.getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }
}
