package com.ralronia.aegis.core.utils;

import android.content.Context;
import android.net.Uri;

import com.ralronia.aegis.core.download.CacheDirectories;
import com.ralronia.aegis.core.meta.MetaParser;

/**
 * Finds the stream of a video that the device already holds, so that it is played (or cached
 * further) from there rather than from the URL the meta gives first.
 */
public final class OfflineUriResolver {

    private OfflineUriResolver() {
    }

    /**
     * The meta's media URL (see {@link MetaParser#getMediaUrl()}) when the media cache holds its
     * manifest, e.g. after the video was pre-cached; null when it holds nothing of it.
     *
     * @param mediaId the video the meta describes
     * @throws RuntimeException when the meta can't be read
     */
    public static Uri resolve(Context context, String mediaId, String meta) {
        String mediaUrl = new MetaParser(meta).getMediaUrl();
        if (mediaUrl == null || CacheDirectories.getSimpleCache(context).getCachedSpans(mediaUrl).isEmpty()) {
            return null;
        }
        return Uri.parse(mediaUrl);
    }
}
