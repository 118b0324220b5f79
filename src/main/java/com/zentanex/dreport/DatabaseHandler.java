/*
 * Stores favourites as title and URL rows in one SQLite table, which is created on first open and
 * dropped and rebuilt on a version upgrade. save inserts a row and shows a short toast saying
 * whether it was added or already present. delete removes a row by id, and findAll returns a
 * cursor over every row. save and delete close the database after use, but findAll leaves it open
 * for its cursor.
 */
package com.zentanex.dreport;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

class DatabaseHandler extends SQLiteOpenHelper{

    /**
     * Used only to show the toasts in save.
     */
    private final Context context;

    private static final String DATABASE_NAME = "zentanex";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_FAVOURITES = "favourites";

    private static final String ID = "_id";
    private static final String TITLE = "title";
    private static final String URL = "url";

    DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The unique constraint on url makes a second insert of the same URL fail, which save
        // relies on.
        String CREATE_FAVOURITES_TABLE = "CREATE TABLE " + TABLE_FAVOURITES +
                "(" + ID + " INTEGER  PRIMARY KEY AUTOINCREMENT," + TITLE + " TEXT ," +
                URL + " TEXT not null unique)";
        db.execSQL(CREATE_FAVOURITES_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older tables if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVOURITES);
        // Create tables again
        onCreate(db);
    }

    void save(String title, String url){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(TITLE, title);
        values.put(URL, url);
        // Inserting Row
        long rowInserted = db.insert(TABLE_FAVOURITES, null, values);
        // insert returns -1 on failure, including a url conflict, so that case reports "Already
        // added".
        if (rowInserted != -1) {
            Toast.makeText(context,"Added to Favourites \uD83D\uDDA4", Toast.LENGTH_SHORT).show();
        }else {
            Toast.makeText(context,"Already added", Toast.LENGTH_SHORT).show();
        }
        db.close(); // Closing database connection
    }

    void delete(int id){
        SQLiteDatabase db = this.getWritableDatabase();
        // The id is a bound argument; an id with no row deletes nothing.
        db.delete(TABLE_FAVOURITES, ID + "=?", new String[]{String.valueOf(id)});
        db.close();
    }

    Cursor findAll(){
        SQLiteDatabase db = this.getReadableDatabase();
        // The database stays open because the cursor reads from it, so the caller must close the
        // cursor.
        return db.rawQuery("SELECT * FROM "+ TABLE_FAVOURITES,null);
    }
}
