/*
 * Decodes reply frames from a reader and its radio module into typed values, acknowledgements or
 * small string-keyed maps. Two lookup tables map a command code to a parser, and each parser gets
 * the whole frame. Byte 1 holds the payload length, bytes 3 and 4 hold a status pair where it is
 * checked, and the payload starts at byte 5. Most parsers trust the frame's length, so a short
 * frame makes array access or copyOfRange throw an IndexOutOfBoundsException rather than return a
 * partial value.
 */
package com.quaveno.helios_sdk.messages

import com.quaveno.helios_sdk.RFIDReaderAntennaPort
import com.quaveno.helios_sdk.RFIDReaderCommMode
import com.quaveno.helios_sdk.RFIDReaderCommandAcknowledgement
import com.quaveno.helios_sdk.RFIDReaderConfiguration
import com.quaveno.helios_sdk.RFIDReaderFeatureFlagState
import com.quaveno.helios_sdk.RFIDReaderFeatureFlags
import com.quaveno.helios_sdk.RFIDReaderModel
import com.quaveno.helios_sdk.RFIDReaderNotificationType
import com.quaveno.helios_sdk.RFIDReaderQ
import com.quaveno.helios_sdk.RFIDReaderRFMode
import com.quaveno.helios_sdk.RFIDReaderRegion
import com.quaveno.helios_sdk.RFIDReaderSerialNumber
import com.quaveno.helios_sdk.RFIDReaderSession
import com.quaveno.helios_sdk.RFIDReaderTagMetadata
import com.quaveno.helios_sdk.RFIDReaderTarget
import com.quaveno.helios_sdk.RFIDReaderVersion
import com.quaveno.helios_sdk.RFIDTag
import com.quaveno.helios_sdk.RFIDTagPhase
import com.quaveno.helios_sdk.constants.BOOT_FIRMWARE
import com.quaveno.helios_sdk.constants.CONTROLLER_FACTORY_RESET
import com.quaveno.helios_sdk.constants.CONTROLLER_GET_MODEL
import com.quaveno.helios_sdk.constants.CONTROLLER_GET_SERIAL_NUMBER
import com.quaveno.helios_sdk.constants.CONTROLLER_GET_VERSION
import com.quaveno.helios_sdk.constants.CONTROLLER_REBOOT
import com.quaveno.helios_sdk.constants.GET_ANTENNA_PORTS
import com.quaveno.helios_sdk.constants.GET_CURRENT_REGION
import com.quaveno.helios_sdk.constants.GET_CURRENT_TEMPERATURE
import com.quaveno.helios_sdk.constants.GET_FREQUENCY_HOPPING
import com.quaveno.helios_sdk.constants.GET_PROTOCOL_CONFIGURATION
import com.quaveno.helios_sdk.constants.GET_READER_CONFIGURATION
import com.quaveno.helios_sdk.constants.GET_SERIAL_NUMBER
import com.quaveno.helios_sdk.constants.GET_VERSION
import com.quaveno.helios_sdk.constants.READ_TAG_DATA
import com.quaveno.helios_sdk.constants.SET_ANTENNA_PORTS
import com.quaveno.helios_sdk.constants.SET_CURRENT_REGION
import com.quaveno.helios_sdk.constants.SET_FREQUENCY_HOPPING
import com.quaveno.helios_sdk.constants.SET_PROTOCOL_CONFIGURATION
import com.quaveno.helios_sdk.constants.SET_READER_CONFIGURATION
import com.quaveno.helios_sdk.constants.SINGLE_TAG_INVENTORY
import com.quaveno.helios_sdk.constants.WRITE_TAG_DATA
import com.quaveno.helios_sdk.constants.WRITE_TAG_EPC

/**
 * Masks the sign away so a byte of 0xFF reads as 255, not -1.
 */
private fun u8(bytes: ByteArray, index: Int) = bytes[index].toInt().and(0xFF)

/**
 * Big-endian: bytes 0x12 then 0x34 give 0x1234, which is 4660.
 */
private fun u16(bytes: ByteArray, index: Int) =
    (u8(bytes, index) shl 8) or u8(bytes, index + 1)

/**
 * Decodes the first payload byte and hands back whatever fromRaw yields, which may be null for an
 * unknown code.
 */
fun parseCommMode(data: ByteArray): RFIDReaderCommMode? {
    return RFIDReaderCommMode.fromRaw(u8(data, 5).toUByte())
}

fun parseTime(data: ByteArray): Map<String, Any?> {
    // The time value is not decoded
    return mapOf(
        "time" to null
    )
}

/**
 * Takes as many bytes from offset 5 as byte 1 says; a length of 0 gives an empty string, and a
 * length past the frame's end throws.
 */
fun parseNetworkSSID(data: ByteArray): Map<String, String> {
    val len = u8(data, 1)
    val value = data.copyOfRange(5, 5 + len)
    return mapOf("network_ssid" to String(value, Charsets.UTF_8))
}

fun parseNetworkPassword(data: ByteArray): Map<String, String> {
    val len = u8(data, 1)
    val value = data.copyOfRange(5, 5 + len)
    return mapOf("network_password" to String(value, Charsets.UTF_8))
}

fun parseNotificationType(data: ByteArray): RFIDReaderNotificationType? {
    return RFIDReaderNotificationType.fromRaw(u8(data, 5).toUByte())
}

fun parseDeviceName(data: ByteArray): Map<String, String> {
    val len = u8(data, 1)
    val value = data.copyOfRange(5, 5 + len)
    return mapOf("name" to String(value, Charsets.UTF_8))
}

/**
 * A zero payload length is read as the reader confirming a set; any other length is decoded as the
 * stored SSID. The next three wrappers use the same rule.
 */
private fun parseNetworkSSIDResponse(data: ByteArray): Any =
    if (u8(data, 1) == 0) RFIDReaderCommandAcknowledgement("Network SSID")
    else parseNetworkSSID(data)

private fun parseNetworkPasswordResponse(data: ByteArray): Any =
    if (u8(data, 1) == 0) RFIDReaderCommandAcknowledgement("Network password")
    else parseNetworkPassword(data)

private fun parseNotificationResponse(data: ByteArray): Any? =
    if (u8(data, 1) == 0) RFIDReaderCommandAcknowledgement("Notification mode")
    else parseNotificationType(data)

private fun parseDeviceNameResponse(data: ByteArray): Any =
    if (u8(data, 1) == 0) RFIDReaderCommandAcknowledgement("Device name")
    else parseDeviceName(data)

/** The payload as UTF-8 text, e.g. the reader's version or serial number. */
private fun payloadText(data: ByteArray): String = String(data.copyOfRange(5, 5 + u8(data, 1)), Charsets.UTF_8)

/**
 * The whole payload becomes the text, with no trimming of padding or terminators.
 */
fun parseReaderVersion(data: ByteArray): Map<String, String> = mapOf("version" to payloadText(data))

fun parseReaderSerialNumber(data: ByteArray): Map<String, String> = mapOf("serial_number" to payloadText(data))

/**
 * Null when fromRaw does not recognise the model text.
 */
fun parseModel(data: ByteArray): RFIDReaderModel? = RFIDReaderModel.fromRaw(payloadText(data))

fun parseIPv4(data: ByteArray): Map<String, String> {
    return if (data.size > 8) {
        mapOf(
            "ipv4" to "${u8(data, 5)}.${u8(data, 6)}.${u8(data, 7)}.${u8(data, 8)}"
        )
    } else {
        mapOf(
            "ipv4" to "-"
        )
    }
}

/**
 * Six bytes from offset 5 as upper-case hex pairs. Nothing checks the length, so a frame under 11
 * bytes throws.
 */
fun parseMac(data: ByteArray): Map<String, String> {
    val s = String.format(
        "%02X:%02X:%02X:%02X:%02X:%02X",
        u8(data, 5),
        u8(data, 6),
        u8(data, 7),
        u8(data, 8),
        u8(data, 9),
        u8(data, 10)
    )
    return mapOf(
        "mac" to s
    )
}

/**
 * Raw unsigned byte from 0 to 255 with no scaling, as with soh below.
 */
fun parseBatterySoc(data: ByteArray): Map<String, Int> {
    return mapOf(
        "soc" to u8(data, 5)
    )
}

fun parseBatterySoh(data: ByteArray): Map<String, Int> {
    return mapOf(
        "soh" to u8(data, 5)
    )
}

/**
 * One byte only, so the count cannot exceed 255.
 */
fun parseBatteryCycles(data: ByteArray): Map<String, Int> {
    return mapOf(
        "cycles" to u8(data, 5)
    )
}

/**
 * Raises an error on any nonzero status or detail byte. Otherwise a payload length of 2 is one
 * flag, and any other length is a counted list of code/value pairs. A list payload is 1 + 2 ×
 * count, which is always odd, so it never clashes with the single-flag case.
 */
fun parseFeatureFlags(data: ByteArray): Any {
    require(data.size >= 6) { "Feature flag response is truncated" }

    // Both bytes must be zero for success; a nonzero status alone is enough to fail.
    val status = u8(data, 3)
    val detail = u8(data, 4).toUByte()
    if (status != 0 || detail != 0u.toUByte()) {
        // The size check above means byte 5 always exists here, so the flag is never null.
        val failedFlag = data.getOrNull(5)?.toUByte()
        val reason = when (detail) {
            1u.toUByte() -> "invalid feature flag code"
            2u.toUByte() -> "invalid feature flag value"
            3u.toUByte() -> "reader could not allocate the response"
            else -> "reader returned status 0x%02X%02X".format(status, detail.toInt())
        }
        // Detail codes 1 to 3 get a fixed reason, and any other pair is shown in hex; status 0x01
        // with detail 0x07 reads "reader returned status 0x0107".
        throw IllegalArgumentException("Feature flag operation failed: $reason (flag=$failedFlag)")
    }

    val payloadLength = u8(data, 1)
    return when (payloadLength) {
        // A flag counts as enabled only when its value byte is exactly 1; any other value reads as
        // disabled.
        2 -> RFIDReaderFeatureFlagState(
            rawCode = data[5].toUByte(),
            enabled = u8(data, 6) == 1
        )
        else -> {
            // Byte 5 is the number of pairs, and the pairs start at byte 6.
            val count = u8(data, 5)
            // Example: count 2 needs a payload length of 5 and a frame of at least 10 bytes, with
            // pairs at bytes 6–7 and 8–9.
            require(payloadLength == 1 + count * 2) { "Feature flag list has an invalid payload length" }
            require(data.size >= 6 + count * 2) { "Feature flag list is truncated" }
            RFIDReaderFeatureFlags(List(count) { index ->
                val offset = 6 + index * 2
                RFIDReaderFeatureFlagState(
                    rawCode = data[offset].toUByte(),
                    enabled = u8(data, offset + 1) == 1
                )
            })
        }
    }
}

/**
 * Four 4-byte fields copied from bytes 5 to 20 without decoding, so the frame must be at least 21
 * bytes.
 */
fun parseVersion(data: ByteArray): RFIDReaderVersion {
    return RFIDReaderVersion(
        bootloaderVersion = data.copyOfRange(5, 9),
        hardwareVersion = data.copyOfRange(9, 13),
        firmwareDate = data.copyOfRange(13, 17),
        firmwareVersion = data.copyOfRange(17, 21)
    )
}

/**
 * A 4-byte year from bytes 5–8 and an 8-byte serial from bytes 9–16; the frame needs at least 17
 * bytes.
 */
fun parseSerialNumber(data: ByteArray): RFIDReaderSerialNumber {
    return RFIDReaderSerialNumber(
        year = data.copyOfRange(5, 9),
        serialNumber = data.copyOfRange(9, 17)
    )
}

/**
 * The frame is not inspected; the reply's arrival alone yields the acknowledgement. The next four
 * set replies work the same way.
 */
fun parseSetAntennaPortsRes(data: ByteArray): RFIDReaderCommandAcknowledgement =
    RFIDReaderCommandAcknowledgement("Antenna configuration")

fun parseSetFreqHoppingRes(data: ByteArray): RFIDReaderCommandAcknowledgement =
    RFIDReaderCommandAcknowledgement("Frequency hopping")

fun parseSetRegionRes(data: ByteArray): RFIDReaderCommandAcknowledgement =
    RFIDReaderCommandAcknowledgement("Region")

fun parseSetReaderConfigRes(data: ByteArray): RFIDReaderCommandAcknowledgement =
    RFIDReaderCommandAcknowledgement("Reader configuration")

fun parseSetProtocolConfigRes(data: ByteArray): RFIDReaderCommandAcknowledgement =
    RFIDReaderCommandAcknowledgement("Protocol configuration")

/**
 * The hopping table as the list of frequencies, each 4 bytes big-endian, in the order setFreqHopping
 * writes them.
 */
fun parseFreqHopping(data: ByteArray): Map<String, List<Long>> =
    mapOf("frequencies" to List(u8(data, 1) / 4) { i ->
        (u16(data, 5 + 4 * i).toLong() shl 16) or u16(data, 7 + 4 * i).toLong()
    })

/**
 * Null when the region code is unknown.
 */
fun parseRegion(data: ByteArray): RFIDReaderRegion? {
    return RFIDReaderRegion.fromRaw(u8(data, 5).toUByte())
}

/**
 * Byte 5 is skipped, byte 6 is the configuration code and byte 7 is a flag that is true only when
 * it equals 1. An unknown code returns null for the whole pair through the inner return.
 */
fun parseReaderConfig(data: ByteArray): Pair<RFIDReaderConfiguration, Boolean>? {
    return Pair(
        RFIDReaderConfiguration.fromRaw(u8(data, 6).toUByte()) ?: return null,
        u8(data, 7) == 1
    )
}

/**
 * The payload holds one leading byte, skipped here, followed by 5-byte records: port number, read
 * power and write power, each power big-endian.
 */
fun parseAntennaPorts(data: ByteArray): List<RFIDReaderAntennaPort> {
    val data_len = u8(data, 1)
    val buffer_len = data_len - 1
    // Example: payload length 11 leaves 10 bytes, which is two ports at offsets 6 and 11. A length
    // of 1 gives an empty list, and a length of 0 gives -1, which fails here because -1 % 5 is -1.
    if (buffer_len % 5 != 0) throw IllegalArgumentException("parseAntennaPorts: invalid payload")

    val ports = mutableListOf<RFIDReaderAntennaPort>()
    var offset = 6
    val dataEnd = offset + buffer_len
    while (offset + 5 <= dataEnd) {
        val number = u8(data, offset).toUByte()
        val read = (u8(data, offset + 1).shl(8)).or(u8(data, offset + 2)).toUShort()
        val write = (u8(data, offset + 3).shl(8)).or(u8(data, offset + 4)).toUShort()
        ports.add(
            RFIDReaderAntennaPort(
                number = number,
                readPower = read,
                writePower = write
            )
        )
        offset += 5
    }

    return ports
}

/**
 * Byte 6 selects the parameter and bytes 7 to 8 carry its value; a parameter code not listed here
 * returns null.
 */
fun parseProtocolConfig(data: ByteArray): Any? {
    val parameter = u8(data, 6)
    return when (parameter) {
        0 -> RFIDReaderSession.fromRaw(u8(data, 7).toUByte())
        // Byte 7 selects which pair of targets applies and byte 8 picks within the pair. Bytes 1
        // then 1 give B, and 0 then 1 give BA.
        1 -> {
            val option = u8(data, 7)
            val value = u8(data, 8)
            when (option) {
                0 -> if (value == 0) RFIDReaderTarget.AB else RFIDReaderTarget.BA
                1 -> if (value == 0) RFIDReaderTarget.A else RFIDReaderTarget.B
                else -> null
            }
        }
        2 -> RFIDReaderRFMode.fromRaw(u8(data, 7).toUByte())
        // An option byte of 0 means dynamic Q; any other option takes byte 8 as the static Q
        // value.
        18 -> {
            val option = u8(data, 7)
            if (option == 0) RFIDReaderQ.DynamicQ
            else RFIDReaderQ.StaticQ(u8(data, 8).toUByte())
        }
        else -> null
    }
}

/**
 * Bytes 6 to size − 4 hold the EPC, and the last four bytes are never part of it. If option byte 5
 * is nonzero, a 16-bit metadata mask comes first and then the fields its bits select.
 */
fun parseSingleTag(data: ByteArray): Any {
    val option = u8(data, 5)
    if (option == 0) {
        val resp = data.copyOfRange(6, data.size - 4)
        // epcLen wraps past 255 because the size is narrowed to UByte.
        return RFIDTag(null, null, null, null, null, null, resp.size.toUByte(), null, resp)
    } else {
        var idxPtr = 6
        val mask = u16(data, idxPtr)
        idxPtr += 2
        var rssi: Int? = null
        var antennaID: UByte? = null
        var frequency: ByteArray? = null
        var timestamp: ByteArray? = null
        var phase: RFIDTagPhase? = null
        var dataLen: UShort? = null

        // Fields are read in this fixed order, each only when its mask bit is set, so the order of
        // these checks must follow the frame layout. Here one read-count byte is passed over.
        if (RFIDReaderTagMetadata.RETURN_READ_COUNT.rawValue.toInt() and mask > 0) {
            // Skip this field!
            idxPtr += 1
        }
        if (RFIDReaderTagMetadata.RETURN_RSSI.rawValue.toInt() and mask > 0) {
            // Read signed, without u8, so a byte of 0xC0 gives -64.
            rssi = data[idxPtr].toInt()
            idxPtr += 1
        }
        if (RFIDReaderTagMetadata.RETURN_ANTENNA_ID.rawValue.toInt() and mask > 0) {
            antennaID = data[idxPtr].toUByte()
            idxPtr += 1
        }
        if (RFIDReaderTagMetadata.RETURN_FREQUENCY.rawValue.toInt() and mask > 0) {
            // Frequency is 3 bytes and timestamp is 4; both are kept as raw bytes.
            frequency = data.copyOfRange(idxPtr, idxPtr + 3)
            idxPtr += 3
        }
        if (RFIDReaderTagMetadata.RETURN_TIMESTAMP.rawValue.toInt() and mask > 0) {
            timestamp = data.copyOfRange(idxPtr, idxPtr + 4)
            idxPtr += 4
        }
        if (RFIDReaderTagMetadata.RETURN_PHASE_VALUE.rawValue.toInt() and mask > 0) {
            phase = RFIDTagPhase(u16(data, idxPtr).toUShort())
            idxPtr += 2
        }
        if (RFIDReaderTagMetadata.RETURN_DATA_LEN.rawValue.toInt() and mask > 0) {
            dataLen = u16(data, idxPtr).toUShort()
            idxPtr += 2
        }
        // Whatever follows the last selected field, up to four bytes before the end, becomes the
        // EPC. tagDataLen is only recorded and does not limit this range.
        val resp = data.copyOfRange(idxPtr, data.size - 4)
        return RFIDTag(
            rssi = rssi,
            antennaID = antennaID,
            frequency = frequency,
            timestamp = timestamp,
            phase = phase,
            tagDataLen = dataLen,
            epcLen = resp.size.toUByte(),
            pc = null,
            epc = resp
        )
    }
}

/**
 * Shared by the EPC write and data write replies; the frame is not read.
 */
fun parseWriteTagRes(data: ByteArray): RFIDReaderCommandAcknowledgement =
    RFIDReaderCommandAcknowledgement("Tag write")

/**
 * One unsigned byte, so values run from 0 to 255 and never come out negative.
 */
fun parseTemperature(data: ByteArray): Map<String, Int> {
    return mapOf(
        "temperature" to u8(data, 5)
    )
}

/**
 * Parsers for the controller's own replies, keyed by command code, and each one gets the whole
 * frame. mapOf keeps the last entry for a repeated key, so an imported constant equal to a literal
 * here would replace the earlier parser. The lambdas ignore the frame and only acknowledge.
 */
val messageParser = mapOf<UByte, (ByteArray) -> Any?>(
    0x01.toUByte() to ::parseCommMode,
    0x02.toUByte() to ::parseTime,
    0x03.toUByte() to ::parseNetworkSSIDResponse,
    0x04.toUByte() to ::parseNetworkPasswordResponse,
    0x05.toUByte() to ::parseNotificationResponse,
    0x08.toUByte() to ::parseDeviceNameResponse,

    0xA1.toUByte() to ::parseIPv4,
    0xA2.toUByte() to ::parseMac,

    0xBA.toUByte() to ::parseBatterySoc,
    0xBB.toUByte() to ::parseBatterySoh,
    0xBC.toUByte() to ::parseBatteryCycles,
    0xE0.toUByte() to ::parseFeatureFlags,

    CONTROLLER_GET_VERSION.toUByte() to ::parseReaderVersion,
    CONTROLLER_GET_SERIAL_NUMBER.toUByte() to ::parseReaderSerialNumber,
    CONTROLLER_GET_MODEL.toUByte() to ::parseModel,
    CONTROLLER_FACTORY_RESET.toUByte() to { RFIDReaderCommandAcknowledgement("Factory reset") },
    CONTROLLER_REBOOT.toUByte() to { RFIDReaderCommandAcknowledgement("Reboot") },
    0xFF.toUByte() to { RFIDReaderCommandAcknowledgement("Firmware update") },
)

/**
 * Parsers for the radio module's replies; version and firmware boot replies share one layout, and
 * so do single-tag inventory and tag-data reads.
 */
val moduleMessageParser = mapOf<UByte, (ByteArray) -> Any?>(
    GET_VERSION.toUByte() to ::parseVersion,
    BOOT_FIRMWARE.toUByte() to ::parseVersion,
    GET_SERIAL_NUMBER.toUByte() to ::parseSerialNumber,

    SET_ANTENNA_PORTS.toUByte() to ::parseSetAntennaPortsRes,
    SET_FREQUENCY_HOPPING.toUByte() to ::parseSetFreqHoppingRes,
    SET_CURRENT_REGION.toUByte() to ::parseSetRegionRes,
    SET_READER_CONFIGURATION.toUByte() to ::parseSetReaderConfigRes,
    SET_PROTOCOL_CONFIGURATION.toUByte() to ::parseSetProtocolConfigRes,

    GET_ANTENNA_PORTS.toUByte() to ::parseAntennaPorts,
    GET_FREQUENCY_HOPPING.toUByte() to ::parseFreqHopping,
    GET_CURRENT_REGION.toUByte() to ::parseRegion,
    GET_READER_CONFIGURATION.toUByte() to ::parseReaderConfig,
    GET_PROTOCOL_CONFIGURATION.toUByte() to ::parseProtocolConfig,

    SINGLE_TAG_INVENTORY.toUByte() to ::parseSingleTag,
    READ_TAG_DATA.toUByte() to ::parseSingleTag,

    WRITE_TAG_EPC.toUByte() to ::parseWriteTagRes,
    WRITE_TAG_DATA.toUByte() to ::parseWriteTagRes,

    GET_CURRENT_TEMPERATURE.toUByte() to ::parseTemperature,
)
