/*
 * Hosts the preferences screen: onCreate applies night mode, then places a PrefsFragment, which
 * inflates R.xml.preferences, over the activity's content view.
 */
package com.zentanex.dreport;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;

public class EditPreferences extends AppCompatActivity {

    public static class PrefsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The screen writes the default shared preferences that the other screens read.
            addPreferencesFromResource(R.xml.preferences);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NightMode.apply(this);

        // On recreation the fragment manager restores the existing fragment, so adding one only on
        // a first start avoids two stacked copies.
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction().replace(android.R.id.content, new PrefsFragment()).commit();
    }
}
