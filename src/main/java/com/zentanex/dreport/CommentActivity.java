/*
 * Shows the comments for the URL given in the launching intent's "news_url" extra and lets the
 * user post, flag, upvote and copy them. FetchCommentsTask loads pages of 50 comments from a JSON
 * endpoint and PostCommentTask sends JSON bodies; both do network work in doInBackground and apply
 * results to commentAdapter, the progress bar and snackbars in onPostExecute. A bottom sheet holds
 * the edit text: the button expands it, and pressing it again while expanded collapses it and
 * posts the text. onSelected, the CommentAdapter.OnSelectListener callback, opens a contextual
 * action mode whose menu acts on the adapter's selected item.
 */
package com.zentanex.dreport;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.zentanex.dreport.util.VersionHelper;
import com.zentanex.dreport.model.CommentItems;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends AppCompatActivity implements CommentAdapter.OnSelectListener{

    private RecyclerView commentList;
    private ProgressBar progressBar;
    private BottomSheetBehavior bottomSheet;
    private AppCompatEditText commentEditText;
    private Button commentButton;
    private CommentAdapter commentAdapter;
    /**
     * Current contextual action mode; inActionMode is set true in onCreateActionMode and false in
     * onDestroyActionMode, so it tracks whether that mode is open.
     */
    private ActionMode actionMode;
    private boolean inActionMode;
    /**
     * Read from the intent extras in onCreate; encoded into each fetch query and sent as "url"
     * with new comments.
     */
    private String newsUrl;

    /**
     * Default shared preferences: "nm" selects night mode and "pseudoname" supplies the posting
     * name.
     */
    private SharedPreferences prefs;

    @Override
    public void onSelected(int position) {
        CommentItems.CommentItem item = ((CommentAdapter)commentList.getAdapter()).getItem(position);

        // With the mode open, tapping an item not marked selected finishes the mode, whose destroy
        // callback then clears the old selection; tapping the selected item keeps it open. With no
        // mode open, a new one is started.
        if (inActionMode) {
            if (item.selected) {
                return;
            }

            if (actionMode != null) {
                actionMode.finish();
            }

            return;
        }

        actionMode = startSupportActionMode(new ActionModeCallback());
    }

    /**
     * Loads one page of comments: the Integer argument is the page number, and the list result
     * reaches onCommentsLoaded on the UI thread.
     */
    private class FetchCommentsTask extends AsyncTask<Integer, Void, List<CommentItems.CommentItem>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        protected List<CommentItems.CommentItem> fetchComments(Integer... pages) {
            // Returned even when the request fails, so callers always get a list, possibly empty.
            final List<CommentItems.CommentItem> comments = new ArrayList<>();

            // pages[0] is the page number. Each request asks for 50 comments (c=50) for the encoded
            // news URL.
            int page = pages[0];
            InputStream is;
            StringBuilder sb = new StringBuilder();

            try {
                URL url = new URL("https://api.example/v2/commentpaginate?p=" + page + "&c=50&u=" +
                        URLEncoder.encode(newsUrl, "utf-8"));
                HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
                httpConnection.addRequestProperty("User-Agent", "com.zentanex.dreport:" + VersionHelper.getVersionCode(CommentActivity.this));
                is = new BufferedInputStream(httpConnection.getInputStream());
                BufferedReader br = new BufferedReader(new InputStreamReader(is));

                String line;
                // Lines are joined without separators; raw line breaks in JSON are only whitespace
                // between tokens, so parsing is unaffected.
                while ((line = br.readLine()) != null)
                    sb.append(line);

                is.close();

                // The response must be an object whose "comments" array holds one object per
                // comment, each turned into a CommentItem.
                JSONObject json = new JSONObject(sb.toString());

                JSONArray jsonArray = json.getJSONArray("comments");

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    CommentItems.CommentItem item = new CommentItems.CommentItem(jsonObject);
                    comments.add(item);
                }

            } catch (Exception e) {
                // Any failure, from the connection to a missing key, is logged and ends parsing;
                // comments added before it are still returned.
                Log.e( "DRUDGE", e.getMessage(), e );
            }
            return comments;
        }

        protected void onCommentsLoaded(List<CommentItems.CommentItem> comments) {
            if (comments.size() > 0) {

                // The first non-empty page replaces the list with a full refresh; later pages
                // append and notify only the new range, e.g. 50 shown plus 50 fetched gives
                // notifyItemRangeInserted(50, 50).
                if (commentAdapter.getItemCount() == 0) {
                    commentAdapter.replaceItems(comments);
                    commentAdapter.notifyDataSetChanged();
                } else {
                    int start = commentAdapter.getItemCount();

                    commentAdapter.appendItems(comments);
                    commentAdapter.notifyItemRangeInserted(start, comments.size());
                }

            }

            // Hidden on every result, including empty ones.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        protected List<CommentItems.CommentItem> doInBackground(Integer... params) {
            return fetchComments(params);
        }

        @Override
        protected void onPostExecute(List<CommentItems.CommentItem> result) {
            onCommentsLoaded(result);
        }
    }

    /**
     * Sends a JSON body by POST: params[0] is the body and params[1] the URL. The result, read by
     * handleResponse, is the server's JSON, a built failure object, or null.
     */
    private class PostCommentTask extends AsyncTask<String, Void, JSONObject> {


        protected JSONObject sendRequest(String... params) {

            // Read outside the try, so fewer than two arguments throws instead of producing a
            // failure object.
            String requestJson = params[0];
            String url = params[1];

            try {
                URL urlObj = new URL(url);
                HttpURLConnection httpConnection = (HttpURLConnection) urlObj.openConnection();
                httpConnection.addRequestProperty("User-Agent", "com.zentanex.dreport:" + VersionHelper.getVersionCode(CommentActivity.this));
                httpConnection.setRequestMethod("POST");
                httpConnection.setDoInput(true);
                httpConnection.setDoOutput(true);
                httpConnection.addRequestProperty("Content-type", "application/json; charset=utf-8");

                OutputStream os = httpConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(requestJson);
                // Closing the writer flushes the UTF-8 body before the response code is requested.
                writer.close();
                os.close();

                int responseCode = httpConnection.getResponseCode();

                // A 200 body is parsed as JSON; a 400 becomes {"success": false, "errDescription":
                // <HTTP reason phrase>}; any other code yields null, which handleResponse reports
                // with its default error text.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    StringBuilder sb = new StringBuilder();
                    InputStream is = new BufferedInputStream(httpConnection.getInputStream());
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    String line;
                    while ((line = br.readLine()) != null)
                        sb.append(line);
                    is.close();
                    return new JSONObject(sb.toString());
                } else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                    String errDescription = httpConnection.getResponseMessage();
                    JSONObject json = new JSONObject();
                    json.put("success", false);
                    json.put("errDescription", errDescription);
                    return json;

                }
                return null;
            } catch (Exception e) {
                // Errors become a failure object carrying the exception message; the inner catch
                // still returns that object, so this path never yields null.
                Log.w("DRUDGE", e);
                JSONObject json = new JSONObject();
                try {
                    json.put("success", false);
                    json.put("errDescription", e.getMessage());

                    return json;
                } catch (Exception e2) {
                    Log.w("DRUDGE", e2);
                    return json;
                }
            }

        }

        protected void handleResponse(JSONObject json) {
        Snackbar snackbar;


            // A result counts as failed when it is null, lacks "success" or has it false; its
            // "errDescription" replaces the default R.string.comment_error text when present.
            if (json == null ||
                    !json.has("success") || !json.optBoolean("success", false)) {
                String errDescription = getResources().getString(R.string.comment_error);

                if (json != null && json.has("errDescription"))
                    errDescription = json.optString("errDescription", errDescription);

                snackbar = Snackbar.make(commentButton, errDescription, Snackbar.LENGTH_SHORT);

            } else {
                // A successful reply without "action" defaults to "comment", which matches no
                // case, so the method returns without a snackbar; unknown actions do the same.
                String action = json.optString("action", "comment");

                switch (action) {
                    case "post":
                        snackbar = Snackbar.make(commentButton, R.string.comment_success, Snackbar.LENGTH_SHORT);
                        // A posted comment is built from the reply's "comment" object and inserted
                        // at the top; setting the peek height to 0 and scrolling to position 0
                        // bring it into view.
                        commentAdapter.insertItem(new CommentItems.CommentItem(json.optJSONObject("comment")), 0);
                        commentAdapter.notifyItemInserted(0);
                        bottomSheet.setPeekHeight(0);
                        commentList.scrollToPosition(0);
                        break;
                    case "flag":
                        snackbar = Snackbar.make(commentButton, R.string.comment_flag, Snackbar.LENGTH_SHORT);
                        break;
                    case "upvote":
                        snackbar = Snackbar.make(commentButton, R.string.comment_like, Snackbar.LENGTH_SHORT);
                        break;
                    default:
                        return;
                }
            }

            snackbar.show();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            return sendRequest(params);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            handleResponse(result);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The night-mode preference is applied before setContentView so the layout is inflated
        // with the chosen mode.
        boolean nm = prefs.getBoolean("nm", false);

        if (nm)
            getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        else
            getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        setContentView(R.layout.activity_comment);

        progressBar = (ProgressBar) findViewById(R.id.pBar);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        Bundle bundle = getIntent().getExtras();

        // The list, its adapter and loading are set up only when the extras carry "news_url";
        // otherwise commentAdapter and commentList stay null.
        if (bundle != null) {
            newsUrl = bundle.getString("news_url");

            if (newsUrl != null) {
                ArrayList<CommentItems.CommentItem> comments = new ArrayList<>();

                commentAdapter = new CommentAdapter(comments, this);

                commentList = (RecyclerView) findViewById(R.id.comment_recyclerview);

                LinearLayoutManager layoutManager = new LinearLayoutManager(this);

                commentList.addItemDecoration( new DividerItemDecoration( this, DividerItemDecoration.VERTICAL));
                commentList.setLayoutManager(layoutManager);

                // Each onLoadMore page number starts another FetchCommentsTask, whose result
                // appends to the adapter.
                commentList.addOnScrollListener(new EndlessScrollListener(layoutManager) {
                    @Override
                    public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {

                        new FetchCommentsTask().execute(page);

                    }
                });

                commentList.setAdapter(commentAdapter);

                // Page 0 is requested first; with an empty adapter its result replaces the list.
                new FetchCommentsTask().execute(0);
            }
        }

        commentEditText = (AppCompatEditText) findViewById(R.id.edit_text);
        commentButton = (Button) findViewById(R.id.button_comment_write);

        // Keep the parent from stealing touches while the edit text is being touched
        commentEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (v.getId()) {
                    case R.id.edit_text:
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        switch (event.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_UP:
                                // Interception is blocked again on every event and released once
                                // the finger lifts.
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                                break;
                        }
                }
                // Returning false leaves the edit text's own touch handling, such as cursor
                // placement, in place.
                return false;
            }
        });

        bottomSheet = BottomSheetBehavior.from((LinearLayout) findViewById(R.id.bottom_sheet));

        bottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {

                // Expanded: focus the edit text, show the keyboard and turn the button into a post
                // button in the accent color. Collapsed: hide the keyboard and restore the write
                // label and primary color. Dragging and settling states change nothing.
                switch (newState) {
                    case BottomSheetBehavior.STATE_EXPANDED:
                        commentEditText.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(
                                commentEditText, InputMethodManager.SHOW_FORCED);

                        commentButton.setText(R.string.comment_post);
                        commentButton.setBackgroundColor(ContextCompat.getColor(commentButton.getContext(), R.color.colorAccent));
                        break;
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        InputMethodManager ime = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                        ime.hideSoftInputFromWindow(
                                commentEditText.getWindowToken(), 0);

                        commentButton.setText(R.string.comment_write);
                        commentButton.setBackgroundColor(ContextCompat.getColor(commentButton.getContext(), R.color.colorPrimary));
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });

        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The same button opens the sheet and, once expanded, closes it and submits the
                // text.
                if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    commentEditText.clearFocus();
                    bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    String comment = commentEditText.getText().toString().trim();

                    // Trimmed length decides: 10 or more characters posts, 1 to 9 shows an
                    // accent-colored error, and blank input does nothing. "  short  " trims to 5
                    // and is rejected; the posted body carries the untrimmed text.
                    if (comment.length() >= 10) {
                        // Stays "{}" if building the object throws, and that is what gets posted.
                        String json = "{}";

                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("url", newsUrl);
                            // Uses the stored pseudoname, or "Anonymous" when none is set.
                            jsonObject.put("pn", prefs.getString("pseudoname", "Anonymous"));
                            jsonObject.put("comment", commentEditText.getText().toString());
                            json = jsonObject.toString();

                        } catch (JSONException jsonException) {
                            Log.w("DRUDGE", jsonException);
                        }

                        // handleResponse inserts the new comment only if the reply's "action" is
                        // "post".
                        new PostCommentTask().execute(json, "https://api.example/v2/comment");

                    } else if (comment.length() != 0) {
                        Snackbar snackbar = Snackbar
                                .make(commentButton, R.string.comment_error, Snackbar.LENGTH_SHORT);
                        View view = snackbar.getView();

                        view.setBackgroundColor(ContextCompat.getColor(CommentActivity.this, R.color.colorAccent));
                        snackbar.show();
                    }

                } else {
                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });

    }

    /**
     * Drives the contextual menu opened by onSelected; every action works on the adapter's
     * selected position.
     */
    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.comment_action, menu);
            inActionMode = true;

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            CommentItems.CommentItem selectedItem = commentAdapter.getItem(commentAdapter.getSelectedPosition());

            switch (item.getItemId()) {
                case R.id.menu_flag:
                    // The body is assembled by concatenation, so commentId goes in as a raw JSON
                    // value; the reply's "action" then picks the snackbar.
                    String json = "{\"action\":\"flag\", \"value\":null, \"cid\":" + selectedItem.commentId + " }";
                    new PostCommentTask().execute(json, "https://site.example/comment/action");
                    break;
                case R.id.menu_copy:
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText(null, selectedItem.text));
                    Snackbar.make(commentButton, R.string.comment_copy, Snackbar.LENGTH_SHORT).show();
                    break;
                case R.id.menu_upvote:
                    json = "{\"action\":\"upvote\", \"value\":null, \"cid\":" + selectedItem.commentId + " }";
                    new PostCommentTask().execute(json, "https://site.example/comment/action");
                    break;
                default:
                    break;
            }

            // Every click, known or not, ends the mode, which runs onDestroyActionMode.
            mode.finish();

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the flag, then unmarks the selected item and redraws its row only if it is
            // still marked selected.
            inActionMode = false;

            CommentItems.CommentItem commentItem = commentAdapter.getItem(commentAdapter.getSelectedPosition());

            if (commentItem.selected) {
                commentItem.selected = false;
                commentAdapter.notifyItemChanged(commentAdapter.getSelectedPosition());
            }
        }
    }

}
