/*
 * Plays DASH media protected by Widevine through Media3, both streamed and downloaded.
 * prepareManifest parses the server metadata and fills the shared fields manifest, licenseUrl,
 * keySetId and downloadRequest. It then posts handler message 1 with a PlaybackError on failure,
 * or message 2 once player options are ready. buildMediaItem must run after that; it reads those
 * fields to assemble the URI, the DRM configuration and the subtitle tracks. toPlaybackError turns
 * player exceptions into numeric codes through toErrorPair, mapCryptoError, mapSourceError and
 * findCause, while stop clears the shared fields.
 */
package com.ralronia.aegis.core.drm;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.DeniedByServerException;
import android.media.MediaCodec;
import android.media.MediaCryptoException;
import android.media.MediaDrm;
import android.media.MediaDrmResetException;
import android.media.NotProvisionedException;
import android.media.ResourceBusyException;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.SurfaceView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.ParserException;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.KeysExpiredException;
import androidx.media3.exoplayer.drm.MediaDrmCallbackException;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;
import androidx.media3.exoplayer.offline.DownloadRequest;

import com.ralronia.aegis.core.download.CacheDirectories;
import com.ralronia.aegis.core.meta.ErrorMessages;
import com.ralronia.aegis.core.meta.MetaParser;
import com.ralronia.aegis.core.security.widevine.DrmLevel;
import com.ralronia.aegis.core.session.Session;
import com.ralronia.aegis.core.telemetry.NotificationHelper;
import com.ralronia.aegis.core.utils.CoreUtils;
import com.ralronia.aegis.core.utils.OfflineUriResolver;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.offline.DownloadStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DASH-specific implementation of the BasePlayback hooks; the base class drives when
 * prepareManifest, buildMediaItem, toPlaybackError and reportLicenseDuration are called.
 */
public final class DashPlayback extends BasePlayback {

    private static final String TAG = "VdoDash";

    /**
     * Shared by every instance and installed as the process-wide default only when no handler
     * exists yet; ACCEPT_ORIGINAL_SERVER keeps a cookie only when it comes from the host that set
     * it.
     */
    private static final CookieManager cookieManager;
    static {
        cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * For streamed media a manifest URL; for offline media with a stored license, a local file
     * path that buildMediaItem wraps with Uri.fromFile.
     */
    private String manifest;
    private String licenseUrl;
    /**
     * Stored offline license handle, Base64-decoded from metadata; it stays null when an offline
     * item uses an online license.
     */
    private byte[] keySetId;
    private DownloadRequest downloadRequest;

    public DashPlayback(
            Context context,
            Player player,
            SurfaceView surfaceView,
            Session session) {
        super(context, player, surfaceView, session);
    }

    /**
     * Adds nothing to the base reset, so the per-media fields below survive a reset and are
     * cleared only by stop.
     */
    @Override
    public void reset() {
        super.reset();
    }

    @Override
    public void stop() {
        super.stop();
        // Clearing these keeps a later prepareManifest from reusing the previous item's manifest,
        // license or download request.
        manifest = null;
        licenseUrl = null;
        keySetId = null;
        downloadRequest = null;
    }

    @Override
    public PlayerOption getPlayerOptions() {
        return playerOption;
    }

    @Override
    protected void prepareManifest(ManifestLoader.ManifestInfo info) {
        String licUrl;
        try {
            // parse metadata
            this.metaParser = new MetaParser(info.manifestData);
            loadMediaInfo(metaParser);
            // load subtitles
            try {
                subtitles.clear();
                if (info.options.usesServerMeta()) {
                    metaParser.loadCaptions(subtitles);
                }
            } catch (Exception e) {
                CoreUtils.logError(TAG, Log.getStackTraceString(e));
            }
            if (info.options.usesServerMeta()) {
                manifest = metaParser.getManifestUrl();
            }
            // parse dash info
            licUrl = metaParser.getLicenseUrl();
        } catch (Exception e) {
            CoreUtils.logError(TAG, Log.getStackTraceString(e));
            String message = ErrorMessages.getMessage(3100);
            PlaybackErrorInfo errorInfo =
                    new PlaybackErrorInfo(e.getClass().getSimpleName(), -1, null, e.getMessage());
            handler.obtainMessage(1, new PlaybackError(3100, message, errorInfo)).sendToTarget();
            return;
        }
        if (info.options.isOffline()) {
            try {
                this.mediaId = info.params.mediaId;
                // With an online license the URL is trimmed at "/wv" like the streamed case; with
                // a stored license it is kept whole and paired with keySetId.
                this.licenseUrl = info.options.usesOnlineLicense() ? stripWvSuffix(licUrl) : licUrl;
                // An online-license offline item gets an empty manifest; otherwise the path comes
                // from the "ext_manf" metadata entry, and a missing entry throws JSONException,
                // which ends in code 4101.
                manifest = info.options.usesOnlineLicense() ? "" : new JSONObject(info.metadata).getString("ext_manf");
                if (info.download != null) {
                    this.downloadRequest = info.download.request;
                }
                if (!info.options.usesOnlineLicense()) {
                    // Invalid Base64 throws IllegalArgumentException, which the catch below turns
                    // into code 4101 just like missing JSON keys.
                    this.keySetId = Base64.decode(new JSONObject(info.metadata).getString("ext_k"), Base64.DEFAULT);
                }
            } catch (JSONException | IllegalArgumentException | NullPointerException e) {
                CoreUtils.logError(TAG, Log.getStackTraceString(e));
                String message = ErrorMessages.getMessage(4101);
                PlaybackErrorInfo errorInfo =
                        new PlaybackErrorInfo(e.getClass().getSimpleName(), -1, null, e.getMessage());
                handler.obtainMessage(1, new PlaybackError(4101, message, errorInfo)).sendToTarget();
                return;
            }
        } else {
            // decode video info, prepare licence
            try {
                // Streamed media takes its id from the playbackInfo parameter rather than
                // info.params.mediaId, which only the offline branch uses.
                this.mediaId = CoreUtils.parseMediaId(info.params.playbackInfo);
                this.licenseUrl = stripWvSuffix(licUrl);
            } catch (JSONException | IllegalArgumentException | UnsupportedEncodingException e) {
                CoreUtils.logError(TAG, Log.getStackTraceString(e));
                String message = ErrorMessages.getMessage(4101);
                PlaybackErrorInfo errorInfo =
                        new PlaybackErrorInfo(e.getClass().getSimpleName(), -1, null, e.getMessage());
                handler.obtainMessage(1, new PlaybackError(4101, message, errorInfo)).sendToTarget();
                return;
            }
        }
        CoreUtils.logDebug(TAG, "[" + manifest + ", " + licenseUrl + "]");
        mediaInfo = new MediaInfo(info.options.isOffline() ? MediaInfo.TYPE_OFFLINE : MediaInfo.TYPE_ONLINE, mediaId, title, description, thumbnail);
        // Installed before playback starts so HTTP requests made through java.net share cookies
        // from here on.
        installCookieHandler();
        // parse player options
        try {
            String scrubbingPreviewUrl = "";
            if (info.download != null) {
                // Only downloaded items have a local scrubbing preview; everything else passes an
                // empty string.
                scrubbingPreviewUrl = DownloadStatus.getOfflineScrubbingPreviewUrl(info.download);
            }
            playerOption = metaParser.getPlayerOption(info.params.mediaId, info.params.configMap, scrubbingPreviewUrl);
        } catch (Exception e) {
            CoreUtils.logError(TAG, Log.getStackTraceString(e));
            // A parse failure falls back to default options rather than failing playback, so
            // message 2 is still sent.
            playerOption = new PlayerOption();
        }
        handler.obtainMessage(2).sendToTarget();
    }

    @Override
    protected MediaItem buildMediaItem(Handler handler, String userAgent,
                                       DrmLevel drmLevel) {
        Uri uri;
        if (info.options.isOffline()) {
            uri = Uri.fromFile(new File(manifest));
        } else {
            uri = Uri.parse(manifest);
        }
        MediaItem.DrmConfiguration drmConfiguration = buildDrmConfiguration(userAgent, drmLevel);
        MediaItem mediaItem;
        if (info.options.isOffline() && info.download != null) {
            // Starting from the download request keeps the request's own URI and settings; only
            // the media id and DRM configuration are replaced.
            MediaItem.Builder mediaItemBuilder = downloadRequest.toMediaItem().buildUpon();
            mediaItem = mediaItemBuilder
                    .setMediaId(info.params.mediaId)
                    .setDrmConfiguration(drmConfiguration)
                    .build();

            // Downloaded captions are added to whatever prepareManifest already loaded, and only
            // when the local file exists, so a deleted caption file is skipped silently.
            List<Pair<String, Caption>> offlineCaptionsList = CacheDirectories.getOfflineCaptions(downloadRequest);
            for (Pair<String, Caption> pair : offlineCaptionsList) {
                Caption c = pair.second;
                Caption offlineCaption = new Caption(pair.first, c.getLang(), c.getLabel(), c.isDefault(), c.getCaptionName());
                if (new File(pair.first).exists()) subtitles.add(offlineCaption);
            }
        } else {
            try {
                // A cached URI from the resolver wins; otherwise the metadata manifest URL is
                // used. Any exception here is ignored and leaves uri as set above.
                Uri fromCache = OfflineUriResolver.resolve(context, mediaId, info.manifestData);
                uri = (fromCache != null) ? fromCache : Uri.parse(metaParser.getManifestUrl());
            } catch (Exception ignored) {}
            MediaItem.Builder mediaItemBuilder = new MediaItem.Builder()
                    .setMediaId(info.options.getMediaItemId())
                    .setUri(uri)
                    .setMimeType(MimeTypes.APPLICATION_MPD)
                    .setDrmConfiguration(drmConfiguration);
            mediaItem = mediaItemBuilder.build();
        }
        // Without captions the item is returned without any subtitle configuration.
        if (subtitles.isEmpty()) {
            return mediaItem;
        }
        // Every caption is declared as WebVTT. One failing caption throws away the whole list, and
        // the item is returned without subtitles.
        try {
            List<MediaItem.SubtitleConfiguration> subtitleConfigurationList = new ArrayList<>();
            for (Caption subtitle : subtitles) {
                Uri subtitleUri = Uri.parse(subtitle.getUrl());
                MediaItem.SubtitleConfiguration subtitleConfiguration = new MediaItem.SubtitleConfiguration.Builder(subtitleUri)
                        .setMimeType(MimeTypes.TEXT_VTT)
                        .setLanguage(subtitle.getLang())
                        .setLabel(subtitle.getLabel())
                        .build();
                subtitleConfigurationList.add(subtitleConfiguration);
            }
            mediaItem = mediaItem.buildUpon().setSubtitleConfigurations(subtitleConfigurationList).build();
        } catch (Exception e) {
            CoreUtils.logError(TAG, Log.getStackTraceString(e));
        }
        return mediaItem;
    }

    /**
     * Only an offline item with a stored license uses keySetId; streamed items and offline items
     * using an online license both request keys over the network.
     */
    private MediaItem.DrmConfiguration buildDrmConfiguration(String userAgent, DrmLevel drmLevel) {
        MediaItem.DrmConfiguration drmConfiguration;
        if (info.options.isOffline() && !info.options.usesOnlineLicense()) {
            drmConfiguration = buildOfflineDrmConfig(keySetId, licenseUrl, drmLevel);
        } else {
            drmConfiguration = buildOnlineDrmConfig(userAgent, licenseUrl, info, drmLevel);
        }
        return drmConfiguration;
    }

    /**
     * Builds a Widevine configuration whose request headers carry the playback parameters to the
     * license server. Null values are left out rather than sent as empty headers, while wrapped
     * and l3EnforcementValue are always present.
     */
    private MediaItem.DrmConfiguration buildOnlineDrmConfig(
            String userAgent, String licenseUrl, ManifestLoader.ManifestInfo info, DrmLevel drmLevel) {
        UUID drmScheme = C.WIDEVINE_UUID;
        String packageName = CoreUtils.getPackageName(context);
        String href = getSavedHref();
        // L3 is enforced when the device reports L3 or the manifest data requests it; for example
        // an L1 device with manifest data that enforces L3 still sends "true".
        boolean l3Enforcement = drmLevel == DrmLevel.L3 || (info.manifestData != null && CoreUtils.enforcesL3(info.manifestData));
        String licenseServers = null;
        try {
            // A failure reading the fallback servers is only logged, and the header is then
            // omitted.
            if (info != null) licenseServers = metaParser.getFallbackLicenseServers();
        } catch (Exception e) {
            CoreUtils.logError(TAG, Log.getStackTraceString(e));
        }
        Map<String, String> drmHeaders = new HashMap<>();
        if (packageName != null) drmHeaders.put("packageName", packageName);
        drmHeaders.put("wrapped", "wrapped");
        if (info.params.otp != null) drmHeaders.put("otp", info.params.otp);
        if (info.params.playbackInfo != null) drmHeaders.put("playbackInfo", info.params.playbackInfo);
        if (info.playerViewId != null) drmHeaders.put("playerViewId", info.playerViewId);
        if (info.params.mediaId != null) drmHeaders.put("videoId", info.params.mediaId);
        if (info.params.languageCode != null) drmHeaders.put("languageCode", info.params.languageCode);
        drmHeaders.put("l3EnforcementValue", l3Enforcement ? "true" : "false");
        if (info.integrityCloudId != null) drmHeaders.put("integrityCloudId", info.integrityCloudId);
        if (metaParser != null) drmHeaders.put("enforceHardwareAttestation", metaParser.enforcesHardwareAttestation() ? "true" : "false");
        if (href != null) drmHeaders.put("href", href);
        if (userAgent != null) drmHeaders.put("userAgent", userAgent);
        if (licenseServers != null) drmHeaders.put("fallbackLicenseServerArray", licenseServers);

        return new MediaItem.DrmConfiguration.Builder(drmScheme)
                .setLicenseUri(licenseUrl)
                .setLicenseRequestHeaders(drmHeaders)
                .build();
    }

    /**
     * Returns the href stored in the app-private preferences file, or null when it was never
     * saved, which drops the href header.
     */
    private String getSavedHref() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("VdoZenPlayerSharedPreference", Context.MODE_PRIVATE);
        return sharedPreferences.getString("href", null);
    }

    /**
     * Differs from the online headers: it adds failOnKeyRequestWithExpiry and offlinePlayback and
     * fixes userAgent to TAG. It sends no href, integrityCloudId or fallback servers, and attaches
     * keySetId so stored keys are restored instead of requested.
     */
    private MediaItem.DrmConfiguration buildOfflineDrmConfig(
            byte[] keySetId, String licenseUrl, DrmLevel drmLevel) {
        UUID drmScheme = C.WIDEVINE_UUID;
        String packageName = CoreUtils.getPackageName(context);
        boolean l3Enforcement =
                drmLevel == DrmLevel.L3 ||
                        (info.manifestData != null && CoreUtils.enforcesL3(info.manifestData));
        Map<String, String> drmHeaders = new HashMap<>();
        if (packageName != null) drmHeaders.put("packageName", packageName);
        drmHeaders.put("failOnKeyRequestWithExpiry", "failOnKeyRequestWithExpiry");
        drmHeaders.put("wrapped", "wrapped");
        if (info.params.otp != null) drmHeaders.put("otp", info.params.otp);
        if (info.params.playbackInfo != null) drmHeaders.put("playbackInfo", info.params.playbackInfo);
        if (info.playerViewId != null) drmHeaders.put("playerViewId", info.playerViewId);
        if (info.params.mediaId != null) drmHeaders.put("videoId", info.params.mediaId);
        if (info.params.languageCode != null) drmHeaders.put("languageCode", info.params.languageCode);
        if (metaParser != null) drmHeaders.put("enforceHardwareAttestation", metaParser.enforcesHardwareAttestation() ? "true" : "false");
        drmHeaders.put("l3EnforcementValue", l3Enforcement ? "true" : "false");
        drmHeaders.put("userAgent", TAG);
        drmHeaders.put("offlinePlayback", "offlinePlayback");

        return new MediaItem.DrmConfiguration.Builder(drmScheme)
                .setLicenseUri(licenseUrl)
                .setLicenseRequestHeaders(drmHeaders)
                .setKeySetId(keySetId)
                .build();
    }

    // pass metaInfo to player
    private void loadMediaInfo(MetaParser metaParser) {
        this.title = metaParser.getTitle();
        this.description = metaParser.getDescription();
        this.thumbnail = metaParser.getThumbnail();
    }

    /**
     * Used only for offline source errors: 5161 when a FileNotFoundException appears anywhere in a
     * FileDataSourceException's cause chain, or when the placeholder source refuses to open; every
     * other source error gives 5160.
     */
    private int mapSourceError(Exception sourceException) {
        boolean fileSourceError = false;
        if (sourceException instanceof FileDataSource.FileDataSourceException) {
            Throwable cause = sourceException;
            // The walk starts at the exception itself and follows getCause until null, so it has
            // no depth limit, unlike findCause.
            while (cause != null) {
                if (cause instanceof FileNotFoundException) {
                    fileSourceError = true;
                    break;
                }
                cause = cause.getCause();
            }
        } else if ("PlaceholderDataSource cannot be opened".equals(sourceException.getMessage())) {
            fileSourceError = true;
        }
        return fileSourceError ? 5161 : 5160;
    }

    @Override
    protected void reportLicenseDuration() {
        long licenseDurationRemainingSec = -1L;
        long playbackDurationRemainingSec = -1;
        try {
            OfflineLicenseHelper offlineLicenseHelper = OfflineLicenseHelper.newWidevineInstance(
                    licenseUrl,
                    new DefaultHttpDataSource.Factory().setUserAgent(TAG),
                    new DrmSessionEventListener.EventDispatcher());
            try {
                Pair<Long, Long> pair = offlineLicenseHelper.getLicenseDurationRemainingSec(keySetId);
                licenseDurationRemainingSec = pair.first;
                playbackDurationRemainingSec = pair.second;
                CoreUtils.logDebug(TAG, "lic rem " + licenseDurationRemainingSec + ", playback " + playbackDurationRemainingSec);
            } finally {
                // Released in finally so the helper's DRM resources are freed even when the query
                // throws.
                offlineLicenseHelper.release();
            }
        } catch (Exception e) {
            CoreUtils.logError(TAG, Log.getStackTraceString(e));
        }
        try {
            LicenseStore.saveLicenseDuration(appContext, licenseDurationRemainingSec, playbackDurationRemainingSec);
        } catch (Exception e) {
            CoreUtils.logError(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * MediaCodec.CryptoException's platform codes map to 6190–6194. Any other value gives 6196.
     */
    private static int mapCryptoError(MediaCodec.CryptoException cryptoException) {
        switch (cryptoException.getErrorCode()) {
            case MediaCodec.CryptoException.ERROR_NO_KEY:
                return 6190;
            case MediaCodec.CryptoException.ERROR_KEY_EXPIRED:
                return 6191;
            case MediaCodec.CryptoException.ERROR_RESOURCE_BUSY:
                return 6192;
            case MediaCodec.CryptoException.ERROR_INSUFFICIENT_OUTPUT_PROTECTION:
                return 6193;
            case MediaCodec.CryptoException.ERROR_SESSION_NOT_OPENED:
                return 6194;
            default:
                return 6196;
        }
    }

    @Override
    protected PlaybackError toPlaybackError(PlaybackException e) {
        String exoExceptionType = "unexpected";
        int responseCode = -1;
        int errorCode = -1;
        String failingUrl = null;
        String stackTrace = null;
        String errorMessage = null;
        String headers = null;
        String body = null;
        Throwable reportedException = e;
        if (e instanceof ExoPlaybackException) {
            ExoPlaybackException exoPlaybackException = (ExoPlaybackException) e;
            int epType = exoPlaybackException.type;
            if (epType == ExoPlaybackException.TYPE_SOURCE) {
                exoExceptionType = "source";
            } else if (epType == ExoPlaybackException.TYPE_RENDERER) {
                exoExceptionType = "renderer";
            }
            Exception exoSourceOrRendererException = null;
            if (epType == ExoPlaybackException.TYPE_SOURCE) {
                exoSourceOrRendererException = exoPlaybackException.getSourceException();
                if (exoSourceOrRendererException instanceof DrmSession.DrmSessionException) {
                    Pair<Integer, String> pair = toErrorPair((DrmSession.DrmSessionException) exoSourceOrRendererException);
                    errorCode = pair.first;
                    errorMessage = pair.second;
                } else if (exoSourceOrRendererException instanceof HttpDataSource.HttpDataSourceException) {
                    try {
                        failingUrl = ((HttpDataSource.HttpDataSourceException) exoSourceOrRendererException).dataSpec.uri.toString();
                    } catch (NullPointerException ignored) {
                    }
                    boolean statusCodeException = exoSourceOrRendererException instanceof HttpDataSource.InvalidResponseCodeException;
                    if (statusCodeException) {
                        responseCode = ((HttpDataSource.InvalidResponseCodeException) exoSourceOrRendererException).responseCode;
                    }
                    // The manifest is detected by a substring: a URL containing "mpd" anywhere
                    // that returns 404 gives 5132, and 503 gives 5133. The same 503 on a segment
                    // URL gives 5113 and also keeps the response headers and body.
                    if (failingUrl != null && failingUrl.contains("mpd")) {
                        if (responseCode >= 400 && responseCode < 500) {
                            errorCode = 5132;
                        } else if (responseCode >= 500 && responseCode < 600) {
                            errorCode = 5133;
                        } else {
                            errorCode = 5130;
                        }
                    } else {
                        if (responseCode >= 400 && responseCode < 500) {
                            errorCode = 5112;
                        } else if (responseCode >= 500 && responseCode < 600) {
                            errorCode = 5113;
                        } else {
                            errorCode = 5114;
                        }
                        if (statusCodeException) {
                            HttpDataSource.InvalidResponseCodeException invalidResponseCodeException = (HttpDataSource.InvalidResponseCodeException) exoSourceOrRendererException;
                            headers = CoreUtils.getResponseHeaders(invalidResponseCodeException);
                            body = CoreUtils.getResponseBody(invalidResponseCodeException);
                        }
                    }
                } else if (exoSourceOrRendererException instanceof ParserException) {
                    errorCode = 6130;
                } else {
                    // Offline media gets the file-specific split from mapSourceError; streamed
                    // media always gets 5110.
                    if (info.options.isOffline()) errorCode = mapSourceError(exoSourceOrRendererException);
                    else errorCode = 5110;
                }
            } else if (epType == ExoPlaybackException.TYPE_RENDERER) {
                exoSourceOrRendererException = exoPlaybackException.getRendererException();
                if (exoSourceOrRendererException instanceof DrmSession.DrmSessionException) {
                    Pair<Integer, String> pair = toErrorPair((DrmSession.DrmSessionException) exoSourceOrRendererException);
                    errorCode = pair.first;
                    errorMessage = pair.second;
                } else if (exoSourceOrRendererException instanceof MediaCodec.CryptoException) {
                    errorCode = mapCryptoError((MediaCodec.CryptoException) exoSourceOrRendererException);
                    // Uses inherited retry fields: once more than 2000 no-key crypto errors are
                    // counted and retry is enabled, the count itself becomes the error code and
                    // the pending message is used. Both are reset so counting starts over.
                    if (errorCode == 6190
                            && cryptoErrorCount > 2000
                            && cryptoRetryEnabled) {
                        errorCode = cryptoErrorCount;
                        errorMessage = pendingErrorMessage;
                        cryptoErrorCount = 0;
                        pendingErrorMessage = "";
                    }
                } else if (exoSourceOrRendererException instanceof MediaCodecRenderer.DecoderInitializationException) {
                    errorCode = 6122;
                } else {
                    errorCode = 6120;
                }
            } else if (exoPlaybackException.errorCode == 1204) {
                exoSourceOrRendererException = exoPlaybackException.getUnexpectedException();
                errorCode = 1204;
            } else {
                exoSourceOrRendererException = exoPlaybackException.getUnexpectedException();
                if (isSubtitleError(exoSourceOrRendererException)) errorCode = 6121;
                else errorCode = 6101;
            }
            stackTrace = exoSourceOrRendererException != null ? Log.getStackTraceString(exoSourceOrRendererException) : null;
            reportedException = exoSourceOrRendererException;
        } else {
            // Outside ExoPlaybackException, findCause checks the exception and four nested causes
            // for each type. A DRM cause decides the code when present, otherwise an HTTP cause
            // gives 5114, and no match gives 6101.
            HttpDataSource.HttpDataSourceException networkException =
                    (HttpDataSource.HttpDataSourceException) findCause(e, HttpDataSource.HttpDataSourceException.class);
            DrmSession.DrmSessionException drmException =
                    (DrmSession.DrmSessionException) findCause(e, DrmSession.DrmSessionException.class);
            if (networkException != null) {
                if (networkException.dataSpec != null && networkException.dataSpec.uri != null) {
                    failingUrl = networkException.dataSpec.uri.toString();
                }
                if (networkException instanceof HttpDataSource.InvalidResponseCodeException) {
                    HttpDataSource.InvalidResponseCodeException invalidResponseCodeException = (HttpDataSource.InvalidResponseCodeException) networkException;
                    responseCode = invalidResponseCodeException.responseCode;
                    headers = CoreUtils.getResponseHeaders(invalidResponseCodeException);
                    body = CoreUtils.getResponseBody(invalidResponseCodeException);
                }
            }
            if (drmException != null) {
                Pair<Integer, String> pair = toErrorPair(drmException);
                errorCode = pair.first;
                errorMessage = pair.second;
            } else {
                errorCode = (networkException != null) ? 5114 : 6101;
            }
            stackTrace = Log.getStackTraceString(e);
        }
        PlaybackErrorInfo errorInfo = new PlaybackErrorInfo(exoExceptionType, responseCode, failingUrl, stackTrace, headers, body);
        CoreUtils.logError(TAG, "epError: " + errorInfo + "--" + Log.getStackTraceString(reportedException));
        // These two codes also clear the notification shown by NotificationHelper.
        if (errorCode == 2036 || errorCode == 2039) {
            NotificationHelper.getInstance(context).clear();
        }
        // Only toErrorPair and the crypto retry path supply their own message; every other code
        // gets its text from ErrorMessages.
        if (errorMessage == null) {
            errorMessage = ErrorMessages.getMessage(errorCode);
        }
        DrmCallback.DrmCallbackError callbackError =
                (DrmCallback.DrmCallbackError) findCause(e, DrmCallback.DrmCallbackError.class);
        // Retry is offered only for a provisioning callback failure whose cause chain has no HTTP
        // status error within findCause's depth. A provisioning failure caused by an HTTP 500
        // therefore does not retry, while one caused by a plain IOException does.
        boolean shouldRetry =
                callbackError != null
                        && callbackError.type == DrmCallback.DrmErrorType.PROVISION
                        && findCause(callbackError, HttpDataSource.InvalidResponseCodeException.class) == null;
        return new PlaybackError(errorCode, errorMessage, errorInfo, shouldRetry);
    }

    private static Pair<Integer, String> createErrorPair(int code) {
        return Pair.create(code, ErrorMessages.getMessage(code));
    }

    /**
     * Classifies a DRM session failure by its direct cause, unwrapping MediaDrmCallbackException
     * layers to reach the DrmCallbackError. The error's type (KEY or otherwise) selects between
     * parallel code sets; a missing or unknown cause gives 1250.
     */
    static Pair<Integer, String> toErrorPair(DrmSession.DrmSessionException e) {
        Throwable cause = e.getCause();
        if (cause == null) {
            return createErrorPair(1250);
        }
        if ((cause instanceof NotProvisionedException)) {
            return createErrorPair(1253);
        }
        if (cause instanceof ResourceBusyException) {
            return createErrorPair(6161);
        }
        if (cause instanceof MediaDrmCallbackException) {
            // The callback wrapper itself carries no detail, so classification continues with the
            // exception it wraps.
            cause = cause.getCause();
            if ((cause instanceof KeysExpiredException)) {
                return createErrorPair(6187);
            }
            if (cause instanceof DrmCallback.DrmCallbackError) {
                DrmCallback.DrmCallbackError drmCallbackError = (DrmCallback.DrmCallbackError) cause;
                boolean keyError = (drmCallbackError.type == DrmCallback.DrmErrorType.KEY);
                cause = cause.getCause();
                // Non-key failures can carry one more MediaDrmCallbackException layer, which is
                // skipped so the HTTP or IO cause beneath is examined.
                if (!keyError && (cause instanceof MediaDrmCallbackException)) {
                    cause = cause.getCause();
                }
                // Checked before the IOException test below because InvalidResponseCodeException
                // is itself an IOException. For example, a key request answered with 403 gives
                // 2005, and a non-key request answered with 503 gives 6179.
                if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                    int responseCode = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
                    if (responseCode >= 400 && responseCode < 500) {
                        if (keyError) {
                            return createErrorPair(2005);
                        } else {
                            return createErrorPair(6178);
                        }
                    } else if (responseCode >= 500 && responseCode < 600) {
                        if (keyError) {
                            return createErrorPair(5152);
                        } else {
                            return createErrorPair(6179);
                        }
                    } else {
                        if (keyError) {
                            return createErrorPair(5153);
                        } else {
                            return createErrorPair(6197);
                        }
                    }
                }

                // Also checked ahead of the generic IOException branch because
                // SSLHandshakeException extends IOException; a certificate cause gives 5154, any
                // other handshake failure 5156.
                if (cause instanceof SSLHandshakeException) {
                    if (cause.getCause() instanceof CertificateException) {
                        return createErrorPair(5154);
                    } else {
                        return createErrorPair(5156);
                    }
                }

                if (cause instanceof IOException) {
                    if (keyError) {
                        return createErrorPair(5151);
                    } else {
                        return createErrorPair(6198);
                    }
                }

                // A positive code set by the callback itself is passed through with its own
                // message, skipping ErrorMessages.
                if (drmCallbackError.errorCode > 0) {
                    return Pair.create(drmCallbackError.errorCode, drmCallbackError.errorMessage);
                }

                // Without an exception cause, the response code stored on the callback error
                // decides, using the same 4xx and 5xx split as above. Other values give 5150 for
                // key requests and 6177 otherwise.
                int responseCode = drmCallbackError.responseCode;
                if (responseCode >= 400 && responseCode < 500) {
                    if (keyError) {
                        return createErrorPair(2005);
                    } else {
                        return createErrorPair(6178);
                    }
                } else if (responseCode >= 500 && responseCode < 600) {
                    if (keyError) {
                        return createErrorPair(5152);
                    } else {
                        return createErrorPair(6179);
                    }
                } else {
                    if (keyError) {
                        return createErrorPair(5150);
                    } else {
                        return createErrorPair(6177);
                    }
                }
            }
            return createErrorPair(1250);
        }

        if (cause instanceof MediaCryptoException) {
            return createErrorPair(6163);
        }

        if (cause instanceof DeniedByServerException) {
            return createErrorPair(6164);
        }

        // Distinguished only by substrings of the platform message; a message matching none of
        // them, or a null message, gives 6156.
        if (cause instanceof MediaDrm.MediaDrmStateException) {
            String message = cause.getMessage();
            if (message != null && message.contains("Failed to get provision request")) {
                return createErrorPair(6176);
            }
            if (message != null && message.contains("Failed to handle provision response")) {
                return createErrorPair(6181);
            }
            if (message != null && message.contains("Failed to get key request")) {
                return createErrorPair(6166);
            }
            if (message != null && message.contains("Failed to handle key response")) {
                return createErrorPair(6172);
            }
            if (message != null && message.contains("Failed to restore keys")) {
                return createErrorPair(6186);
            }
            return createErrorPair(6156);
        }

        if (cause instanceof MediaDrmResetException) {
            return createErrorPair(6157);
        }

        if (cause instanceof IllegalStateException) {
            String message = cause.getMessage();
            // An unsupported scheme is reported as the generic 1250; any other illegal state gives
            // 6155.
            if (message != null && message.contains("Media does not support uuid")) {
                return createErrorPair(1250);
            }

            return createErrorPair(6155);
        }

        return createErrorPair(1250);
    }

    /**
     * Leaves any existing default handler in place, so a handler installed elsewhere in the
     * process takes precedence over the shared cookieManager.
     */
    private void installCookieHandler() {
        if (CookieHandler.getDefault() == null)
            CookieHandler.setDefault(cookieManager);
    }

    /**
     * Cuts at the first "/wv", so "a/b/wv/c" becomes "a/b" and a string without "/wv" comes back
     * unchanged. A null argument throws NullPointerException.
     */
    public static String stripWvSuffix(String licenseServer) {
        int endIndex = licenseServer.indexOf("/wv");
        if (endIndex < 0) return licenseServer;
        return licenseServer.substring(0, endIndex);
    }

    // walks at most five levels of the cause chain
    private Throwable findCause(Throwable throwable, Class type) {
        int maxPossibleNestedCauses = 5;
        Throwable cause = throwable;
        while (maxPossibleNestedCauses-- > 0 && cause != null) {
            if (type.isInstance(cause)) return (Throwable) type.cast(cause);
            cause = cause.getCause();
        }
        return null;
    }
}
