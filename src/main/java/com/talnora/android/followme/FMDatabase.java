/*
 * Owns the on-device SQLite file of conference data, creating the tables on first open and running
 * read queries. Callers reach it through getDatabase, which keeps one helper per application
 * context. They read rows through QueryResults, which closes itself after the last row.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talnora.android.followme.DataClasses.QueryResults;

// The conference's data, as the server's sync leaves it.
public class FMDatabase extends SQLiteOpenHelper {
    private static FMDatabase instance;
    private final Context context;

    private FMDatabase(Context context) {
        super(context, "followme.db", null, 1);
        this.context = context;
    }

    // One instance for the application.
    public static synchronized FMDatabase getDatabase(Context context) {
        // Keys the instance on the application context so a passed activity is not held; a
        // different application context replaces the instance.
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new FMDatabase(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // embargoDate holds seconds, since readers multiply it by 1000, and readers test
        // isEmbargoed against 1.
        db.execSQL("CREATE TABLE abstracts (serverId TEXT PRIMARY KEY, name TEXT, alpha TEXT, sortText TEXT, type TEXT, category TEXT, subCategory TEXT, keywords TEXT, authors TEXT, body TEXT, embargoType TEXT, embargoDate INTEGER, isEmbargoed INTEGER)");
        db.execSQL("CREATE TABLE speakers (serverId TEXT PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE TABLE abstractAuthors (abstractId TEXT, speakerId TEXT)");
        db.execSQL("CREATE TABLE features (name TEXT PRIMARY KEY, enabled INTEGER, locked INTEGER)");
        db.execSQL("CREATE TABLE themeVariables (name TEXT PRIMARY KEY, value TEXT)");
        db.execSQL("CREATE TABLE localizations (name TEXT, context TEXT, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public QueryResults rawQuery(String sql, String[] args) {
        // Each call opens a cursor that the caller must either read to the end or close.
        return new QueryResults(getReadableDatabase().rawQuery(sql, args));
    }

    public boolean queryHasResults(String sql, String[] args) {
        // Only the row count is used, and the cursor is closed even if getCount throws.
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        try {
            return c.getCount() > 0;
        } finally {
            c.close();
        }
    }

    public static boolean queryHasResults(Context context, String sql, String[] args) {
        return getDatabase(context).queryHasResults(sql, args);
    }
}
