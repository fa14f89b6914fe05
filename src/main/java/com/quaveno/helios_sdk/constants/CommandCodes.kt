/*
 * Single-byte opcodes for the reader module's commands, plus a map that turns an opcode back into
 * its constant's name. Module opcodes are grouped into core and inventory commands, tag
 * operations, setters and getters, and each setter differs from its matching getter by 0x30
 * (SET_ANTENNA_PORTS 0x91 against GET_ANTENNA_PORTS 0x61). The controller opcodes at the end
 * belong to a separate frame type. They are not keys of commandCodeToName, and
 * CONTROLLER_GET_MODEL shares 0x09 with BOOT_BOOTLOADER, so looking up 0x09 gives
 * "BOOT_BOOTLOADER".
 */
package com.quaveno.helios_sdk.constants

const val BOOT_FIRMWARE: Byte = 0x04
const val GET_VERSION: Byte = 0x03
const val BOOT_BOOTLOADER: Byte = 0x09
const val GET_SERIAL_NUMBER: Byte = 0x10
const val SINGLE_TAG_INVENTORY: Byte = 0x21
const val SYNCHRONOUS_INVENTORY: Byte = 0x22
const val GET_TAG_BUFFER: Byte = 0x29
/**
 * Values above 0x7F do not fit a Kotlin Byte literal, so toByte wraps them to negative values
 * (0xAA becomes -86).
 */
const val ASYNCHRONOUS_INVENTORY: Byte = 0xAA.toByte()

const val WRITE_TAG_DATA: Byte = 0x24
const val WRITE_TAG_EPC: Byte = 0x23
const val LOCK_TAG: Byte = 0x25
const val KILL_TAG: Byte = 0x26
const val READ_TAG_DATA: Byte = 0x28

/**
 * Setter codes sit above 0x7F, so they are stored as negative Bytes and need toUByte to compare as
 * 0x91 to 0x9B.
 */
const val SET_ANTENNA_PORTS: Byte = 0x91.toByte()
const val SET_CURRENT_TAG_PROTOCOL: Byte = 0x93.toByte()
const val SET_FREQUENCY_HOPPING: Byte = 0x95.toByte()
const val SET_GPO: Byte = 0x96.toByte()
const val SET_CURRENT_REGION: Byte = 0x97.toByte()
const val SET_READER_CONFIGURATION: Byte = 0x9A.toByte()
const val SET_PROTOCOL_CONFIGURATION: Byte = 0x9B.toByte()

const val GET_ANTENNA_PORTS: Byte = 0x61
const val GET_TAG_PROTOCOL: Byte = 0x63
const val GET_FREQUENCY_HOPPING: Byte = 0x65
const val GET_GPI: Byte = 0x66
const val GET_CURRENT_REGION: Byte = 0x67
const val GET_AVAILABLE_REGIONS: Byte = 0x71
const val GET_READER_CONFIGURATION: Byte = 0x6A
const val GET_PROTOCOL_CONFIGURATION: Byte = 0x6B
const val GET_CURRENT_TEMPERATURE: Byte = 0x72

/**
 * Keys are UByte, so a raw received Byte must be converted with toUByte before lookup; the 29
 * module opcodes are all distinct, so no entry overwrites another.
 */
val commandCodeToName = mapOf(
    BOOT_FIRMWARE.toUByte() to "BOOT_FIRMWARE",
    GET_VERSION.toUByte() to "GET_VERSION",
    BOOT_BOOTLOADER.toUByte() to "BOOT_BOOTLOADER",
    GET_SERIAL_NUMBER.toUByte() to "GET_SERIAL_NUMBER",
    SINGLE_TAG_INVENTORY.toUByte() to "SINGLE_TAG_INVENTORY",
    SYNCHRONOUS_INVENTORY.toUByte() to "SYNCHRONOUS_INVENTORY",
    GET_TAG_BUFFER.toUByte() to "GET_TAG_BUFFER",
    ASYNCHRONOUS_INVENTORY.toUByte() to "ASYNCHRONOUS_INVENTORY",

    WRITE_TAG_DATA.toUByte() to "WRITE_TAG_DATA",
    WRITE_TAG_EPC.toUByte() to "WRITE_TAG_EPC",
    LOCK_TAG.toUByte() to "LOCK_TAG",
    KILL_TAG.toUByte() to "KILL_TAG",
    READ_TAG_DATA.toUByte() to "READ_TAG_DATA",

    SET_ANTENNA_PORTS.toUByte() to "SET_ANTENNA_PORTS",
    SET_CURRENT_TAG_PROTOCOL.toUByte() to "SET_CURRENT_TAG_PROTOCOL",
    SET_FREQUENCY_HOPPING.toUByte() to "SET_FREQUENCY_HOPPING",
    SET_GPO.toUByte() to "SET_GPO",
    SET_CURRENT_REGION.toUByte() to "SET_CURRENT_REGION",
    SET_READER_CONFIGURATION.toUByte() to "SET_READER_CONFIGURATION",
    SET_PROTOCOL_CONFIGURATION.toUByte() to "SET_PROTOCOL_CONFIGURATION",

    GET_ANTENNA_PORTS.toUByte() to "GET_ANTENNA_PORTS",
    GET_TAG_PROTOCOL.toUByte() to "GET_TAG_PROTOCOL",
    GET_FREQUENCY_HOPPING.toUByte() to "GET_FREQUENCY_HOPPING",
    GET_GPI.toUByte() to "GET_GPI",
    GET_CURRENT_REGION.toUByte() to "GET_CURRENT_REGION",
    GET_AVAILABLE_REGIONS.toUByte() to "GET_AVAILABLE_REGIONS",
    GET_READER_CONFIGURATION.toUByte() to "GET_READER_CONFIGURATION",
    GET_PROTOCOL_CONFIGURATION.toUByte() to "GET_PROTOCOL_CONFIGURATION",
    GET_CURRENT_TEMPERATURE.toUByte() to "GET_CURRENT_TEMPERATURE"
)

/**
 * Reader controller commands (0x00 frames) that the reader answers itself, with no module code.
 */
const val CONTROLLER_GET_VERSION: Byte = 0x06
const val CONTROLLER_GET_SERIAL_NUMBER: Byte = 0x07
const val CONTROLLER_GET_MODEL: Byte = 0x09
const val CONTROLLER_FACTORY_RESET: Byte = 0x0A
const val CONTROLLER_REBOOT: Byte = 0x0B
