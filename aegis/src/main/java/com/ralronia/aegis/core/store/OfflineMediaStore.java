package com.ralronia.aegis.core.store;

import android.content.Context;
import android.net.Uri;

import com.ralronia.aegis.core.download.CacheDirectories;

import java.io.File;

/**
 * The files of downloaded videos that live outside the downloads' cache: one folder per media id,
 * holding the copy of its manifest and its captions. The media itself (segments) is in the downloads'
 * cache, and media3's download index records the download.
 */
public final class OfflineMediaStore {

    private static OfflineMediaStore instance;

    private final File root;

    private OfflineMediaStore(Context context) {
        this.root = new File(CacheDirectories.getBaseDir(context), "offline");
    }

    public static synchronized OfflineMediaStore getInstance(Context context) {
        if (instance == null) {
            instance = new OfflineMediaStore(context.getApplicationContext());
        }
        return instance;
    }

    /** The folder of a media's files; the media id is encoded, so it is one folder under the store. */
    public File getMediaDir(String mediaId) {
        return new File(root, Uri.encode(mediaId));
    }

    /** Whether files of the media are on the device: its download has started. */
    public boolean hasMedia(String mediaId) {
        return getMediaDir(mediaId).isDirectory();
    }

    /** Deletes the media's folder with its files. */
    public void deleteMedia(String mediaId) {
        delete(getMediaDir(mediaId));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
