/*
 * Lists saved articles from DatabaseHandler.findAll in a SimpleCursorAdapter that shows the
 * "title" column. A tap reads url and title from the row's cursor position and opens
 * DetailActivity. A long press deletes that row by id and swaps in a fresh cursor. The adapter
 * holds the current cursor until onDestroy hands it null.
 */
package com.zentanex.dreport;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

public class FavouritesActivity extends AppCompatActivity {
    private DatabaseHandler databaseHandler;
    private SimpleCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NightMode.apply(this);

        setContentView(R.layout.activity_favourites);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        databaseHandler = new DatabaseHandler(this);
        // The final flag 0 registers no content observer, so the list changes only when a new
        // cursor is swapped in.
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, databaseHandler.findAll(),
                new String[]{"title"}, new int[]{android.R.id.text1}, 0);

        ListView listView = (ListView) findViewById(R.id.favourites);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = adapter.getCursor();
                // List positions match cursor rows one for one, so position 1 reads the second row
                // returned by findAll.
                cursor.moveToPosition(position);
                Intent intent = new Intent(FavouritesActivity.this, DetailActivity.class);
                intent.putExtra("news_url", cursor.getString(cursor.getColumnIndexOrThrow("url")));
                intent.putExtra("news_title", cursor.getString(cursor.getColumnIndexOrThrow("title")));
                startActivity(intent);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The id is the row id that the adapter takes from the cursor's _id column,
                // narrowed to int for delete.
                databaseHandler.delete((int) id);
                // changeCursor closes the old cursor.
                adapter.changeCursor(databaseHandler.findAll());
                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Passing null closes the last cursor before the activity goes away.
        adapter.changeCursor(null);
        super.onDestroy();
    }
}
