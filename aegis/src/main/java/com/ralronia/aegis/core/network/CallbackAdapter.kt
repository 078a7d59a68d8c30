/*
 * Adapts OkHttp's asynchronous Callback to NetworkCallback, building an HttpResponse for every
 * outcome.
 */
package com.ralronia.aegis.core.network

import com.ralronia.aegis.core.http.HttpResponse
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/** Turns OkHttp's callback into a [NetworkCallback] with an [HttpResponse], as execute does. */
internal class CallbackAdapter(private val callback: NetworkCallback) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // An IOException means no HTTP response arrived, so the code is -1 and the exception is
        // kept.
        callback.onFailure(HttpResponse(code = -1, isSuccess = false, exceptionDetail = e.message, exception = e))
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            // The body is read before the branch, so a refused request still hands its body to
            // onFailure; use closes the response afterwards.
            val body = it.body?.string()
            if (it.isSuccessful) {
                callback.onResponse(HttpResponse(code = it.code, response = body, isSuccess = true, headers = it.headers))
            } else {
                callback.onFailure(
                    HttpResponse(code = it.code, response = body, isSuccess = false, exceptionDetail = body, headers = it.headers),
                )
            }
        }
    }
}
