/*
 * Collects SDK helpers: host and port cleanup, an IPv4 check on resolved bytes, a blocking HTTP
 * call run on the IO dispatcher, a bitwise CRC16-CCITT and an 8-bit additive checksum, big-endian
 * integer packing and uppercase hex output. The functions share no state. performHttpRequest
 * opens, sends, reads and disconnects within one call, and converts java.net failures into
 * HTTPRequestError.
 */
package com.quaveno.helios_sdk

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ── Networking helpers ──────────────────────────────────────────────────────

internal fun sanitizeHost(host: String): String {
    val trimmed = host.trim()
    val urlStr = when {
        trimmed.startsWith("http://") || trimmed.startsWith("https://") ||
        trimmed.startsWith("tcp://") || trimmed.startsWith("udp://") -> trimmed
        else -> "http://$trimmed"
    }
    // Only the host part is kept, so "printer.local:8080/x" becomes "printer.local". If parsing
    // throws or yields no host, the trimmed input is returned.
    return runCatching { URI(urlStr).host ?: trimmed }.getOrDefault(trimmed)
}

internal fun shouldResolveHost(host: String): Boolean =
    sanitizeHost(host).lowercase().endsWith(".local")

internal fun validatedResolvedIPAddress(data: ByteArray): String? {
    val value = String(data).trim()
    // Bytes decode with the platform default charset, and only four dot-separated decimal parts
    // are accepted.
    return if (isValidIPv4Address(value)) value else null
}

private fun isValidIPv4Address(value: String): Boolean {
    val parts = value.split('.')
    if (parts.size != 4) return false
    return parts.all { part ->
        part.isNotEmpty() && part.all(Char::isDigit) && part.toIntOrNull()?.let { it in 0..255 } == true
    }
}

/**
 * Trims spaces, colons and slashes from both ends only, so ":8080/" becomes "8080".
 */
internal fun sanitizePort(port: String): String = port.trim(' ', ':', '/')

/** Generic HTTP/HTTPS request. */
internal suspend fun performHttpRequest(
    urlStr: String,
    method: String,
    contentType: String? = null,
    body: ByteArray? = null,
    timeoutMillis: Int? = 200,
    connectionProvider: ((URL) -> URLConnection)? = null,
): Pair<ByteArray, HTTPResponse> = withContext(Dispatchers.IO) {
    val url = try {
        URL(urlStr)
    } catch (e: java.net.MalformedURLException) {
        throw HTTPRequestError.InvalidURL
    }

    // Connection setup and request body errors are mapped without disconnecting
    val conn = try {
        ((connectionProvider?.invoke(url) ?: url.openConnection()) as HttpURLConnection).apply {
            requestMethod = method
            // One value sets both the connect and read timeouts, 200 ms by default. Null keeps the
            // connection defaults.
            timeoutMillis?.let { connectTimeout = it; readTimeout = it }
            contentType?.let { setRequestProperty("Content-Type", it) }
            body?.let { b ->
                doOutput = true
                // Writing the body sends the request. A failure here goes through
                // toHTTPRequestError like any setup error.
                outputStream.use { it.write(b) }
            }
        }
    } catch (e: Throwable) {
        throw e.toHTTPRequestError()
    }

    try {
        val statusCode = conn.responseCode
        // From status 400 upward the error stream is read. It may be null, which yields an empty
        // body.
        val stream = if (statusCode >= 400) conn.errorStream else conn.inputStream
        val responseBody = stream?.use { it.readBytes() } ?: ByteArray(0)

        // A 5xx status throws only after its body has been drained. 4xx responses return to the
        // caller as normal results.
        if (statusCode >= 500) throw HTTPRequestError.ServerError(statusCode)

        // The status line is stored under a null key, which is dropped here.
        val headers = conn.headerFields.filterKeys { it != null }
        Pair(responseBody, HTTPResponse(statusCode, headers))
    } catch (e: HTTPRequestError) {
        conn.disconnect()
        throw e
    } catch (e: Throwable) {
        conn.disconnect()
        throw e.toHTTPRequestError()
    }.also { conn.disconnect() }
}

/**
 * Timeouts, unknown or unreachable hosts and malformed URLs get dedicated cases. Anything else
 * wraps the original throwable.
 */
private fun Throwable.toHTTPRequestError(): HTTPRequestError = when (this) {
    is java.net.SocketTimeoutException -> HTTPRequestError.Timeout
    is java.net.UnknownHostException,
    is java.net.NoRouteToHostException -> HTTPRequestError.NoInternet
    is java.net.MalformedURLException  -> HTTPRequestError.InvalidURL
    else -> HTTPRequestError.OtherError(this)
}

// ── CRC ─────────────────────────────────────────────────────────────────────

const val MSG_CCITT_CRC_POLY = 0x1021
const val MSG_CRC_INIT = 0xffff

// Software CRC16 CCITT step over one byte, most significant bit first.
private fun crcCalcCrc8(crcReg: Int, poly: Int, u8Data: Int): Int {
    var reg = crcReg
    var dcdBitMask = 0x80
    repeat(8) {
        val xor = reg and 0x8000
        reg = (reg shl 1) and 0xFFFF
        // As the register's top bit leaves, the next data bit enters at the bottom. The polynomial
        // is applied when the departed bit was set.
        reg = reg or if (u8Data and dcdBitMask == dcdBitMask) 1 else 0
        if (xor != 0) reg = reg xor poly
        dcdBitMask = dcdBitMask shr 1
    }
    return reg
}

// The first byte of the message is not part of the checksum.
fun calcCRC(msg: ByteArray): UShort {
    var crcReg = MSG_CRC_INIT
    // Starting at index 1 skips the first byte, so a message of one byte or none returns 0xFFFF.
    for (i in 1 until msg.size) {
        crcReg = crcCalcCrc8(crcReg, MSG_CCITT_CRC_POLY, msg[i].toInt() and 0xFF)
    }
    return (crcReg and 0xFFFF).toUShort()
}

fun getSubCRC(data: ByteArray): UByte {
    var sum = 0
    // Unsigned byte values are summed and kept modulo 256, so bytes 0xFF and 0x02 give 0x01.
    for (b in data) sum += b.toInt() and 0xFF
    return (sum and 0xFF).toUByte()
}

// ── Byte conversion helpers (big-endian) ─────────────────────────────────────

fun int2Bytes(value: Long, length: Int): ByteArray =
    ByteArray(length) { i -> ((value shr ((length - 1 - i) * 8)) and 0xFF).toByte() }

/**
 * An Int is widened as unsigned, so -1 packs as FF FF FF FF. A shorter length keeps only the low
 * bytes: int2Bytes(0x1234, 1) gives 0x34.
 */
fun int2Bytes(value: Int, length: Int): ByteArray       = int2Bytes(value.toLong() and 0xFFFFFFFFL, length)
fun int2Bytes(value: UInt, length: Int): ByteArray      = int2Bytes(value.toLong(), length)
fun int2Bytes(value: UShort, length: Int): ByteArray    = int2Bytes(value.toLong(), length)
fun int2Bytes(value: UByte, length: Int): ByteArray     = int2Bytes(value.toLong(), length)

private val HEX_DIGITS = "0123456789ABCDEF".toCharArray()

fun ByteArray.toHex(): String {
    val sb = StringBuilder(size * 2)
    for (b in this) {
        val v = b.toInt() and 0xFF
        // Each byte emits its high nibble and then its low nibble, so 0xA5 becomes "A5".
        sb.append(HEX_DIGITS[v ushr 4])
        sb.append(HEX_DIGITS[v and 0x0F])
    }
    return sb.toString()
}

fun dataAsHex(data: ByteArray): String = data.toHex()

// ── Suspension helpers ───────────────────────────────────────────────────────

suspend fun delay(seconds: Double) = kotlinx.coroutines.delay((seconds * 1000).toLong())
