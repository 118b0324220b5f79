/*
 * Tests MainActivity against the test backend, with the static MainActivity.purchased set to true
 * before each test and the backend stopped after it. loaded() builds the activity and waits for 9
 * items, the count of the "All" tab, which the pager shows first. row() creates and binds a view
 * holder for one position outside the RecyclerView's own layout, so any row can be checked even if
 * it is not on screen. color and style read the first span at a character offset, and the refresh
 * test rewinds the static NewsItems.updated.
 */
package com.zentanex.dreport;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.TextView;

import com.zentanex.dreport.model.NewsItems;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Host.start();
        // purchased is static and carries over between tests; setting it here starts each test
        // with the ads item hidden, even after the menu test sets it to false.
        MainActivity.purchased = true;
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static NewsAdapter adapter(MainActivity activity) {
        return (NewsAdapter) ((RecyclerView) activity.findViewById(R.id.listview)).getAdapter();
    }

    private static NewsAdapter.ItemViewHolder row(MainActivity activity, int position) {
        NewsAdapter adapter = adapter(activity);
        RecyclerView parent = (RecyclerView) activity.findViewById(R.id.listview);
        // The view type comes from the adapter, so a position gets the same layout, with or
        // without an image, as it has in the list.
        NewsAdapter.ItemViewHolder holder = adapter.createViewHolder(parent, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    private static int color(TextView view, int start) {
        return ((Spanned) view.getText()).getSpans(start, start + 1, ForegroundColorSpan.class)[0].getForegroundColor();
    }

    private static int style(TextView view, int start) {
        return ((Spanned) view.getText()).getSpans(start, start + 1, StyleSpan.class)[0].getStyle();
    }

    private static MainActivity loaded() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.waitFor(() -> adapter(activity).getItemCount() == 9);
        return activity;
    }

    @Test
    public void loadsTheFeedIntoFiveTabsWithTheAdaptersStyles() throws Exception {
        MainActivity activity = loaded();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        // Page 4, the "All" tab, is open first, which is why loaded() waits for 9 items.
        assertEquals(4, pager.getCurrentItem());

        String[] titles = {"Top", "Left", "Middle", "Right", "All"};
        int[] counts = {1, 3, 2, 3, 9};
        for (int i = 0; i < 5; i++) {
            pager.setCurrentItem(i);
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
            assertEquals(counts[i], adapter(activity).getItemCount());
        }

        pager.setCurrentItem(0);
        NewsAdapter.ItemViewHolder headline = row(activity, 0);
        assertNotNull(headline.imageView);
        assertEquals("SENATE PASSES BUDGET AFTER ALL-NIGHT SESSION", headline.textView.getText().toString());
        assertEquals(ContextCompat.getColor(activity, R.color.r_text_unread), color(headline.textView, 0));
        assertEquals(Typeface.BOLD, style(headline.textView, 0));
        assertEquals(Gravity.CENTER, headline.textView.getGravity());
        float sp = activity.getResources().getDisplayMetrics().scaledDensity;
        // The top headline is 20 sp while the two-text row below is 18 sp, for example 40 and 36
        // pixels at a scaledDensity of 2.
        assertEquals(20 * sp, headline.textView.getTextSize(), 0.01);

        pager.setCurrentItem(1);
        assertEquals(ContextCompat.getColor(activity, R.color.b_text_unread), color(row(activity, 1).textView, 0));
        TextView twoTexts = row(activity, 2).textView;
        assertNull(row(activity, 2).imageView);
        // The two texts are joined by a blank line: "Quiet start to the season" fills offsets 0 to
        // 24 and the newlines fill 25 and 26. So offset 0 lies in the italic text_unread part and
        // offset 27 in the r_text_unread second text.
        assertEquals("Quiet start to the season\n\nCoaches disagree", twoTexts.getText().toString());
        assertEquals(Typeface.ITALIC, style(twoTexts, 0));
        assertEquals(ContextCompat.getColor(activity, R.color.text_unread), color(twoTexts, 0));
        assertEquals(ContextCompat.getColor(activity, R.color.r_text_unread), color(twoTexts, 27));
        // Only the vertical bits are compared, so any horizontal gravity on the row does not
        // affect the check.
        assertEquals(Gravity.CENTER_VERTICAL, twoTexts.getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
        assertEquals(18 * sp, twoTexts.getTextSize(), 0.01);
    }

    @Test
    public void usesTheFallbackFeedAndReportsTheErrorWhenThePrimaryFails() throws Exception {
        // primaryFails makes the primary feed fail; the load still reaches 9 items and the backend
        // records one error report.
        backend.primaryFails = true;
        loaded();
        assertEquals(1, backend.errors.size());
    }

    @Test
    public void aFailedLoadShowsTheFailureSnackbarWhoseActionRetries() throws Exception {
        // With the backend stopped the load fails, the coordinator layout shows
        // refresh_load_failure, and no rows are added.
        backend.stop();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final String failure = activity.getString(R.string.refresh_load_failure);
        Host.waitFor(() -> failure.equals(Host.snackbar(activity.findViewById(R.id.coordinator_layout))));
        assertEquals(0, adapter(activity).getItemCount());

        backend = Host.start();
        // The retry is the snackbar's action button, found by the design library's snackbar_action
        // id; with the backend running again, it loads all 9 rows.
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        Host.waitFor(() -> adapter(activity).getItemCount() == 9);
    }

    @Test
    public void savesTheRowsOnStopShowsThemAtTheNextStartAndRefreshesAfterAnHour() throws Exception {
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host.waitFor(() -> adapter(controller.get()).getItemCount() == 9);
        controller.pause().stop();
        // One millisecond beyond an hour: 3600 * 1000 = 3600000 ms, minus 1 more. So the rows are
        // strictly over an hour old when start runs, and the refresh moves NewsItems.updated
        // forward.
        final long hourAgo = System.currentTimeMillis() - 3600 * 1000 - 1;
        NewsItems.updated = hourAgo;
        controller.start();
        Host.waitFor(() -> NewsItems.updated > hourAgo);
        controller.pause().stop().destroy();

        // The backend is stopped and nothing is awaited, so the 9 rows and the first headline come
        // from what was saved on stop.
        backend.stop();
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(9, adapter(next).getItemCount());
        assertEquals("SENATE PASSES BUDGET AFTER ALL-NIGHT SESSION", row(next, 0).textView.getText().toString());
    }

    @Test
    public void openingARowMarksItReadAndTheMarkSurvivesARefresh() throws Exception {
        final MainActivity activity = loaded();
        NewsAdapter.ItemViewHolder holder = row(activity, 1);
        // A tap on row 1 of the "All" tab opens DetailActivity with that row's URL and title, and
        // recolours the row as read.
        holder.itemView.performClick();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://news.example/left-1", opened.getStringExtra("news_url"));
        assertEquals("Markets rally on rate hopes", opened.getStringExtra("news_title"));
        int read = ContextCompat.getColor(activity, R.color.text_read);
        assertEquals(read, color(row(activity, 1).textView, 0));

        final String done = activity.getString(R.string.refresh_done);
        // _refresh reloads the feed; after refresh_done the opened row keeps text_read while row
        // 4, never opened, shows text_unread.
        shadowOf(activity).clickMenuItem(R.id._refresh);
        Host.waitFor(() -> done.equals(Host.snackbar(activity.findViewById(R.id.coordinator_layout))));
        assertEquals(read, color(row(activity, 1).textView, 0));
        assertEquals(ContextCompat.getColor(activity, R.color.text_unread), color(row(activity, 4).textView, 0));
    }

    private static Intent chosen(MainActivity activity, int item) {
        shadowOf(activity).clickMenuItem(item);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Some items wrap their intent in a chooser, so the inner intent from EXTRA_INTENT is
        // returned and each assertion sees the real target.
        return Intent.ACTION_CHOOSER.equals(intent.getAction())
                ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    @Test
    public void theMainMenuStartsItsIntentsAndThePurchaseStopsAtThePlayServicesCheck() throws Exception {
        MainActivity activity = loaded();
        // rate, breaking_news_app and liberty open store pages by data URI; share_friends puts a
        // link in EXTRA_TEXT, and feedback puts an address in EXTRA_EMAIL.
        assertEquals("https://play.google.com/store/apps/details?id=com.zentanex.dreport",
                chosen(activity, R.id.rate).getDataString());
        assertEquals("https://play.google.com/store/apps/details?id=com.zentanex.newspush",
                chosen(activity, R.id.breaking_news_app).getDataString());
        assertEquals("https://play.google.com/store/apps/details?id=com.zentanex.liberty",
                chosen(activity, R.id.liberty).getDataString());
        assertTrue(chosen(activity, R.id.share_friends).getStringExtra(Intent.EXTRA_TEXT).contains("https://goo.gl/yYKL9Z"));
        assertEquals("apps@service.example", chosen(activity, R.id.feedback).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(EditPreferences.class.getName(), chosen(activity, R.id.menu_settings).getComponent().getClassName());
        assertEquals(FavouritesActivity.class.getName(), chosen(activity, R.id.menu_favourite).getComponent().getClassName());

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // With purchased true the ads item is hidden; after it is cleared, invalidateOptionsMenu
        // rebuilds the menu and the item becomes visible.
        assertFalse(toolbar.getMenu().findItem(R.id.menu_ads).isVisible());
        MainActivity.purchased = false;
        activity.invalidateOptionsMenu();
        Host.waitFor(() -> toolbar.getMenu().findItem(R.id.menu_ads).isVisible());

        // Clicking the ads item shows a dialog and starts no activity, and purchased stays false.
        shadowOf(activity).clickMenuItem(R.id.menu_ads);
        assertNotNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(MainActivity.purchased);
    }
}
