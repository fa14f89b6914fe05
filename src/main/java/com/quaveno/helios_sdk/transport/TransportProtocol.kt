/*
 * Defines the contract for a byte-level link: connect, disconnect, and a blocking send that
 * returns the reply, with an optional maximum write length.
 */
package com.quaveno.helios_sdk.transport

interface TransportProtocol {
    val maximumWriteValueLength: Int?
        get() = null

    fun connect()

    fun disconnect()

    fun sendData(data: ByteArray): ByteArray?

    fun sendData(data: ByteArray, completion: ((Throwable?) -> Unit)?): ByteArray? {
        // Completion fires with null only after the blocking send returns, and an exception from
        // it skips the callback.
        val response = sendData(data)
        completion?.invoke(null)
        return response
    }
}
