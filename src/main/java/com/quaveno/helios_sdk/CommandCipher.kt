package com.quaveno.helios_sdk

/**
 * Cipher applied to response frames on the wire.
 *
 * The key is taken from the frame's second byte.
 */
object CommandCipher {

    /** Currently active cipher version. */
    const val VERSION: Int = 1

    /**
     * Decrypts [frame] into a new array. The leading `cmd` byte passes through,
     * the `key` byte is dropped, and from byte 2 onward each byte is decoded
     * with the same bit-decoder.
     */
    fun decryptResponse(frame: ByteArray): ByteArray {
        // Frames under two bytes have no key byte, so they come back as an unchanged copy; callers
        // always get a new array.
        if (frame.size < 2) return frame.copyOf()

        val key = frame[1].toInt() and 0xFF
        // Output is one byte shorter: out[0] is cmd and out[i - 1] holds decoded frame[i], so a
        // 5-byte frame yields 4 bytes.
        val out = ByteArray(frame.size - 1).also { it[0] = frame[0] }

        for (i in 2 until frame.size) {
            out[i - 1] = decryptByte(frame[i], key)
        }
        return out
    }

    /**
     * Core bit-decoder. Operations are applied in fixed priority order:
     *   1. nibble swap   — bit 3
     *   2. XOR           — bit 2 (operand is the **frame-key byte**, not the running byte)
     *   3. NOT           — bit 1
     *   4. rotate-right  — bit 0, by `popcount(key)`
     */
    fun decryptByte(value: Byte, key: Int): Byte {
        val k = key and 0xFF
        var b = value.toInt() and 0xFF

        if (k and 0x08 != 0) b = swapNibbles(b)
        // Example with key 0x05: 0x10 XOR 0x05 = 0x15, then rotate right by popcount 2 gives 0x45.
        if (k and 0x04 != 0) b = b xor k
        if (k and 0x02 != 0) b = (b.inv()) and 0xFF
        if (k and 0x01 != 0) b = rotateRight(b, Integer.bitCount(k))

        return b.toByte()
    }

    private fun rotateRight(value: Int, count: Int): Int {
        // Count is taken mod 8, so key 0xFF (popcount 8) rotates by zero.
        val c = count and 7
        if (c == 0) return value
        return ((value ushr c) or (value shl (8 - c))) and 0xFF
    }

    private fun swapNibbles(value: Int): Int =
        ((value shl 4) or (value ushr 4)) and 0xFF

}
