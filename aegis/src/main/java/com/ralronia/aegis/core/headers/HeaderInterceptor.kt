/*
 * Adds fixed SDK headers to each outgoing OkHttp request, replacing any values the request already
 * carries under those names.
 */
package com.ralronia.aegis.core.headers

import com.ralronia.aegis.core.datasource.LanguageProvider
import com.ralronia.aegis.core.utils.CoreUtils
import okhttp3.Interceptor
import okhttp3.Response

internal class HeaderInterceptor(private val acceptLanguage: String?) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()

        val userAgent = CoreUtils.getUserAgent()
        // A language given at construction takes precedence over the provider's default.
        val acceptLanguage = acceptLanguage ?: LanguageProvider.getDefaultLanguage()

        // A null user agent is sent as an empty header value.
        val newRequest = originalRequest.newBuilder()
            .header("User-Agent", userAgent ?: "")
            .header("Content-Type", "application/json")
            .header("vdo-sdk", "Aegis/1.29.11")
            .header("Accept-Language", acceptLanguage)
            .build()

        return chain.proceed(newRequest)
    }
}
