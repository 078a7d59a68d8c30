/*
 * Holds the table and column name strings for two SQLite tables, one for downloaded items and one
 * for queued items, so the schema-building SQL and any queries use the same spelling. Each nested
 * class gets _ID from BaseColumns, and VdoDbHelper makes _ID the integer primary key.
 */
package com.ralronia.aegis.player;

import android.provider.BaseColumns;

public final class VdoDbContract {

    /**
     * The private constructor keeps this constants-only class from being instantiated.
     */
    private VdoDbContract() {
    }

    /**
     * Renaming a string here changes the schema only for newly created databases, because
     * VdoDbHelper.onUpgrade leaves existing tables as they are.
     */
    public static abstract class OfflineDownloadsEntry implements BaseColumns {
        public static final String TABLE_NAME = "offline_vdos";

        public static final String COLUMN_NAME_MEDIA_ID = "mediaId";

        public static final String COLUMN_NAME_FILE_PATH = "filePath";

        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_DESCRIPTION = "description";
        public static final String COLUMN_NAME_DURATION = "duration";

        public static final String COLUMN_NAME_CANCELLED = "cancelled";
        public static final String COLUMN_NAME_DOWNLOAD_STATUS = "downloadStatus";
        public static final String COLUMN_NAME_STATUS = "status";

        public static final String COLUMN_NAME_ERROR = "error";

        public static final String COLUMN_NAME_MOBILE_RESO = "mobileReso";

        public static final String COLUMN_NAME_KEY_ID = "keyId";

        public static final String COLUMN_NAME_EXTRAS = "extras";

        public static final String COLUMN_NAME_FRAGMENT_COUNT = "fragmentCount";
        public static final String COLUMN_NAME_FRAGMENTS_DOWNLOADED = "fragmentsDownloaded";

        /**
         * Both array columns are declared TEXT, so their values must be turned into strings before
         * they are stored.
         */
        public static final String COLUMN_NAME_FRAGMENT_TIMES = "timesArray";
        public static final String COLUMN_NAME_FRAGMENT_LENGTHS = "fragLenArray";
    }

    /**
     * Here mediaId, cancelled and extras use the same strings as the downloads table, but they are
     * columns of the separate vdo_queue table.
     */
    public static abstract class OfflineQueueEntry implements BaseColumns {
        public static final String TABLE_NAME = "vdo_queue";

        public static final String COLUMN_NAME_MEDIA_ID = "mediaId";
        public static final String COLUMN_NAME_CANCELLED = "cancelled";

        public static final String COLUMN_NAME_DL_SPEC = "dlspec";

        public static final String COLUMN_NAME_EXTRAS = "extras";
    }
}
