package com.ralronia.aegis.core.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's one SQLite store.
 */
public final class DownloadStore extends SQLiteOpenHelper {

    private static final String DB_NAME = "vdo_store.db";
    private static final int DB_VERSION = 1;

    static final String TABLE_CRASH_LOGS = "crash_logs";
    static final String TABLE_USAGE = "api_usage";
    static final String TABLE_SESSIONS = "download_sessions";
    static final String TABLE_PRECACHED = "precached";

    private static volatile DownloadStore instance;

    private DownloadStore(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static DownloadStore getInstance(Context context) {
        if (instance == null) {
            synchronized (DownloadStore.class) {
                if (instance == null) {
                    instance = new DownloadStore(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_CRASH_LOGS + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " time INTEGER NOT NULL, trace TEXT NOT NULL, extra TEXT, handled INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE " + TABLE_USAGE + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " method TEXT NOT NULL, class TEXT NOT NULL, count INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE " + TABLE_SESSIONS + " (media_id TEXT PRIMARY KEY, session_id TEXT NOT NULL)");
        db.execSQL("CREATE TABLE " + TABLE_PRECACHED + " (media_id TEXT PRIMARY KEY, poster_url TEXT,"
                + " poster_path TEXT, meta_url TEXT, language_code TEXT, meta_data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Stores a crash for the crash-log sync.
     *
     * @param extra   more about the crash, or null
     * @param handled whether the SDK caught it; an uncaught exception is stored with false
     */
    public void insertCrashLog(Throwable throwable, String extra, boolean handled) {
        ContentValues values = new ContentValues();
        values.put("time", System.currentTimeMillis());
        values.put("trace", Log.getStackTraceString(throwable));
        values.put("extra", extra);
        values.put("handled", handled ? 1 : 0);
        getWritableDatabase().insert(TABLE_CRASH_LOGS, null, values);
    }

    /** The stored crash logs, oldest first, each with its id, time, trace, extra and handled. */
    public JSONArray getCrashLogs() throws JSONException {
        JSONArray logs = new JSONArray();
        try (Cursor c = getReadableDatabase().query(TABLE_CRASH_LOGS,
                new String[]{"id", "time", "trace", "extra", "handled"}, null, null, null, null, "id")) {
            while (c.moveToNext()) {
                logs.put(new JSONObject()
                        .put("id", c.getLong(0))
                        .put("time", c.getLong(1))
                        .put("trace", c.getString(2))
                        .put("extra", c.isNull(3) ? JSONObject.NULL : c.getString(3))
                        .put("handled", c.getInt(4) != 0));
            }
        }
        return logs;
    }

    /** Removes the crash logs up to and including {@code lastId}, once the server has them. */
    public void deleteCrashLogs(long lastId) {
        getWritableDatabase().delete(TABLE_CRASH_LOGS, "id <= ?", new String[]{String.valueOf(lastId)});
    }

    /** Adds {@code count} calls of an API method to the counts the usage sync uploads. */
    public void addUsage(String methodName, String className, int count) {
        ContentValues values = new ContentValues();
        values.put("method", methodName);
        values.put("class", className);
        values.put("count", count);
        getWritableDatabase().insertOrThrow(TABLE_USAGE, null, values);
    }

    /**
     * The stored counts summed per method and class, each with "method", "class", "count" and
     * "lastId", the highest row id it includes.
     */
    public JSONArray getUsage() throws JSONException {
        JSONArray usage = new JSONArray();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT method, class, SUM(count), MAX(id) FROM "
                + TABLE_USAGE + " GROUP BY method, class", null)) {
            while (c.moveToNext()) {
                usage.put(new JSONObject().put("method", c.getString(0)).put("class", c.getString(1))
                        .put("count", c.getInt(2)).put("lastId", c.getLong(3)));
            }
        }
        return usage;
    }

    /** Removes the counts up to and including row {@code lastId}, once the server has them. */
    public void deleteUsage(long lastId) {
        getWritableDatabase().delete(TABLE_USAGE, "id <= ?", new String[]{String.valueOf(lastId)});
    }

    /** Keeps the analytics session id of a download; false if the media already has one. */
    public boolean insertEntry(String mediaId, String sessionId) {
        ContentValues values = new ContentValues();
        values.put("media_id", mediaId);
        values.put("session_id", sessionId);
        return getWritableDatabase().insert(TABLE_SESSIONS, null, values) != -1;
    }

    /** The session id kept for a download, or null. */
    public String findSessionId(String mediaId) {
        try (Cursor c = getReadableDatabase().query(TABLE_SESSIONS, new String[]{"session_id"},
                "media_id = ?", new String[]{mediaId}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    public void removeEntry(String mediaId) {
        getWritableDatabase().delete(TABLE_SESSIONS, "media_id = ?", new String[]{mediaId});
    }

    /** Records a pre-cached video with its downloaded poster; a video already recorded is replaced. */
    public void insert(String mediaId, String posterUrl, String posterPath, String metaUrl,
                       String languageCode, String metaData) {
        ContentValues values = new ContentValues();
        values.put("media_id", mediaId);
        values.put("poster_url", posterUrl);
        values.put("poster_path", posterPath);
        values.put("meta_url", metaUrl);
        values.put("language_code", languageCode);
        values.put("meta_data", metaData);
        getWritableDatabase().insertWithOnConflict(TABLE_PRECACHED, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** How many pre-cached videos are recorded. */
    public long getCount() {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_PRECACHED);
    }

    /** Forgets every pre-cached video. */
    public void clear() {
        getWritableDatabase().delete(TABLE_PRECACHED, null, null);
    }

    public void clear(Context context) {
        clear();
    }
}
