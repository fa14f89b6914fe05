package com.quaveno.helios_sdk.showcase.viewmodel

/**
 * Converts the byte array to a hexadecimal string representation.
 *
 * This extension function uses Java's String.format to create a two-digit
 * uppercase hexadecimal representation for each byte in the array, joining
 * them without any separators.
 *
 * Example:
 * ```
 * val epcBytes = byteArrayOf(0x30, 0x12, 0xAB.toByte(), 0xCD.toByte())
 * val hexString = epcBytes.toBridgeHex() // Returns "3012ABCD"
 * ```
 *
 * @receiver The ByteArray to convert to hexadecimal string.
 *
 * @return A hexadecimal string representation of the byte array.
 *
 */
fun ByteArray.toBridgeHex(): String =
    joinToString("") { String.format("%02X", it.toInt() and 0xFF) }

/**
 * Converts a hexadecimal string to a byte array.
 *
 * This extension function parses pairs of hexadecimal characters and converts
 * them to bytes. Each pair of hex digits represents one byte. The input string
 * must contain only valid hexadecimal digits (0-9, A-F, case insensitive)
 * and must have even length.
 *
 * Example:
 * ```
 * val hexString = "3012ABCD"
 * val byteArray = hexString.hexToBytesOrNull() // Returns byteArrayOf(0x30, 0x12, 0xAB.toByte(), 0xCD.toByte())
 *
 * val invalidHex = "XYZ123"
 * val result = invalidHex.hexToBytesOrNull() // Returns null
 * ```
 *
 * @receiver The String to convert from hexadecimal.
 *
 * @return A ByteArray if the string contains valid hexadecimal data, null otherwise.
 *
 */
fun String.hexToBytesOrNull(): ByteArray? {
    if (isEmpty()) return null
    // An odd length would leave half a byte, e.g. "ABC".
    if (length % 2 != 0) return null
    // isDigit also accepts non-ASCII digits; runCatching turns any parse failure they cause into
    // null instead of throwing.
    if (any { !it.isDigit() && it.uppercaseChar() !in 'A'..'F' }) return null
    // Each pair is 0..255 and toByte wraps values above 127, e.g. "AB" gives 171, stored as -85.
    return runCatching { chunked(2).map { it.toInt(16).toByte() }.toByteArray() }.getOrNull()
}

/**
 * Converts a hexadecimal string to an unsigned 16-bit integer.
 *
 * This extension function parses a hexadecimal string and converts it to a UShort value.
 * The string must contain only valid hexadecimal digits and represent a value within
 * the range of unsigned 16-bit integers (0x0000 to 0xFFFF).
 *
 * Example:
 * ```
 * val hexString = "303D"
 * val ushortValue = hexString.hexUShortOrNull() // Returns 12349u
 *
 * val invalidHex = "GHIJ"
 * val result = invalidHex.hexUShortOrNull() // Returns null
 *
 * val outOfRange = "10000"
 * val result2 = outOfRange.hexUShortOrNull() // Returns null (exceeds UShort range)
 * ```
 *
 * @receiver The String to convert from hexadecimal.
 *
 * @return A UShort value if the string contains valid hex within UShort range, null otherwise.
 *
 */
fun String.hexUShortOrNull(): UShort? {
    if (isEmpty()) return null
    // A leading minus parses as a negative number and is rejected below; text beyond Int range
    // gives null.
    val v = toIntOrNull(16) ?: return null
    // "10000" parses to 65536 and is rejected rather than wrapped by toUShort.
    if (v !in 0..0xFFFF) return null
    return v.toUShort()
}
/**
 * Converts a hexadecimal string to an unsigned 8-bit integer.
 *
 * This extension function parses a hexadecimal string and converts it to a UByte value.
 * The string must contain only valid hexadecimal digits and represent a value within
 * the range of unsigned 8-bit integers (0x00 to 0xFF).
 *
 * Example:
 * ```
 * val hexString = "7E"
 * val ubyteValue = hexString.hexUByteOrNull() // Returns 126u
 *
 * val invalidHex = "GG"
 * val result = invalidHex.hexUByteOrNull() // Returns null
 *
 * val outOfRange = "100"
 * val result2 = outOfRange.hexUByteOrNull() // Returns null (exceeds UByte range)
 * ```
 *
 * @receiver The String to convert from hexadecimal.
 *
 * @return A UByte value if the string contains valid hex within UByte range, null otherwise.
 *
 */
fun String.hexUByteOrNull(): UByte? {
    if (isEmpty()) return null
    val v = toIntOrNull(16) ?: return null
    // "100" parses to 256 and is rejected rather than wrapped to 0 by toUByte.
    if (v !in 0..0xFF) return null
    return v.toUByte()
}
