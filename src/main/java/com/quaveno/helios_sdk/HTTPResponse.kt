/*
 * Holds a status code and headers, each name mapping to all its values.
 */
package com.quaveno.helios_sdk

data class HTTPResponse(
    val statusCode: Int,
    val headers: Map<String, List<String>>,
)
