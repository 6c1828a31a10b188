package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// The user's own data: favourites, visits and a log of what the user did.
public class UserDatabase extends SQLiteOpenHelper {
    private static UserDatabase instance;
    private final Context context;

    private UserDatabase(Context context) {
        super(context, "user.db", null, 1);
        this.context = context;
    }

    public static synchronized SQLiteDatabase getDatabase(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new UserDatabase(app);
        }
        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE userAbstractTags (serverId TEXT PRIMARY KEY, deleted INTEGER)");
        db.execSQL("CREATE TABLE userAbstractVisits (serverId TEXT PRIMARY KEY)");
        db.execSQL("CREATE TABLE actionLog (action TEXT, data TEXT, subData TEXT, seconds INTEGER, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static void logAction(Context context, String action, String data) {
        logAction(context, action, data, null);
    }

    public static void logAction(Context context, String action, String data, String subData) {
        logTiming(context, action, data, subData, null);
    }

    // A row of the log; seconds is the time spent, for a timed action.
    public static void logTiming(Context context, String action, String data, String subData, Long seconds) {
        ContentValues row = new ContentValues();
        row.put("action", action);
        row.put("data", data);
        row.put("subData", subData);
        row.put("seconds", seconds);
        row.put("time", System.currentTimeMillis() / 1000);
        getDatabase(context).insert("actionLog", null, row);
    }
}
