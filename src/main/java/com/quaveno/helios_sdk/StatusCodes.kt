/*
 * Holds a read-only lookup from 16-bit module status codes to readable descriptions, so a code
 * taken from a reply can be turned into a message with a plain get. A code that is not listed
 * gives null rather than a default text.
 */
package com.quaveno.helios_sdk

/**
 * The unsigned literals in the pairs are typed as UInt, because the declared UShort key type does
 * not reach through mapOf; mapKeys then converts each key with toUShort. Every literal fits in 16
 * bits, so no value changes and no two keys collide, and the listed order is kept. The high byte
 * groups related codes, for example 0x04xx for tag operations and 0xFFxx for start-up failures.
 */
val statusCodes: Map<UShort, String> = mapOf(
    0x0000u to "The operation is successful.",
    0x0100u to "The actual length of the data is different from the value of the length byte.",
    0x0101u to "Unavailable command",
    0x0105u to "Unavailable parameter value",
    0x010Au to "Unavailable baud rate",
    0x010Bu to "Unavailable region selection",
    0x0200u to "App Firmware layer program CRC is incorrect",
    0x0302u to "Flash not defined error, flash writing failed",
    0x0400u to "No tag found",
    0x0402u to "Protocol unavailable",
    0x040Au to "General tag error (reading/writing lock, kill command)",
    0x040Bu to "Length of reading memory out of limit (e.g. only 96 words can be read at a time)",
    0x040Cu to "Unavailable kill password",
    0x0420u to "GEN2 protocol error",
    0x0423u to "MEMORY OVERRUN BAD PC",
    0x0424u to "MEM LOCKED",
    0x042Bu to "INSUFFICIENT POWER",
    0x042Fu to "NON SPECIFIC ERROR",
    0x0430u to "UNKNOWN ERROR",
    0x0500u to "Unavailable frequency value",
    0x0504u to "Temperature overrun",
    0x0505u to "High return loss",
    0x7F00u to "Unknown error, serious error",
    0xFF01u to "Error occurs in initializing timer, reading/writing FLASH function, GPIO configuration function",
    0xFF02u to "OEM initialization failed",
    0xFF03u to "Reader command interface function initialization failed",
    0xFF04u to "MAC register reading/writing function initialization failed",
    0xFF05u to "MAC register initialization failed",
    0xFF06u to "R2000 and ARM7 communication interface initialization failed",
    0xFF07u to "R2000 and ARM7 communication detection failed",
    0xFF08u to "R2000 and ARM7 communication detection failed",
    0xFF09u to "GPIO configuration error",
    0xFF0Au to "R2000 chip register initialization failed",
    0xFF0Bu to "EPC protocol function interface initialization failed",
    0xFF0Cu to "OEM mapping MAC register initialization failed",
    0xFF0Du to "Serial port initialization failed",
    0xFF0Eu to "App main handler interface error"
).mapKeys { it.key.toUShort() }
