/*
 * Saves two articles through DetailActivity's menu, then checks that FavouritesActivity lists them
 * in saving order, opens the tapped one with its URL and title, and deletes a row on a long press.
 */
package com.zentanex.dreport;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FavouritesActivityTest {

    private static String title(ListView list, int position) {
        // getChildAt counts only attached rows, so populateItems must run first for the position
        // to find a view.
        return ((TextView) list.getChildAt(position).findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void listsTheSavedArticlesOpensOneAndDeletesOneOnALongPress() {
        shadowOf(DetailActivityTest.open("https://news.example/a", "First story")).clickMenuItem(R.id.menu_add_favourite);
        shadowOf(DetailActivityTest.open("https://news.example/b", "Second story")).clickMenuItem(R.id.menu_add_favourite);

        FavouritesActivity activity = Robolectric.buildActivity(FavouritesActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.favourites);
        shadowOf(list).populateItems();
        assertEquals(2, list.getCount());
        assertEquals("First story", title(list, 0));
        assertEquals("Second story", title(list, 1));

        shadowOf(list).performItemClick(1);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://news.example/b", opened.getStringExtra("news_url"));
        assertEquals("Second story", opened.getStringExtra("news_title"));

        // The listener is called directly with the adapter's id for row 0, the same id that
        // FavouritesActivity passes to delete.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // After the cursor swap the list is populated again, so row 0 now shows the second story.
        shadowOf(list).populateItems();
        assertEquals(1, list.getCount());
        assertEquals("Second story", title(list, 0));
        assertEquals(1, new DatabaseHandler(activity).findAll().getCount());
    }
}
