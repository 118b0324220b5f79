/*
 * Stores favourite articles, each a title and a unique url, in a local SQLite table, and offers
 * listing, deletion by id and insertion with a toast that reports the result. SQLiteOpenHelper
 * creates the table on first open, and drops and recreates it when the version passed to the
 * constructor changes.
 */
package com.zentanex.dreport;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

final class FavouritesDbHelper extends SQLiteOpenHelper {
    private final Context context;

    FavouritesDbHelper(Context context) {
        super(context, "zentanex", null, 1);
        this.context = context;
    }


    Cursor getAllFavourites() {
        SQLiteDatabase database = this.getReadableDatabase();
        // The caller owns the returned cursor and must close it.
        return database.rawQuery("SELECT * FROM favourites", null);

    }

    void deleteFavourite(int id) {
        SQLiteDatabase database = this.getWritableDatabase();
        database.delete("favourites", "_id=?", new String[]{String.valueOf(id)});
        database.close();
    }

    void addFavourite(String title, String url) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues content = new ContentValues();
        content.put("title", title);
        content.put("url", url);

        // insert returns -1 on failure, and that includes the unique url constraint rejecting a
        // repeat, hence the Already added message.
        long status = db.insert("favourites", null, content);
        if (status != -1) {
            Toast.makeText(context, "Added to Favourites \uD83D\uDDA4", Toast.LENGTH_SHORT).show();

        } else {
            Toast.makeText(context, "Already added", Toast.LENGTH_SHORT).show();
        }
        db.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String createTable = "CREATE TABLE favourites(_id INTEGER  PRIMARY KEY AUTOINCREMENT," +
                "title TEXT ,url TEXT not null unique)";
        db.execSQL(createTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change discards every stored favourite.
        db.execSQL("DROP TABLE IF EXISTS favourites");
        onCreate(db);
    }
}
