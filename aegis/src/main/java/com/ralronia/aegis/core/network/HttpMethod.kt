/*
 * The HTTP verbs a request can be sent with.
 */
package com.ralronia.aegis.core.network

enum class HttpMethod {
    GET,
    POST,
    PUT,
    PATCH,
    DELETE,
}
