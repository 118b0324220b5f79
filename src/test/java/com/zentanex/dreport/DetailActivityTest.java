/*
 * Checks DetailActivity from its intent extras. open builds the activity with a URL and a title,
 * and the other tests use it as their way into an article. Two articles are run to show that each
 * screen loads its own URL, titles its toolbar and passes the same URL to CommentActivity. One
 * article is then saved twice.
 */
package com.zentanex.dreport;

import android.content.Intent;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    static DetailActivity open(String url, String title) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class);
        intent.putExtra("news_url", url);
        intent.putExtra("news_title", title);
        // setup moves the activity through create, start and resume, so onCreate has already
        // loaded the URL when this returns.
        return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
    }

    @Test
    public void showsEachArticleOpensItsCommentsAndSavesItAsAFavouriteOnce() {
        String[][] articles = {{"https://news.example/a", "First story"}, {"https://news.example/b", "Second story"}};
        for (String[] article : articles) {
            DetailActivity activity = open(article[0], article[1]);
            WebView webView = (WebView) activity.findViewById(R.id.webview);
            assertEquals(article[0], shadowOf(webView).getLastLoadedUrl());
            assertEquals(article[1], ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());

            shadowOf(activity).clickMenuItem(R.id.menu_comments);
            Intent comments = shadowOf(activity).getNextStartedActivity();
            assertEquals(CommentActivity.class.getName(), comments.getComponent().getClassName());
            assertEquals(article[0], comments.getStringExtra("news_url"));
        }

        DetailActivity activity = open("https://news.example/a", "First story");
        shadowOf(activity).clickMenuItem(R.id.menu_add_favourite);
        assertEquals("Added to Favourites \uD83D\uDDA4", ShadowToast.getTextOfLatestToast());
        // The second save of the same title and URL gives the "Already added" toast and still
        // leaves one row in the favourites table.
        shadowOf(activity).clickMenuItem(R.id.menu_add_favourite);
        assertEquals("Already added", ShadowToast.getTextOfLatestToast());
        assertEquals(1, new DatabaseHandler(activity).findAll().getCount());
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityName(activity));
    }
}
