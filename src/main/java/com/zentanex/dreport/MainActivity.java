/*
 * Shows a news feed in five swipeable tabs that all share one adapter. It first restores the last
 * saved list from preferences, then fetches a fresh JSON feed in the background. onCreate reads
 * preferences for night mode, the starting column and the cached items, binds the in-app billing
 * service, and wires up the pager, tabs and preference listener. NewsFetchTask downloads the feed,
 * tries a second source if the first fails, and parses it through parseNews, which keeps read
 * flags from the adapter's current items. The static purchased flag controls whether the ads menu
 * item is shown, and onStop writes the adapter's items back to preferences as JSON.
 */
package com.zentanex.dreport;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zentanex.dreport.model.NewsItems;
import com.zentanex.dreport.util.VersionHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements NewsAdapter.ArticleOpenListener {
    private NewsAdapter newsAdapter = null;
    private CoordinatorLayout coordinatorLayout = null;
    private SharedPreferences prefs;
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
    private IInAppBillingService billingService;
    /**
     * Static, so every instance of the activity shares one value. onPurchased sets it and
     * onPrepareOptionsMenu reads it to decide whether the ads menu item is visible.
     */
    protected static boolean purchased = true;

    /**
     * Receives the billing binder after bindService in onCreate. On connect it asks for owned
     * in-app items with billing API version 3. A response code of 0 means the query succeeded.
     */
    private final ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
            try {
                // A null continuation token requests the first page of owned items.
                Bundle response = billingService.getPurchases(3, getPackageName(), "inapp", null);
                if (response.getInt("RESPONSE_CODE") == 0) {
                    ArrayList<String> owned  = response.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    // Only a list of exactly one owned item counts as purchased; an empty list or
                    // two or more items leave the flag untouched.
                    if (owned != null && owned.size() == 1) {
                        onPurchased();
                    }
                }
            } catch (RemoteException e) {
                android.util.Log.e("DRUDGE", "Billing", e);
            }
        }
    };

    /**
     * Expects a root object with an "R" array of rows, each row an array of item objects, plus a
     * required "H" string and an optional "A" string. For example, R = [[a, b], [c]] yields three
     * items with rows 0, 0, 1 and running indexes 0, 1, 2. A missing "R" or "H" throws
     * JSONException, which the fetch task catches.
     */
    private List<NewsItems.NewsItem> parseNews(String data) throws JSONException {
        final List<NewsItems.NewsItem> items = new ArrayList<>();
        final JSONObject rootNode = new JSONObject(data);

        final JSONArray lines = rootNode.getJSONArray("R");
        // URLs of items already read are collected before the adapter's list is replaced, so a
        // refreshed item with the same URL stays marked as read. Duplicate URLs collapse into one
        // key.
        final Map<String, Boolean> readItems = new HashMap<>();
        if (newsAdapter != null && newsAdapter.items != null && newsAdapter.items.size() > 0) {
            for (NewsItems.NewsItem item: newsAdapter.items) {
                if (item.isRead) {
                    readItems.put(item.url, true);
                }
            }
        }

        // These are static fields on NewsItems, so the values are visible app-wide rather than per
        // list.
        NewsItems.hopUrl = rootNode.getString("H");
        // When the feed has no "A" key, the previous ad unit is kept.
        NewsItems.adUnit = rootNode.has("A") ? rootNode.getString("A") : NewsItems.adUnit;

        // onStart compares this timestamp with the clock to trigger an hourly refresh.
        NewsItems.updated = new Date().getTime();
        // The index counts across all rows, while i only identifies the row an item came from.
        int index = 0;
        for (int i = 0; i < lines.length(); i++) {
            final JSONArray columns = lines.getJSONArray(i);
            for (int j = 0; j < columns.length(); j++) {
                final JSONObject itemObj = columns.getJSONObject(j);
                final NewsItems.NewsItem newNewsItem = new NewsItems.NewsItem(itemObj, i, index++);
                if (readItems.containsKey(newNewsItem.url))
                    newNewsItem.isRead = true;

                items.add(newNewsItem);
            }
        }
        return items;
    }

    /**
     * Checks Play services and billing support, then requests a buy intent for the ad-removal
     * product and launches it with request code 1001, which onActivityResult matches. Any
     * exception is caught and logged, including a call made before the billing connection has set
     * billingService.
     */
    private void startAdPurchase() {
        try {
            if (checkPlayServices()) {
                int response = billingService.isBillingSupported(3, getPackageName(), "inapp");
                if (response == 0) {
                    Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), "com.zentanex.drudgead", "inapp", null);
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    if (pendingIntent != null)
                        startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
                    else
                        android.util.Log.w("DRUDGE", "Failed payment transaction");
                }
            }
        } catch (Exception e) {
            android.util.Log.e("DRUDGE", "Billing", e);
        }
    }

    /**
     * When services are missing but the user can fix it, a resolution dialog with request code
     * 9000 is shown. Either way the method returns false, so no purchase is attempted on this
     * call.
     */
    private boolean checkPlayServices() {
        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode))
                apiAvailability.getErrorDialog(this, resultCode, 9000).show();

            return false;
        }
        return true;
    }

    /**
     * Reached from the billing connection and from a successful purchase result. It only sets the
     * flag; the menu changes the next time onPrepareOptionsMenu runs.
     */
    private void onPurchased() {
        android.util.Log.d("DRUDGE", "In App Purchase Indent");
        purchased = true;
    }

    @Override
    public void onArticleOpen(String title, String url) {
        Intent intent = new Intent(this, DetailActivity.class);
        // CLEAR_TOP with SINGLE_TOP makes an existing DetailActivity in the task receive the new
        // article instead of stacking another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("news_url", url);
        intent.putExtra("news_title", title);

        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1001 is the request code used in startAdPurchase; results from other requests are
        // ignored.
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                onPurchased();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the app-level preferences cannot be set up, the default shared preferences are used
        // so the rest of onCreate still has a prefs object.
        try {
            AppPrefs.init(getApplicationContext());
            this.prefs = AppPrefs.getPrefs();
        } catch (Exception ex) {
            this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        }

        // Night mode is applied before setContentView so the layout is inflated with the matching
        // theme.
        if (prefs.getBoolean("nm", false))
            getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        else
            getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        setContentView(R.layout.activity_main);

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package restricts the bind to the Play Store's billing service.
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // The "column" preference is stored as a string with default "4". Its value indexes both
        // Section.values() and the starting pager page, so it must lie in 0 to 4. A non-numeric
        // string throws NumberFormatException here.
        int section = Integer.parseInt(prefs.getString("column", "4"), 10);
        NewsItems.NewsItem.Section sect = NewsItems.NewsItem.Section.values()[section];

        // The JSON list written by onStop; any Gson failure falls back to an empty list instead of
        // crashing.
        String dataStr = prefs.getString("ddata", null);
        ArrayList<NewsItems.NewsItem> savedItems;
        if (dataStr != null) {
            try {
                Type listType = new TypeToken<List<NewsItems.NewsItem>>(){}.getType();
                savedItems = new Gson().fromJson(dataStr, listType);
            } catch (Exception ex) { savedItems = new ArrayList<>(); }
        }
        else
            savedItems = new ArrayList<>();

        // One adapter serves all five pages, and the page-change listener only switches its
        // section.
        newsAdapter = new NewsAdapter(prefs, this, savedItems, sect);
        pager.setAdapter(new NewsPagerAdapter(this));
        // position is the page offset from the centre: 0 is centred, -1 is one page left, 1 is one
        // page right. Pages further away are hidden.
        pager.setPageTransformer(true, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View view, float position) {
                int pageWidth = view.getWidth();
                int pageHeight = view.getHeight();

                if (position < -1) {
                    // This page is way off-screen to the left.
                    view.setAlpha(0);
                } else if (position <= 1) {
                    // Scale shrinks with distance but never below 0.9. For example, position 0.05
                    // gives 0.95, and position 0.5 gives max(0.9, 0.5) = 0.9.
                    float scaleFactor = Math.max(0.9f, 1 - Math.abs(position));
                    float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                    float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                    // The margins shift a shrunken page back toward the centre, so neighbouring
                    // pages close the gap left by scaling.
                    if (position < 0) {
                        view.setTranslationX(horzMargin - vertMargin / 2);
                    } else {
                        view.setTranslationX(-horzMargin + vertMargin / 2);
                    }

                    // Scale the page down (between 0.9 and 1)
                    view.setScaleX(scaleFactor);
                    view.setScaleY(scaleFactor);

                    // Fade the page relative to its size.
                    view.setAlpha(0.2f + (scaleFactor - 0.9f) / (1 - 0.9f) * 0.8f);
                } else {
                    view.setAlpha(0);
                }
            }
        });

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Maps page order 0 to 4 to TOP, LEFT, MIDDLE, RIGHT and ALL. Any other position
                // falls back to MIDDLE.
                NewsItems.NewsItem.Section section = NewsItems.NewsItem.Section.MIDDLE;
                if (position == 0)
                    section = NewsItems.NewsItem.Section.TOP;
                else if (position == 1)
                    section = NewsItems.NewsItem.Section.LEFT;
                else if (position == 2)
                    section = NewsItems.NewsItem.Section.MIDDLE;
                else if (position == 3)
                    section = NewsItems.NewsItem.Section.RIGHT;
                else if (position == 4)
                    section = NewsItems.NewsItem.Section.ALL;

                newsAdapter.setSection(section, true);
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(pager);

        // Only "nm" and "txtSize" redraw the list; every other key returns early. The listener is
        // kept in a field because SharedPreferences holds registered listeners weakly.
        prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (key.equals("nm")) {
                    if (prefs.getBoolean("nm", false))
                        getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    else
                        getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                }
                else if (!key.equals("txtSize"))
                    return;

                newsAdapter.notifyDataSetChanged();
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);

        // The adapter was built with the same section, so the list is correct even if no
        // page-change callback fires for this selection.
        pager.setCurrentItem(section);

        // Passing false means the fetch is not forced, so an empty result with existing items
        // shows no snackbar.
        if (newsAdapter.getItemCount() < 10 || this.prefs.getBoolean("update", true))
            new NewsFetchTask(this).execute(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (billingConnection != null) {
            // Pairs with the bindService call in onCreate.
            unbindService(billingConnection);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.rate:
                Intent rateAppIntent = new Intent(Intent.ACTION_VIEW);
                rateAppIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.zentanex.dreport"));
                startActivity(rateAppIntent);
                return true;
            case R.id.feedback:
                Intent feedbackIntent = new Intent(Intent.ACTION_SEND);
                feedbackIntent.setType("text/plain");
                final String[] to = {"apps@service.example"};
                feedbackIntent.putExtra(Intent.EXTRA_EMAIL, to);
                feedbackIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback - Drudge Report");
                startActivity(Intent.createChooser(feedbackIntent, "Send Email"));
                return true;
            case R.id.share_friends:
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Recommendation for Drudge Report App");
                shareIntent.putExtra(Intent.EXTRA_TEXT, String.format("Let me recommend you this App for Drudge Report: %s\n",
                        "https://goo.gl/yYKL9Z"));
                startActivity(Intent.createChooser(shareIntent, "Send App Recommendation"));
                return true;
            case R.id.breaking_news_app:
                Intent breakingNewsIntent = new Intent(Intent.ACTION_VIEW);
                breakingNewsIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.zentanex.newspush"));
                startActivity(breakingNewsIntent);
                return true;
            case R.id.liberty:
                Intent libertyIntent = new Intent(Intent.ACTION_VIEW);
                libertyIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.zentanex.liberty"));
                startActivity(libertyIntent);
                return true;
            case R.id.menu_settings:
                startActivity(new Intent(this, EditPreferences.class));
                return true;
            case R.id.menu_favourite:
                startActivity(new Intent(this, FavouritesActivity.class));
                return true;
            case R.id.menu_ads:
                startAdPurchase();
                return true;
            // Passing true marks the fetch as forced, so the user sees a snackbar even if the new
            // list is empty.
            case R.id._refresh:
                new NewsFetchTask(this).execute(true);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The ads item is shown only while purchased is false.
        menu.findItem(R.id.menu_ads).setVisible(!purchased);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();

        final Date now = new Date();
        // The feed is refreshed when the last parse was over an hour ago (3600 * 1000 ms) and
        // auto-update is on. For example, an update at 10:00 and a start at 11:01 trigger a fetch.
        // A value of 0 means nothing was parsed in this process yet, so onCreate's own check
        // decides instead.
        if (NewsItems.updated != 0 && NewsItems.updated + (3600 * 1000) < now.getTime() && this.prefs.getBoolean("update", true))
            new NewsFetchTask(this).execute(false);
    }

    @Override
    protected void onStop() {
        if (newsAdapter != null) {
            // Saves the current list, read flags included, so the next onCreate can show it before
            // any network call. apply() writes asynchronously.
            final String data = new Gson().toJson(newsAdapter.items);
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString("ddata", data);
            editor.apply();
        }
        super.onStop();
    }

    /**
     * Builds the five pages, each a RecyclerView bound to the shared newsAdapter. The shared view
     * pool lets row views be reused across pages.
     */
    private class NewsPagerAdapter extends PagerAdapter {
        private final Context context;
        private final RecyclerView.RecycledViewPool viewPool;

        private NewsPagerAdapter(Context context) {
            this.context = context;
            this.viewPool = new RecyclerView.RecycledViewPool();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object returned by instantiateItem is the page layout itself, which is why
            // isViewFromObject compares by identity.
            container.removeView((View)object);
        }

        @Override
        public int getCount() {
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return MainActivity.this.getResources().getString(R.string.menu_0);
                case 1:
                    return MainActivity.this.getResources().getString(R.string.menu_1);
                case 2:
                    return MainActivity.this.getResources().getString(R.string.menu_2);
                case 3:
                    return MainActivity.this.getResources().getString(R.string.menu_3);
                case 4:
                    return MainActivity.this.getResources().getString(R.string.menu_4);
            }
            // Positions outside 0 to 4 get an empty title.
            return "";
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            // The layout is inflated without attaching and then added explicitly, because
            // instantiateItem must return the page view it added.
            ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.recyclerview_content, collection, false);

            RecyclerView recyclerView = (RecyclerView) layout.findViewById(R.id.listview);
            RecyclerView.LayoutManager rLayoutManager = new LinearLayoutManager(MainActivity.this);

            recyclerView.setRecycledViewPool(this.viewPool);
            recyclerView.setLayoutManager(rLayoutManager);
            recyclerView.setAdapter(newsAdapter);

            collection.addView(layout);
            return layout;
        }
    }

    /**
     * Static with a weak reference, so a pending download does not keep a closed activity alive.
     * The Boolean parameter is the force-refresh flag.
     */
    private static class NewsFetchTask extends AsyncTask<Boolean, Void, List<NewsItems.NewsItem>> {
        private WeakReference<MainActivity> activityRef;
        /**
         * Written in the background step and read in showResult on the main thread.
         */
        private Boolean forceRefresh = false;

        NewsFetchTask(MainActivity context) {
            activityRef = new WeakReference<>(context);
        }

        /**
         * Returns null when the activity is gone. Lines are joined without separators, which keeps
         * JSON intact. Each request carries the app version code and the Firebase token as
         * headers.
         */
        private String downloadPage(String url) throws IOException {
            final MainActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) return null;

            final StringBuilder sb = new StringBuilder();
            final URL pageUrl = new URL(url);
            final HttpURLConnection urlConnection = (HttpURLConnection)pageUrl.openConnection();
            urlConnection.setConnectTimeout(5000);
            urlConnection.addRequestProperty("User-Agent", "com.zentanex.dreport:" + VersionHelper.getVersionCode(activity));
            urlConnection.addRequestProperty("X-Push", FirebaseInstanceId.getInstance().getToken());

            final InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            final BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            // Read in the data from HTTP response.
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            in.close();
            urlConnection.disconnect();
            return new String(sb);
        }

        private void showRefreshSnackbar(MainActivity activity) {
            final Snackbar snackbar = Snackbar.make(activity.coordinatorLayout, R.string.refresh_done,
                    Snackbar.LENGTH_SHORT);

            snackbar.setActionTextColor(Color.RED);
            snackbar.show();
        }

        /**
         * Tries the primary feed and falls back to the secondary one on any exception. After a
         * fallback success it posts the first error's message and returns the items whatever the
         * report's outcome. If both fail, it logs the error, shows a retry snackbar and returns an
         * empty list. It returns null only when the activity is already gone.
         */
        protected List<NewsItems.NewsItem> fetchNews(Boolean... refreshInputs) {
            final MainActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) return null;

            List<NewsItems.NewsItem> items = new ArrayList<>();
            // Only the first argument is read; every caller passes exactly one.
            forceRefresh = refreshInputs[0];
            try {
                items = activity.parseNews(downloadPage("https://feed.example/direct"));
            } catch (Exception e) {
                android.util.Log.e("DRUDGE", "Failed remote fetch", e);
                Exception secondaryError;
                try {
                    items = activity.parseNews(downloadPage("https://log.service.example/v2/dd"));
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL("https://log.service.example/error").openConnection();
                        connection.addRequestProperty("User-Agent", "com.zentanex.dreport:" + VersionHelper.getVersionCode(activity));
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setDoInput(true);

                        // Builds an "err=<message>" body encoded like a URL query.
                        String query = new Uri.Builder().appendQueryParameter("err", e.getMessage()).build().getEncodedQuery();

                        OutputStream os = connection.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                        writer.write(query);
                        writer.flush();
                        writer.close();
                        os.close();

                        // Opening the response stream completes the request; its content is
                        // ignored.
                        InputStream is = connection.getInputStream();
                        is.close();

                        connection.disconnect();
                        return items;
                    } catch (Exception ex3) {
                        android.util.Log.e("DRUDGE", "Failed error report", ex3);
                        return items;
                    }
                } catch (Exception ex2) {
                    // Kept so the log below records why the fallback failed.
                    secondaryError = ex2;
                }

                try {
                    android.util.Log.e("DRUDGE", "Failed secondary remote fetch", secondaryError);

                    final Snackbar snackbar = Snackbar.make(activity.coordinatorLayout, R.string.refresh_load_failure,
                            Snackbar.LENGTH_INDEFINITE).setAction(R.string.refresh_load_failure_question, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The retry starts a new forced task bound to the same
                                    // activity.
                                    new NewsFetchTask(activity).execute(true);
                                }
                            });

                    snackbar.setActionTextColor(Color.RED);
                    snackbar.show();
                } catch (Exception ex4) {
                    android.util.Log.e("DRUDGE", "Failed remote fetch", ex4);
                }
            }

            return items;
        }

        /**
         * A non-empty result replaces the adapter's items. The "refreshed" snackbar appears only
         * when items were already shown, so the first load is silent. An empty result changes
         * nothing but still confirms a forced refresh when items exist.
         */
        protected void showResult(List<NewsItems.NewsItem> result) {
            MainActivity activity = activityRef.get();
            if (activity == null) return;
            if (activity.isFinishing()) return;

            if (result.size() > 0) {
                if (activity.newsAdapter.getItemCount() > 0)
                    showRefreshSnackbar(activity);

                activity.newsAdapter.setItems(result);
                activity.newsAdapter.notifyDataSetChanged();
            }
            else if (activity.newsAdapter.getItemCount() > 0 && forceRefresh)
                showRefreshSnackbar(activity);
        }

        @Override
        protected List<NewsItems.NewsItem> doInBackground(Boolean... refreshInputs) {
            // Runs off the main thread; onPostExecute then hands the list to showResult on the
            // main thread.
            return this.fetchNews(refreshInputs);
        }

        @Override
        protected void onPostExecute(List<NewsItems.NewsItem> result) {
            this.showResult(result);
        }
    }
}
