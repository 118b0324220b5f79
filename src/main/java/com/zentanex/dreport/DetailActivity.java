/*
 * Shows one article: onCreate reads the "news_url" and "news_title" extras, puts the title in the
 * toolbar and loads the URL in the web view. The options menu then either opens CommentActivity
 * for the same URL or stores the title and URL through DatabaseHandler.save. Both fields are set
 * once in onCreate and read later by the menu handler, so a menu action uses the article this
 * screen was started with.
 */
package com.zentanex.dreport;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebViewClient;

public class DetailActivity extends AppCompatActivity {
    private String newsUrl;
    private String newsTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // NightMode.apply must run before setContentView so that the inflated layout takes the
        // night setting.
        NightMode.apply(this);

        setContentView(R.layout.activity_detail);

        newsUrl = getIntent().getStringExtra("news_url");
        newsTitle = getIntent().getStringExtra("news_title");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(newsTitle);

        NestedScrollWebView webView = (NestedScrollWebView) findViewById(R.id.webview);
        // Links open inside the web view instead of the browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(newsUrl);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_comments:
                Intent commentIntent = new Intent(this, CommentActivity.class);
                commentIntent.putExtra("news_url", newsUrl);
                startActivity(commentIntent);
                return true;
            case R.id.menu_add_favourite:
                // No check for an earlier save happens here; whether a repeated title and URL adds
                // a second row is left to DatabaseHandler.save.
                new DatabaseHandler(this).save(newsTitle, newsUrl);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
