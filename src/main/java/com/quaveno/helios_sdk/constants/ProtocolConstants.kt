package com.quaveno.helios_sdk.constants

const val MODULETECH_TERMINATOR: Byte = 0xBB.toByte()
/**
 * Compared against the start of an asynchronous frame's payload to spot start and stop notices.
 */
val MODULETECH_PREAMBLE: ByteArray = byteArrayOf(
    0x4D.toByte(),  // 'M'
    0x6F.toByte(),  // 'o'
    0x64.toByte(),  // 'd'
    0x75.toByte(),  // 'u'
    0x6C.toByte(),  // 'l'
    0x65.toByte(),  // 'e'
    0x74.toByte(),  // 't'
    0x65.toByte(),  // 'e'
    0x63.toByte(),  // 'c'
    0x68.toByte()   // 'h'
)
/**
 * Payloads beginning with these bytes are heartbeats.
 */
val HEARTBEAT_PREFIX: ByteArray = byteArrayOf(
    0x58.toByte(),  // 'X'
    0x54.toByte(),  // 'T'
    0x53.toByte(),  // 'S'
    0x4A.toByte()   // 'J'
)
