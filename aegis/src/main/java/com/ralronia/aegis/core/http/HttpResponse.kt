package com.ralronia.aegis.core.http

import okhttp3.Headers

/**
 * The outcome of one request; code -1 marks that no HTTP response arrived.
 */
data class HttpResponse(
    val code: Int,
    val response: String? = null,
    val isSuccess: Boolean,
    val exceptionDetail: String? = null,
    val headers: Headers? = null,
    val exception: Exception? = null,
) {
    fun isSuccessful(): Boolean = isSuccess

    fun getBody(): String? = response

    fun getError(): Exception? = exception
}
