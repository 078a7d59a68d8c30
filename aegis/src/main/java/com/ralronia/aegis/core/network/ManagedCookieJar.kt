package com.ralronia.aegis.core.network

import java.net.CookieManager
import java.net.HttpCookie
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/** Keeps OkHttp's cookies in a [CookieManager], so they are shared with whoever else uses it. */
class ManagedCookieJar(private val cookieManager: CookieManager) : CookieJar {
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val uri = url.toUri()
        for (cookie in cookies) {
            HttpCookie.parse("Set-Cookie: $cookie").forEach { cookieManager.cookieStore.add(uri, it) }
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> =
        cookieManager.cookieStore.get(url.toUri()).mapNotNull { Cookie.parse(url, it.toString()) }
}
