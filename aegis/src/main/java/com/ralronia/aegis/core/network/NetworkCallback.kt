package com.ralronia.aegis.core.network

import com.ralronia.aegis.core.http.HttpResponse

/** Receives the outcome of an asynchronous request, on OkHttp's thread. */
interface NetworkCallback {
    fun onResponse(response: HttpResponse)

    fun onFailure(response: HttpResponse)
}
