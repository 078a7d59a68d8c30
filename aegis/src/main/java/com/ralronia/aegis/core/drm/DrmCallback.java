package com.ralronia.aegis.core.drm;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceUtil;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.StatsDataSource;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.drm.MediaDrmCallback;
import androidx.media3.exoplayer.drm.MediaDrmCallbackException;

import com.ralronia.aegis.core.attestation.KeyAttestation;
import com.ralronia.aegis.core.datasource.CronetHolder;
import com.ralronia.aegis.core.datasource.FallbackDataSource;
import com.ralronia.aegis.core.utils.CoreUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The licence and provisioning requests of playback. A licence request is posted to the licence
 * server with the headers DashPlayback builds, and with the certificate chain of a key attested
 * for the OTP when the meta enforces hardware attestation; a failed request is thrown as a
 * {@link MediaDrmCallbackException} whose cause is a {@link DrmCallbackError}, which playback maps
 * to its error codes (DashPlayback.toErrorPair).
 */
public final class DrmCallback implements MediaDrmCallback {

    private final String licenseUrl;
    private final Map<String, String> headers;
    private final DataSource.Factory dataSourceFactory;

    public DrmCallback(String licenseUrl, Map<String, String> headers, DataSource.Factory dataSourceFactory) {
        this.licenseUrl = licenseUrl;
        this.headers = headers;
        this.dataSourceFactory = dataSourceFactory;
    }

    /**
     * The DRM sessions of a media item: those of its DRM configuration, with the requests sent
     * through a DrmCallback over the SDK's data source; none for an item without DRM.
     */
    public static DrmSessionManager sessionManager(Context context, MediaItem mediaItem) {
        MediaItem.DrmConfiguration drm = mediaItem.localConfiguration == null ? null : mediaItem.localConfiguration.drmConfiguration;
        if (drm == null) return DrmSessionManager.DRM_UNSUPPORTED;
        DataSource.Factory dataSourceFactory = new FallbackDataSource.Factory(CronetHolder.getInstance(context).getEngine())
                .setUserAgent(CoreUtils.getUserAgent());
        DefaultDrmSessionManager manager = new DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(drm.scheme, FrameworkMediaDrm.DEFAULT_PROVIDER)
                .setMultiSession(drm.multiSession)
                .setPlayClearSamplesWithoutKeys(drm.playClearContentWithoutKey)
                .build(new DrmCallback(drm.licenseUri == null ? null : drm.licenseUri.toString(),
                        drm.licenseRequestHeaders, dataSourceFactory));
        // A key set id (an offline licence) is restored rather than requested.
        manager.setMode(DefaultDrmSessionManager.MODE_PLAYBACK, drm.getKeySetId());
        return manager;
    }

    /** Posts the device's provisioning request to the provisioning server the request names. */
    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws MediaDrmCallbackException {
        try {
            return new HttpMediaDrmCallback(licenseUrl, dataSourceFactory).executeProvisionRequest(uuid, request);
        } catch (MediaDrmCallbackException e) {
            throw new MediaDrmCallbackException(e.dataSpec, e.uriAfterRedirects, e.responseHeaders, e.bytesLoaded,
                    new DrmCallbackError(DrmErrorType.PROVISION, 0, null, responseCode(e.getCause()), e));
        }
    }

    /** Posts the key request to the licence server, or to the one the request names without it. */
    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws MediaDrmCallbackException {
        String url = licenseUrl == null || licenseUrl.isEmpty() ? request.getLicenseServerUrl() : licenseUrl;
        Map<String, String> requestHeaders = new HashMap<>(headers);
        requestHeaders.put("Content-Type", "application/octet-stream");
        DataSpec dataSpec = new DataSpec.Builder().setUri(Uri.parse(url)).setHttpMethod(DataSpec.HTTP_METHOD_POST)
                .setHttpBody(request.getData()).build();
        StatsDataSource dataSource = new StatsDataSource(dataSourceFactory.createDataSource());
        try {
            if ("true".equals(headers.get("enforceHardwareAttestation"))) {
                // the chain of a key attested with the OTP as its challenge
                requestHeaders.put("attestationChain", new KeyAttestation(headers.get("otp")).getCertificateChainJson());
            }
            dataSpec = dataSpec.withRequestHeaders(requestHeaders);
            dataSource.open(dataSpec);
            return DataSourceUtil.readToEnd(dataSource);
        } catch (Exception e) {
            throw new MediaDrmCallbackException(dataSpec, dataSource.getLastOpenedUri(), dataSource.getResponseHeaders(),
                    dataSource.getBytesRead(), new DrmCallbackError(DrmErrorType.KEY, 0, null, responseCode(e), e));
        } finally {
            DataSourceUtil.closeQuietly(dataSource);
        }
    }

    /** The HTTP status of a refused request, -1 for a request that got none. */
    private static int responseCode(Throwable e) {
        return e instanceof HttpDataSource.InvalidResponseCodeException
                ? ((HttpDataSource.InvalidResponseCodeException) e).responseCode : -1;
    }

    /** Which DRM request failed. */
    public enum DrmErrorType {
        /** The device provisioning request. */
        PROVISION,
        /** The licence (key) request. */
        KEY
    }

    /**
     * A failed provisioning or licence request. Its cause is the failure of the request; a
     * positive {@link #errorCode} with its {@link #errorMessage} is the code the licence server
     * answered with, and {@link #responseCode} its HTTP status (-1 when none came back).
     */
    public static final class DrmCallbackError extends Exception {

        public final DrmErrorType type;
        public final int errorCode;
        public final String errorMessage;
        public final int responseCode;

        public DrmCallbackError(DrmErrorType type, int errorCode, String errorMessage, int responseCode,
                                Throwable cause) {
            super(type + " request failed (" + responseCode + ")", cause);
            this.type = type;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.responseCode = responseCode;
        }
    }
}
