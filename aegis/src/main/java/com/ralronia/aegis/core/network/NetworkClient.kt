/*
 * Sends HTTP requests through OkHttp, either blocking with execute, which returns an HttpResponse,
 * or queued with sendAsync, which hands results to a NetworkCallback through CallbackAdapter.
 * Every request is shaped by buildRequest from the URL, headers, method and a body made from the
 * payload, and gets an Authorization header when authHeader is set. The call runs on the plain
 * client, or with sslPinning on the pinned client. The pinned client's socket factory and trust
 * manager are built once per process from the bundled certificate and shared by all instances
 * through the companion.
 */
package com.ralronia.aegis.core.network

import android.content.Context
import com.ralronia.aegis.R
import com.ralronia.aegis.core.headers.FallbackHostInterceptor
import com.ralronia.aegis.core.headers.HeaderInterceptor
import com.ralronia.aegis.core.http.HttpResponse
import java.net.URL
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Keeps a plain client and a lazily built client that trusts only the bundled certificate; both
 * share the same header and fallback interceptors.
 */
internal class NetworkClient(
    private val appContext: Context? = null,
    fallbackHostNames: List<String> = emptyList(),
    hostSelector: HostSelector? = null,
    private val authHeader: String? = null,
) {
    /**
     * Leaves authHeader null, so requests from such an instance carry no Authorization header.
     */
    constructor(
        context: Context,
        fallbackHostNames: List<String> = emptyList(),
        hostSelector: HostSelector? = null,
    ) : this(context, fallbackHostNames, hostSelector, null)

    /**
     * Context only, with no fallback hosts and no host selector.
     */
    constructor(context: Context) : this(context, emptyList())

    /**
     * Without a context, any request with sslPinning fails.
     */
    constructor() : this(null)

    /**
     * One interceptor instance is handed to both clients, so plain and pinned calls go through the
     * same object.
     */
    private val hostFallback = FallbackHostInterceptor(fallbackHostNames, hostSelector)
    /**
     * OkHttp runs application interceptors in the order they are added, so HeaderInterceptor sees
     * the request before the fallback and override interceptors.
     */
    private val client: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(30L, TimeUnit.SECONDS)
            .readTimeout(30L, TimeUnit.SECONDS)
            .writeTimeout(30L, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .protocols(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))
            .addInterceptor(HeaderInterceptor(null))
            .addInterceptor(hostFallback)
            .addInterceptor(ServerOverrideInterceptor())
            .build()

    /**
     * Volatile so that a client built on one thread is seen by others without taking a lock.
     */
    @Volatile
    private var sslClient: OkHttpClient? = null

    /**
     * Concurrent first calls may each build a client; the last assignment is kept. No timeouts are
     * set, so OkHttp defaults apply.
     */
    private fun getSslClient(): OkHttpClient {
        // Fast path: after the first successful build, the cached client is returned without
        // touching the certificate.
        return sslClient ?: run {
            // execute turns this into a code -1 response; from sendAsync it is thrown to the
            // caller.
            val context = appContext ?: throw IllegalArgumentException("Context can not be null with ssl pinning")
            // The socket factory and trust manager come from the companion cache, so instances
            // after the first reuse them.
            val (sslSocketFactory, trustManager) = getSslPair(context)
            OkHttpClient.Builder()
                .sslSocketFactory(sslSocketFactory, trustManager)
                .retryOnConnectionFailure(true)
                .protocols(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))
                .addInterceptor(HeaderInterceptor(null))
                .addInterceptor(hostFallback)
                .addInterceptor(ServerOverrideInterceptor())
                .build().also { sslClient = it }
        }
    }

    companion object {
        /**
         * Read once outside the lock and again inside it, so createSslPair runs at most once per
         * process; if it throws, the cache stays null and the next call tries again.
         */
        @Volatile
        private var cachedSslPair: Pair<SSLSocketFactory, X509TrustManager>? = null

        private fun getSslPair(context: Context): Pair<SSLSocketFactory, X509TrustManager> =
            cachedSslPair ?: synchronized(NetworkClient::class.java) {
                cachedSslPair ?: createSslPair(context).also { cachedSslPair = it }
            }

        private fun createSslPair(context: Context): Pair<SSLSocketFactory, X509TrustManager> {
            // The application context is used so that loading the resource holds no reference to
            // the caller's context.
            val appContext = context.applicationContext
            // use closes the resource stream after loading, even when load throws.
            appContext.resources.openRawResource(R.raw.vdo_certificate).use { certInputStream ->
                val keyStore =
                    KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                        // A resource in the wrong format or with a different password makes load
                        // throw, and the exception surfaces from getSslClient.
                        load(certInputStream, "KEYSTORE_PASSWORD".toCharArray())
                    }
                val trustFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
                        // Trust comes only from certificates in this keystore, not the system
                        // store.
                        init(keyStore)
                    }
                // The null key-manager argument means no client certificate is offered during the
                // handshake.
                val sslContext = SSLContext.getInstance("TLS")
                sslContext.init(null, trustFactory.trustManagers, SecureRandom())
                // Only the first trust manager is kept; the cast throws ClassCastException if it
                // is not an X509TrustManager.
                return Pair(
                    sslContext.socketFactory,
                    trustFactory.trustManagers[0] as X509TrustManager,
                )
            }
        }
    }

    /**
     * get and post never use pinning.
     */
    fun get(url: URL): HttpResponse = send(url)

    /**
     * Sends no extra headers and no pinning; the empty payload is ignored because the method is
     * GET.
     */
    fun getAsync(
        url: URL,
        vdoNetworkCallback: NetworkCallback,
    ) = sendAsync(url, httpMethod = HttpMethod.GET, headers = Headers.Builder().build(), vdoNetworkCallback = vdoNetworkCallback)

    fun post(
        url: URL,
        payload: String,
    ): HttpResponse {
        // POST with no extra headers, run through execute with pinning off.
        return send(url, httpMethod = HttpMethod.POST, payload = payload)
    }

    fun postAsync(
        url: URL,
        payload: String,
        vdoNetworkCallback: NetworkCallback,
    ) {
        sendAsync(
            url,
            httpMethod = HttpMethod.POST,
            headers = Headers.Builder().build(),
            payload = payload,
            vdoNetworkCallback = vdoNetworkCallback,
        )
    }

    fun send(
        url: URL,
        httpMethod: HttpMethod = HttpMethod.GET,
        headers: Headers = Headers.Builder().build(),
        payload: String? = null,
    ): HttpResponse {
        // Pinning is always off here; only execute and sendAsync can turn it on.
        return execute(url, httpMethod, headers, payload, false)
    }

    fun sendAsync(
        url: URL,
        httpMethod: HttpMethod = HttpMethod.GET,
        headers: Headers = Headers.Builder().build(),
        payload: String? = null,
        sslPinning: Boolean = false,
        vdoNetworkCallback: NetworkCallback,
    ) {
        // A null payload becomes an empty body; GET ignores it.
        val body = (payload ?: "").toRequestBody()

        // buildRequest returns a builder, so the request is only finished here.
        val request = buildRequest(url, headers, httpMethod, body).build()

        enqueue(request, vdoNetworkCallback, sslPinning)
    }

    private fun enqueue(
        request: Request,
        vdoNetworkCallback: NetworkCallback,
        sslPinning: Boolean,
    ) {
        val httpClient =
            if (sslPinning) {
                getSslClient()
            } else {
                client
            }

        // The call runs on OkHttp's dispatcher threads, and the adapter forwards the outcome to
        // the callback on those threads.
        httpClient.newCall(request).enqueue(CallbackAdapter(vdoNetworkCallback))
    }

    private fun buildRequest(
        url: URL,
        headers: Headers,
        httpMethod: HttpMethod,
        body: RequestBody,
    ): Request.Builder {
        val requestBuilder =
            Request.Builder()
                .url(url)
                .headers(headers)
        // header() replaces any Authorization value already present in the passed headers rather
        // than adding a second one.
        authHeader?.let { requestBuilder.header("Authorization", it) }

        when (httpMethod) {
            HttpMethod.GET -> requestBuilder.get()
            // With a null payload this sends a zero-length body, for example POST with
            // Content-Length 0.
            HttpMethod.POST -> requestBuilder.post(body)
            HttpMethod.PUT -> requestBuilder.put(body)
            HttpMethod.PATCH -> requestBuilder.patch(body)
            HttpMethod.DELETE -> {
                // An empty body, e.g. from a null payload, sends DELETE without a body.
                if (body.contentLength() != 0L) {
                    requestBuilder.delete(body)
                } else {
                    requestBuilder.delete()
                }
            }
        }

        return requestBuilder
    }

    fun execute(
        url: URL,
        httpMethod: HttpMethod,
        headers: Headers,
        payload: String?,
        sslPinning: Boolean,
    ): HttpResponse {
        // Example: a null payload becomes "", whose body has contentLength 0, which sends DELETE
        // without a body.
        val requestBody = (payload ?: "").toRequestBody()
        val requestBuilder = buildRequest(url, headers, httpMethod, requestBody)

        val httpClient =
            try {
                if (sslPinning) {
                    getSslClient()
                } else {
                    client
                }
            } catch (e: Exception) {
                // Client construction failure is reported as a response rather than thrown.
                return HttpResponse(
                    code = -1,
                    isSuccess = false,
                    exceptionDetail = "Failed to create HTTP client: ${e.message}",
                    exception = e,
                )
            }

        return try {
            // Blocks the calling thread until the response headers arrive or a 30-second timeout
            // on the plain client fires.
            val response = httpClient.newCall(requestBuilder.build()).execute()

            // use closes the response and releases the connection after the body is read.
            response.use {
                // The whole body is read into memory as a string; a null body gives a null
                // response field.
                val bodyString = it.body?.string()

                if (!it.isSuccessful) {
                    // A non-2xx status keeps the real code and returns the body both as response
                    // and as exceptionDetail.
                    return HttpResponse(
                        code = it.code,
                        response = bodyString,
                        isSuccess = false,
                        exceptionDetail = bodyString,
                        headers = it.headers,
                    )
                }
                // Only 2xx codes reach here, since isSuccessful covers 200 to 299.
                HttpResponse(
                    code = it.code,
                    response = bodyString,
                    isSuccess = true,
                    exceptionDetail = null,
                    headers = it.headers,
                )
            }
        } catch (e: Exception) {
            // Code -1 marks that no HTTP response arrived, such as a timeout or DNS failure.
            HttpResponse(
                code = -1,
                isSuccess = false,
                exceptionDetail = e.message,
                exception = e,
            )
        }
    }
}
