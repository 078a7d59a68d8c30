package com.ralronia.aegis.core.datasource;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.cronet.CronetDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;

import com.ralronia.aegis.core.network.ManagedCookieJar;
import com.ralronia.aegis.core.network.ServerOverrideInterceptor;
import com.ralronia.aegis.core.utils.CookieUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;

import org.chromium.net.CronetEngine;

/**
 * A {@link DataSource} that switches between Cronet and OkHttp based on exception types.
 * Http(s) requests use Cronet when it is available and fall back to OkHttp when specific
 * protocol or network errors are detected. Other URIs are read with a {@link FileDataSource}.
 */
public class FallbackDataSource extends BaseDataSource {
    private final HttpDataSource okHttpSource;
    private HttpDataSource cronetSource;
    private final FileDataSource fileSource;
    private DataSource currentSource;
    private long bytesTransferred;
    private DataSpec dataSpec;
    private boolean opened;
    String uriScheme;

    /** One executor for the Cronet callbacks of every instance. */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static final class Factory implements DataSource.Factory {
        private final CronetEngine cronetEngine;
        private String userAgent;

        public Factory(CronetEngine cronetEngine) {
            this.cronetEngine = cronetEngine;
        }

        public Factory setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public FallbackDataSource build() {
            return new FallbackDataSource(userAgent, cronetEngine);
        }

        @Override
        public androidx.media3.datasource.DataSource createDataSource() {
            return build();
        }
    }

    /**
     * Creates a new FallbackDataSource with OkHttp and, if an engine is given, Cronet.
     *
     * @param userAgent The User-Agent string to be used for HTTP requests
     * @param cronetEngine The pre-built Cronet engine instance, may be {@code null}
     */
    public FallbackDataSource(String userAgent, CronetEngine cronetEngine) {
        // Passed to BaseDataSource as the network flag for transfer listeners.
        super(/* isNetwork= */ true);

        // The process-wide default handler is reused so OkHttp sees the same cookies as the rest
        // of the app, when it is a CookieManager.
        CookieManager cookieManager = CookieHandler.getDefault() instanceof CookieManager
                ? (CookieManager) CookieHandler.getDefault() : null;
        if (cookieManager == null) {
            // This fallback manager is not installed as the default, so only this instance's
            // OkHttp client uses it.
            cookieManager = createCookieManager();
        }

        // Create OkHttpClient with the provided cookie jar
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .cookieJar(new ManagedCookieJar(cookieManager))
                .addInterceptor(new ServerOverrideInterceptor())
                .retryOnConnectionFailure(true)
                .protocols(List.of(Protocol.HTTP_2, Protocol.HTTP_1_1))
                .build();


        try {
            if (cronetEngine == null) {
                this.cronetSource = null;
            } else {
                this.cronetSource = new CronetDataSource.Factory(cronetEngine, executor).createDataSource();
            }
        } catch (Throwable e) {
            // We need to catch Throwable here, not just Exception. If the Cronet native library
            // returns an error during instantiation, it is rethrown wrapped in an Error.
            // Without Cronet, only OkHttp is used.
            this.cronetSource = null;
        }

        this.okHttpSource = new OkHttpDataSource.Factory(okHttpClient)
                .setUserAgent(userAgent)
                .createDataSource();

        this.fileSource = new FileDataSource.Factory().createDataSource();
    }

    private CookieManager createCookieManager() {
        CookieManager cookieManager = new CookieManager();
        // Cookies are kept only when the setting server's host matches the cookie domain.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        return cookieManager;
    }

    /**
     * Builds the request for the bytes Cronet has not delivered yet. For example, position 1000
     * and length 5000 after 1200 bytes read gives position 2200 and length 3800.
     */
    private DataSpec getRemainingDataSpec() {
        // With nothing read yet the original request is reused unchanged, so a retry starts from
        // the beginning.
        if (dataSpec == null || bytesTransferred == 0) {
            return dataSpec;
        }

        if (dataSpec.isFlagSet(DataSpec.FLAG_ALLOW_GZIP)) {
            // A gzipped response can't be resumed from an offset.
            return null;
        }

        return dataSpec.subrange(bytesTransferred);
    }

    /**
     * Only one level of CronetDataSource.OpenException is unwrapped; deeper causes are not
     * inspected. Every listed type returns true, so the order of the checks does not matter.
     */
    private boolean shouldFallback(Exception e) {
        Throwable cause = e;
        if (cause instanceof CronetDataSource.OpenException) {
            cause = cause.getCause();
        }

        // Protocol errors
        if (cause instanceof ProtocolException) {
            return true;
        }

        // SSL handshake failures
        if (cause instanceof SSLHandshakeException) {
            return true;
        }

        // Check for specific Cronet-related issues
        if (cause != null && cause.getMessage() != null &&
                (cause.getMessage().contains("Cronet") || cause.getMessage().contains("cronet"))) {
            return true;
        }

        // Timeouts
        if (cause instanceof SocketTimeoutException) {
            return true;
        }

        // Connection-related exceptions
        if (cause instanceof ConnectException ||
                cause instanceof UnknownHostException) {
            return true;
        }

        return false;
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        // Returns an empty map rather than null before any open.
        return currentSource == null ? new HashMap<>() : currentSource.getResponseHeaders();
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uriScheme = dataSpec.uri.getScheme();
        // A null dataSpec turns off mid-read fallback; it is set again only when Cronet opens
        // successfully.
        this.dataSpec = null;
        bytesTransferred = 0;

        // Non-http(s) URIs are read as files
        if (!"http".equals(uriScheme) && !"https".equals(uriScheme)) {
            long sizeBytesFromFile = fileSource.open(dataSpec);
            currentSource = fileSource;
            return sizeBytesFromFile;
        }

        transferInitializing(dataSpec);
        // Try Cronet first by default
        if (cronetSource != null) {
            try {
                // Attach the cookies stored for this URL
                String cookieStr = CookieUtils.getCookies(dataSpec.uri.toString());
                if (!cookieStr.isEmpty()) {
                    cronetSource.setRequestProperty("cookie", cookieStr);
                } else {
                    // Request properties stay on the source, so a cookie from an earlier URL is
                    // cleared when this one has none.
                    cronetSource.clearRequestProperty("cookie");
                }
                long sizeBytesFromCronet = cronetSource.open(dataSpec);
                currentSource = cronetSource;
                this.dataSpec = dataSpec;
                opened = true;
                transferStarted(dataSpec);

                return sizeBytesFromCronet;
            } catch (Exception e) {
                // Errors that are not listed in shouldFallback propagate, and OkHttp is not tried.
                if (!shouldFallback(e)) {
                    throw e;
                }
                // Fall through to OkHttp if Cronet fails with fallbackable error, closing its request
                try {
                    cronetSource.close();
                } catch (Exception ignored) {
                }
            }
        }

        // Use OkHttp as fallback or if Cronet is not available
        long sizeBytesFromOkhttp = okHttpSource.open(dataSpec);
        currentSource = okHttpSource;
        opened = true;
        transferStarted(dataSpec);

        return sizeBytesFromOkhttp;
    }

    @Override
    public Uri getUri() {
        return currentSource == null ? null : currentSource.getUri();
    }

    @Override
    public void close() throws IOException {
        // State is reset before close so it is cleared even if close throws.
        dataSpec = null;
        bytesTransferred = 0;

        if (currentSource != null) {
            currentSource.close();
        }
        if (opened) {
            opened = false;
            transferEnded();
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // Only Cronet reads with a stored dataSpec are counted and can fall back; all other reads
        // pass straight through, network ones reported to the transfer listeners.
        if (currentSource != cronetSource || dataSpec == null) {
            int bytesRead = currentSource.read(buffer, offset, length);
            if (opened && bytesRead > 0) {
                bytesTransferred(bytesRead);
            }
            return bytesRead;
        }

        try {
            int bytesRead = currentSource.read(buffer, offset, length);
            // The end-of-input marker is -1 and must not be added to the byte count.
            if (bytesRead != C.RESULT_END_OF_INPUT) {
                bytesTransferred += bytesRead;
                bytesTransferred(bytesRead);
            }
            return bytesRead;
        } catch (IllegalStateException | IOException e) {
            // If Cronet fails while reading, fall back to OkHttp for the remaining data.
            if (dataSpec.length == C.LENGTH_UNSET || bytesTransferred < dataSpec.length) {
                // We have more data to read
                DataSpec remainingDataSpec = getRemainingDataSpec();
                if (remainingDataSpec != null) {
                    // Clean up Cronet
                    try {
                        cronetSource.close();
                    } catch (Exception ignored) {
                    }
                    // Start OkHttp from where Cronet failed
                    this.dataSpec = null;
                    // The length returned by open is discarded; reading continues directly into
                    // the caller's buffer.
                    okHttpSource.open(remainingDataSpec);
                    currentSource = okHttpSource;
                    return read(buffer, offset, length);
                }
            } else {
                // We've read all the data we need
                return C.RESULT_END_OF_INPUT;
            }
            // Reached when the request allowed gzip, because such a response cannot be resumed.
            throw e;
        }
    }
}
