/*
 * Checks the preferences screen against the screens that read it. One test starts MainActivity,
 * finds each expected key on the PrefsFragment, and changes the text size, night mode and start
 * column, waiting for each change to show. The other test writes "nm" first and checks that every
 * listed screen starts in night mode. screen() builds EditPreferences and takes the fragment at
 * android.R.id.content, where the activity places it.
 */
package com.zentanex.dreport;

import android.app.Activity;
import android.content.res.Configuration;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class EditPreferencesTest {
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Host.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static PreferenceFragment screen() {
        EditPreferences activity = Robolectric.buildActivity(EditPreferences.class).setup().get();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static float shownTextSize(MainActivity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.listview);
        // Child 1 serves as a sample headline row; getTextSize returns pixels, so the expected
        // values are scaled by scaledDensity.
        return ((TextView) list.getChildAt(1).findViewById(R.id.textView)).getTextSize();
    }

    private static boolean night(Activity activity) {
        // uiMode packs several flags, and the mask keeps only the night bits before the
        // comparison.
        return (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    @Test
    public void theScreenSetsEveryKeyAndItsChangesReachTheHeadlines() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.waitFor(() -> ((RecyclerView) main.findViewById(R.id.listview)).getChildCount() > 1);
        float sp = main.getResources().getDisplayMetrics().scaledDensity;
        // Before any change the headline text is 18 sp, for example 36 pixels at a scaledDensity
        // of 2.
        assertEquals(18 * sp, shownTextSize(main), 0.01);

        PreferenceFragment screen = screen();
        for (String key : new String[]{"nm", "txtSize", "column", "update", "m_notify", "m_vibrate", "m_sound", "s_sound", "pseudoname"}) {
            assertNotNull(key, screen.findPreference(key));
        }
        ((ListPreference) screen.findPreference("txtSize")).setValue("3");
        Host.waitFor(() -> shownTextSize(main) == 20 * sp);

        ((CheckBoxPreference) screen.findPreference("nm")).setChecked(true);
        Host.waitFor(() -> night(main));

        ((ListPreference) screen.findPreference("column")).setValue("1");
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(1, ((ViewPager) next.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void eachScreenAppliesNightModeAtStart() throws Exception {
        // commit writes synchronously, so each screen built below already sees "nm" as true when
        // it starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("nm", true).commit();
        Class<?>[] screens = {MainActivity.class, DetailActivity.class, CommentActivity.class, FavouritesActivity.class, EditPreferences.class};
        for (Class<?> screen : screens) {
            assertEquals(screen.getName(), true,
                    night(Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get()));
        }
    }
}
