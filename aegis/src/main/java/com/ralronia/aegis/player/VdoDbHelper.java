/*
 * Opens the SQLite file named by DATABASE_NAME at DATABASE_VERSION and, when the database is first
 * created, builds both contract tables from the VdoDbContract name constants. SQLiteOpenHelper
 * calls onCreate only when the database has no tables yet. It calls onUpgrade only when the stored
 * version is lower than DATABASE_VERSION.
 */
package com.ralronia.aegis.player;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralronia.aegis.player.VdoDbContract.OfflineDownloadsEntry;
import com.ralronia.aegis.player.VdoDbContract.OfflineQueueEntry;

public final class VdoDbHelper extends SQLiteOpenHelper {
    public VdoDbHelper(Context context) {
        // DATABASE_NAME and DATABASE_VERSION are static, so they can be passed to super before the
        // instance exists.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Durations, flags, statuses and counts are declared INTEGER, while ids, paths, text and
        // string-encoded arrays are TEXT. SQLite treats these declared types as affinities, not
        // strict checks.
        String createTableOfflineVdosSql = "CREATE TABLE " + OfflineDownloadsEntry.TABLE_NAME + " ("
                + OfflineDownloadsEntry._ID + " INTEGER PRIMARY KEY,"
                + OfflineDownloadsEntry.COLUMN_NAME_MEDIA_ID + " TEXT,"
                + OfflineDownloadsEntry.COLUMN_NAME_FILE_PATH + " TEXT,"
                + OfflineDownloadsEntry.COLUMN_NAME_TITLE + " TEXT,"
                + OfflineDownloadsEntry.COLUMN_NAME_DESCRIPTION + " TEXT,"
                + OfflineDownloadsEntry.COLUMN_NAME_DURATION + " INTEGER,"
                + OfflineDownloadsEntry.COLUMN_NAME_CANCELLED + " INTEGER,"
                + OfflineDownloadsEntry.COLUMN_NAME_DOWNLOAD_STATUS + " INTEGER,"
                + OfflineDownloadsEntry.COLUMN_NAME_STATUS + " INTEGER,"
                + OfflineDownloadsEntry.COLUMN_NAME_ERROR + " TEXT,"
                + OfflineDownloadsEntry.COLUMN_NAME_MOBILE_RESO + " INTEGER,"
                + OfflineDownloadsEntry.COLUMN_NAME_KEY_ID + " TEXT,"
                + OfflineDownloadsEntry.COLUMN_NAME_EXTRAS + " TEXT,"
                + OfflineDownloadsEntry.COLUMN_NAME_FRAGMENT_COUNT + " INTEGER,"
                + OfflineDownloadsEntry.COLUMN_NAME_FRAGMENTS_DOWNLOADED + " INTEGER,"
                + OfflineDownloadsEntry.COLUMN_NAME_FRAGMENT_TIMES + " TEXT,"
                + OfflineDownloadsEntry.COLUMN_NAME_FRAGMENT_LENGTHS + " TEXT )";
        // SQLiteOpenHelper runs onCreate inside a transaction, so if the second CREATE fails, the
        // first table is rolled back too.
        db.execSQL(createTableOfflineVdosSql);

        String createTableVdoQueueSql = "CREATE TABLE " + OfflineQueueEntry.TABLE_NAME + " ("
                + OfflineQueueEntry._ID + " INTEGER PRIMARY KEY,"
                + OfflineQueueEntry.COLUMN_NAME_MEDIA_ID + " TEXT,"
                + OfflineQueueEntry.COLUMN_NAME_CANCELLED + " INTEGER,"
                + OfflineQueueEntry.COLUMN_NAME_DL_SPEC + " TEXT,"
                + OfflineQueueEntry.COLUMN_NAME_EXTRAS + " TEXT )";
        db.execSQL(createTableVdoQueueSql);
    }

    /**
     * Nothing happens here, so raising DATABASE_VERSION would keep the old tables unchanged. Any
     * column added to the contract would then be missing on databases created at an earlier
     * version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * SQLiteOpenHelper stores this number in the database and compares it on every open to decide
     * whether to call onCreate or onUpgrade.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "vdo_offline.db";
}
