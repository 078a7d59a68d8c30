package com.ralronia.aegis.core.headers

import com.ralronia.aegis.core.network.HostSelector
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends the request to its own host first, then, while the connection fails, to each fallback host
 * name in turn (in the order the [HostSelector] gives, if any). The last failure is thrown.
 */
internal class FallbackHostInterceptor(
    private val fallbackHostNames: List<String>,
    private val hostSelector: HostSelector?,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (fallbackHostNames.isEmpty()) return chain.proceed(request)
        val hosts = listOf(request.url.host) + fallbackHostNames.filter { it != request.url.host }
        var failure: IOException? = null
        for (host in hostSelector?.order(hosts) ?: hosts) {
            try {
                return chain.proceed(request.newBuilder().url(request.url.newBuilder().host(host).build()).build())
            } catch (e: IOException) {
                failure = e
            }
        }
        throw failure ?: IOException("no host to try")
    }
}
