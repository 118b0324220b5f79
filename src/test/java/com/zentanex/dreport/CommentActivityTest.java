/*
 * Drives CommentActivity through its real entry point. Each test starts the test backend, adds 55
 * comments to one article and sets the "pseudoname" preference. It then opens DetailActivity,
 * clicks its comments item, builds CommentActivity from the started intent and waits for the first
 * page of 50. Helpers write a comment through the bottom sheet, wait for a snackbar text, and run
 * an action-mode item on a long-pressed row. Background work is awaited with Host.waitFor, which
 * idles the main looper between checks.
 */
package com.zentanex.dreport;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.NavUtils;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.zentanex.dreport.model.CommentItems;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommentActivityTest {
    private static final String ARTICLE = "https://news.example/left-1";
    private Backend backend;
    private CommentActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        backend = Host.start();
        // Comments are added in order 1 to 55, so newest-first puts "Comment number 55" at
        // position 0, and the first page of 50 ends at "Comment number 6".
        for (int i = 1; i <= 55; i++) backend.addComment(ARTICLE, "Reader", "Comment number " + i);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pseudoname", "Tester").commit();

        DetailActivity detail = DetailActivityTest.open(ARTICLE, "Markets rally on rate hopes");
        shadowOf(detail).clickMenuItem(R.id.menu_comments);
        Intent intent = shadowOf(detail).getNextStartedActivity();
        activity = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
        list = (RecyclerView) activity.findViewById(R.id.comment_recyclerview);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 50);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private CommentItems.CommentItem item(int position) {
        return ((CommentAdapter) list.getAdapter()).getItem(position);
    }

    /** Opens the sheet, writes and sends, each time once the sheet has settled. */
    private void write(String text) throws Exception {
        final BottomSheetBehavior sheet = BottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet));
        activity.findViewById(R.id.button_comment_write).performClick();
        Host.waitFor(() -> sheet.getState() == BottomSheetBehavior.STATE_EXPANDED);
        ((TextView) activity.findViewById(R.id.edit_text)).setText(text);
        activity.findViewById(R.id.button_comment_write).performClick();
        Host.waitFor(() -> sheet.getState() == BottomSheetBehavior.STATE_COLLAPSED);
    }

    private void waitForSnackbar(int text) throws Exception {
        waitForSnackbar(activity.getString(text));
    }

    private void waitForSnackbar(final String text) throws Exception {
        Host.waitFor(() -> text.equals(Host.snackbar(activity.getWindow().getDecorView())));
    }

    /** Long-presses the row and picks the item from the action mode it starts. */
    private void act(int position, int menuItem) throws Exception {
        list.getLayoutManager().findViewByPosition(position).performLongClick();
        // actionMode is private in CommentActivity, so the test reads it by reflection to reach
        // the menu that the long press created.
        Field field = CommentActivity.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        ((ActionMode) field.get(activity)).getMenu().performIdentifierAction(menuItem, 0);
    }

    @Test
    public void listsTheArticlesCommentsNewestFirstAndLoadsTheNextPageAtTheEnd() throws Exception {
        assertEquals("Comment number 55", item(0).text);
        // Scrolling to the last row of the first page loads the next one: 55 minus 50 leaves 5
        // more, so positions 50 to 54 hold comments 5 down to 1.
        list.scrollToPosition(49);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 55);
        assertEquals("Comment number 5", item(50).text);
        assertEquals("Comment number 1", item(54).text);
        assertEquals(DetailActivity.class.getName(), NavUtils.getParentActivityName(activity));
    }

    @Test
    public void postsACommentOfTenCharactersOrMoreAndRefusesAShorterOne() throws Exception {
        // A blank text shows no snackbar at all, while "short one" (9 characters) is refused with
        // comment_error and the list stays at 50.
        write("   ");
        assertNull(Host.snackbar(activity.getWindow().getDecorView()));
        write("short one");
        waitForSnackbar(R.string.comment_error);
        assertEquals(50, list.getAdapter().getItemCount());

        // Trimmed, this text is 23 characters long; both the list and the stored comment keep its
        // leading and trailing spaces unchanged.
        write("  A comment worth posting  ");
        waitForSnackbar(R.string.comment_success);
        assertEquals("  A comment worth posting  ", item(0).text);
        assertEquals(51, list.getAdapter().getItemCount());
        // page(ARTICLE, 0, 1) reads the newest stored comment, whose "pn", "c" and "ci" fields the
        // assertions pair with the pseudonym, the text and the row's commentId.
        JSONObject kept = backend.page(ARTICLE, 0, 1).getJSONArray("comments").getJSONObject(0);
        assertEquals("Tester", kept.getString("pn"));
        assertEquals("  A comment worth posting  ", kept.getString("c"));
        assertEquals(kept.getInt("ci"), item(0).commentId);
    }

    @Test
    public void aSelectedCommentIsFlaggedUpvotedAndCopiedAndARefusedActionShowsItsError() throws Exception {
        act(0, R.id.menu_flag);
        waitForSnackbar(R.string.comment_flag);
        act(1, R.id.menu_upvote);
        waitForSnackbar(R.string.comment_like);
        // Rows 0 and 1 hold comments 55 and 54, and the backend records the two actions against
        // those ids in call order.
        assertEquals("[flag:55, upvote:54]", backend.actions.toString());

        act(2, R.id.menu_copy);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Comment number 53", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // A fresh backend holds none of the 55 comments, so the flag on row 3 is refused, the
        // snackbar shows the "Bad Request" text and nothing is recorded.
        backend.stop();
        backend = Host.start();
        act(3, R.id.menu_flag);
        waitForSnackbar("Bad Request");
        assertTrue(backend.actions.isEmpty());
    }

    @Test
    public void aLongPressAfterTheListChangesSelectsOnlyARowThatIsLaidOut() throws Exception {
        act(2, R.id.menu_copy);
        backend.stop();
        backend = Host.start();
        CommentAdapter adapter = (CommentAdapter) list.getAdapter();
        // The items are swapped without the RecyclerView laying out again, so a long press on the
        // still-attached child does not select the single remaining item.
        adapter.replaceItems(Collections.singletonList(item(0)));
        adapter.notifyDataSetChanged();
        list.getChildAt(0).performLongClick();
        assertFalse(item(0).selected);

        // Idling the main looper lets the pending layout run; afterwards row 0 is laid out and its
        // long press selects the item.
        shadowOf(Looper.getMainLooper()).idle();
        list.getLayoutManager().findViewByPosition(0).performLongClick();
        assertTrue(item(0).selected);
    }
}
