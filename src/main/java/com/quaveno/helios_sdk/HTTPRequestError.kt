/*
 * Models HTTP failures as a sealed set of IOException subtypes, so callers can match them
 * exhaustively with when or catch them as IOException.
 */
package com.quaveno.helios_sdk

import java.io.IOException

sealed class HTTPRequestError(
    message: String,
    cause: Throwable? = null,
) : IOException(message, cause) {

    data object Timeout : HTTPRequestError("HTTP request timed out")

    data object InvalidURL : HTTPRequestError("Invalid URL")

    data object NoInternet : HTTPRequestError("No internet connection")

    data class ServerError(val statusCode: Int) :
        HTTPRequestError("Server returned HTTP $statusCode")

    /**
     * Uses the cause's message when it has one, else a fixed fallback text.
     */
    class OtherError(cause: Throwable) :
        HTTPRequestError(cause.message ?: "HTTP request failed", cause)
}
