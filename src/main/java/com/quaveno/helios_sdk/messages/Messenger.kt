/*
 * Builds the byte commands the SDK sends to the RFID reader, one value or builder function per
 * command; it sends nothing and keeps no mutable state. There are two frame layouts. Controller
 * commands are [0x00][payload length][opcode][payload] with no checksum. Module commands are
 * [0xFF][data length][opcode][data] followed by two bytes of calcCRC taken over every byte before
 * them. The baud-rate and asynchronous-inventory builders place a sub-command after
 * moduletechHeader and close it with a one-byte sub CRC and MODULETECH_TERMINATOR before the outer
 * CRC; variable-length builders write 0x00 as the length and patch index 1 once the body is
 * complete.
 */
package com.quaveno.helios_sdk.messages

import com.quaveno.helios_sdk.RFIDReaderAntennaPort
import com.quaveno.helios_sdk.RFIDReaderBaudRate
import com.quaveno.helios_sdk.RFIDReaderCommMode
import com.quaveno.helios_sdk.RFIDReaderConfiguration
import com.quaveno.helios_sdk.RFIDReaderFeatureFlag
import com.quaveno.helios_sdk.RFIDReaderNotificationType
import com.quaveno.helios_sdk.RFIDReaderQ
import com.quaveno.helios_sdk.RFIDReaderRFMode
import com.quaveno.helios_sdk.RFIDReaderRegion
import com.quaveno.helios_sdk.RFIDReaderSession
import com.quaveno.helios_sdk.RFIDReaderTagMetadata
import com.quaveno.helios_sdk.RFIDReaderTagSingulationData
import com.quaveno.helios_sdk.RFIDReaderTagSingulationFlag
import com.quaveno.helios_sdk.RFIDReaderTarget
import com.quaveno.helios_sdk.RFIDTagMemoryBank
import com.quaveno.helios_sdk.calcCRC
import com.quaveno.helios_sdk.getSubCRC
import com.quaveno.helios_sdk.int2Bytes
import com.quaveno.helios_sdk.constants.ASYNCHRONOUS_INVENTORY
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
import com.quaveno.helios_sdk.constants.HEARTBEAT_PREFIX
import com.quaveno.helios_sdk.constants.MODULETECH_TERMINATOR
import com.quaveno.helios_sdk.constants.READ_TAG_DATA
import com.quaveno.helios_sdk.constants.SET_ANTENNA_PORTS
import com.quaveno.helios_sdk.constants.SET_CURRENT_REGION
import com.quaveno.helios_sdk.constants.SET_FREQUENCY_HOPPING
import com.quaveno.helios_sdk.constants.SET_PROTOCOL_CONFIGURATION
import com.quaveno.helios_sdk.constants.SET_READER_CONFIGURATION
import com.quaveno.helios_sdk.constants.SINGLE_TAG_INVENTORY
import com.quaveno.helios_sdk.constants.WRITE_TAG_DATA
import com.quaveno.helios_sdk.constants.WRITE_TAG_EPC
import com.quaveno.helios_sdk.constants.MODULETECH_PREAMBLE

/**
 * Static helper to craft message bytes for commands sent to the reader.
 */
internal object Messenger {
    /**
     * Query the communication mode being used by the device.
     */
    val getCommMode: ByteArray = byteArrayOf(0x00, 0x00, 0x01)

    /**
     * Set the communication mode for the device.
     */
    fun setCommMode(commMode: RFIDReaderCommMode): ByteArray =
        byteArrayOf(0x00, 0x01, 0x01, commMode.rawValue.toByte())

    /**
     * Query the wall clock time from the device.
     */
    val getTime: ByteArray = byteArrayOf()

    /**
     * Obtain the SSID being used to connect to a WiFi network.
     */
    val getNetworkSSID: ByteArray = byteArrayOf(0x00, 0x00, 0x03)

    /**
     * Set the SSID for the WiFi network.
     */
    fun setNetworkSSID(ssid: String): ByteArray {
        // The limit counts characters, but the length byte below counts the encoded bytes of the
        // default UTF-8 encoding, which is larger than the character count for non-ASCII text.
        require(ssid.length <= 31) {
            "SSID cannot be greater than 31 characters"
        }
        // Controller frame with opcode 0x03: a three-character SSID gives 00 03 03 followed by its
        // three bytes, the same opcode the getter uses with an empty payload.
        return byteArrayOf(0x00, ssid.toByteArray().size.toByte(), 0x03) + ssid.toByteArray()
    }

    /**
     * Retrieve the WiFI network password used to connect.
     */
    val getNetworkPassword: ByteArray = byteArrayOf(0x00, 0x00, 0x04)

    /**
     * Set the WiFi network password.
     */
    fun setNetworkPassword(password: String): ByteArray {
        // Same character-count check as the SSID, here with a 64-character limit.
        require(password.length <= 64) {
            "PASSWORD cannot be greater than 64 characters"
        }
        // Password frame under opcode 0x04, laid out as [0x00][encoded byte count][0x04][password
        // bytes], like the SSID frame.
        return byteArrayOf(
            0x00, password.toByteArray().size.toByte(),
            0x04
        ) + password.toByteArray()
    }

    /**
     * Query form of opcode 0x05: length 0x00 and no payload, matching the setter below.
     */
    val getAlertNotificationType: ByteArray = byteArrayOf(0x00, 0x00, 0x05)

    /**
     * Setter form of opcode 0x05: length 0x01 and a single payload byte, the notification type's
     * raw value truncated to a byte.
     */
    fun setAlertNotificationType(notificationType: RFIDReaderNotificationType): ByteArray =
        byteArrayOf(0x00, 0x01, 0x05, notificationType.rawValue.toByte())

    /**
     * Query the firmware information of the device and hardware revision.
     */
    val getVersion: ByteArray = byteArrayOf(0x00, 0x00, CONTROLLER_GET_VERSION)

    /**
     * Obtain the device's serial number.
     */
    val getSerialNumber: ByteArray = byteArrayOf(0x00, 0x00, CONTROLLER_GET_SERIAL_NUMBER)

    /**
     * Query the assigned name of the device.
     */
    val getDeviceName: ByteArray = byteArrayOf(0x00, 0x00, 0x08)

    /**
     * Set the logical name of the device.
     */
    fun setDeviceName(deviceName: String): ByteArray {
        // Same 31-character limit as the SSID, checked on characters rather than on encoded bytes.
        require(deviceName.length <= 31) {
            "deviceName cannot be greater than 31 characters"
        }
        // Name frame under opcode 0x08, the same opcode getDeviceName sends with an empty payload.
        return byteArrayOf(
            0x00, deviceName.toByteArray().size.toByte(),
            0x08
        ) + deviceName.toByteArray()
    }

    /**
     * Retrieve the device's model.
     */
    val getModel: ByteArray = byteArrayOf(0x00, 0x00, CONTROLLER_GET_MODEL)

    /**
     * Obtain the device's IP address when connected over WiFi.
     */
    val getIPv4: ByteArray = byteArrayOf(0x00, 0x00, 0xA1.toByte())

    /**
     * Obtain the device's MAC address when connected over WiFi.
     */
    val getMac: ByteArray = byteArrayOf(0x00, 0x00, 0xA2.toByte())

    /**
     * Obtain the current battery statuses from the device.
     */
    val getBatterySoc: ByteArray = byteArrayOf(0x00, 0x00, 0xBA.toByte())

    /**
     * Obtain the state of health (SoH) from the device.
     *
     * SoH represents the health of the device.
     */
    val getBatterySoh: ByteArray = byteArrayOf(0x00, 0x00, 0xBB.toByte())

    /**
     * Obtain the cycles of the battery.
     */
    val getBatteryCycles: ByteArray = byteArrayOf(0x00, 0x00, 0xBC.toByte())

    /**
     * Set the baud rate.
     */
    fun setBaudRate(baudRate: RFIDReaderBaudRate): ByteArray {
        // The sub-command body is only the baud rate, written as four bytes by int2Bytes.
        val body = byteArrayOf() + int2Bytes(baudRate.rawValue, 4)
        // The sub CRC covers only the sub command, not the header
        val crc1 = getSubCRC(body)
        // The outer length byte is the fixed value 0x14 rather than one computed from the body;
        // the sub CRC is narrowed to its low byte before the terminator.
        val message = byteArrayOf(0xFF.toByte(), 0x14.toByte()) + moduletechHeader() + body +
                byteArrayOf(crc1.toByte(), MODULETECH_TERMINATOR)
        // The outer CRC is computed last, so it also covers the sub CRC byte and the terminator.
        return message + int2Bytes(calcCRC(message), 2)
    }

    /**
     * Perform a soft-reset of the device, resetting to factory default settings.
     */
    val performFactoryReset: ByteArray = byteArrayOf(0x00, 0x00, CONTROLLER_FACTORY_RESET)

    /**
     * Command to perform a reboot of the device.
     */
    val performReboot: ByteArray = byteArrayOf(0x00, 0x00, CONTROLLER_REBOOT)

    /**
     * Obtain the current status of device-specific feature flags from its firmware.
     */
    val getFeatureFlags: ByteArray = byteArrayOf(0x00, 0x00, 0xE0.toByte())

    /**
     * Obtain the current status of a specific device feature.
     *
     * @param featureFlag [RFIDReaderFeatureFlag] The command parameter is the feature flag name.
     * @return Translated byte array command.
     */
    fun getFeatureFlag(featureFlag: RFIDReaderFeatureFlag): ByteArray =
        byteArrayOf(0x00, 0x01, 0xE0.toByte(), featureFlag.rawValue.toByte())

    /**
     * Set the status of a specific device feature.
     *
     * @param featureFlag [RFIDReaderFeatureFlag] The command parameter is the feature flag name.
     * @param enabled [Boolean] a boolean indicating whether or not the feature should be enabled or disabled.
     * @return Translated byte array command.
     */
    fun setFeatureFlag(featureFlag: RFIDReaderFeatureFlag, enabled: Boolean): ByteArray =
        byteArrayOf(0x00, 0x02, 0xE0.toByte(), featureFlag.rawValue.toByte(), (if (enabled) 1 else 0).toByte())

    /**
     * Clears any user-set override for the specified feature, causing the device to resume its default behavior for that feature.
     *
     * @param featureFlag [RFIDReaderFeatureFlag] Specify the feature to clear.
     * @return Translated byte array command.
     */
    fun clearFeatureFlagOverride(featureFlag: RFIDReaderFeatureFlag): ByteArray =
        byteArrayOf(0x00, 0x02, 0xE0.toByte(), featureFlag.rawValue.toByte(), 0xFF.toByte())

    /**
     * Begin an OTA firmware update process.
     *
     * @param version [String] the firmware version to update to.
     * @return Translated byte array command.
     */
    fun performOTA(version: String): ByteArray = byteArrayOf(
        0x00,
        version.toByteArray().size.toByte(),
        0xFF.toByte()
    ) + version.toByteArray()

    // ─── Streaming OTA (chunked, with SHA-256 integrity) ────────
    //
    //   BEGIN (0xF0): [0x00][len][0xF0][image_size: 4 LE][sha256: 32][version: UTF-8]

    /** Streaming OTA command opcodes. */
    const val STREAMING_OTA_CMD_BEGIN: Int = 0xF0
    /**
     * DATA, END and ABORT follow BEGIN as consecutive opcodes, and every streaming frame is a
     * controller frame starting with 0x00.
     */
    const val STREAMING_OTA_CMD_DATA:  Int = 0xF1
    const val STREAMING_OTA_CMD_END:   Int = 0xF2
    const val STREAMING_OTA_CMD_ABORT: Int = 0xF3

    /** Protocol byte of Gen2 in protocol configuration commands, as setQ writes it. */
    private const val GEN2_PROTOCOL: Byte = 0x05
    /** Option byte of the antenna port records [port][read power][write power]. */
    private const val ANTENNA_POWER_OPTION: Byte = 0x03

    /**
     * Build the BEGIN command for a streaming OTA session.
     *
     * @param imageSize firmware image size in bytes.
     * @param sha256 32-byte SHA-256 of the image.
     * @param version firmware version tag.
     */
    fun streamingOTABegin(imageSize: UInt, sha256: ByteArray, version: String): ByteArray {
        // The hash is copied into the frame as is, so its size is checked first to keep the
        // payload layout fixed.
        require(sha256.size == 32) { "sha256 must be 32 bytes" }
        // The version is sent as its encoded bytes after the hash, with no terminator of its own,
        // so its end is known only from the length byte.
        val versionBytes = version.toByteArray()
        // Counts the payload after the opcode: a 10-byte version tag gives 4 + 32 + 10 = 46.
        val contentLen = 4 /*imageSize*/ + sha256.size + versionBytes.size
        // The length is a single byte, so with 36 fixed bytes the version tag may hold at most 219
        // bytes.
        require(contentLen <= 255) { "BEGIN payload too large; shorten the version tag" }
        // The image size is split by shifts into little-endian order, independent of int2Bytes:
        // 0x00012345 becomes 45 23 01 00.
        return byteArrayOf(0x00, contentLen.toByte(), STREAMING_OTA_CMD_BEGIN.toByte()) +
                byteArrayOf(
                    (imageSize and 0xFFu).toByte(),
                    ((imageSize shr 8) and 0xFFu).toByte(),
                    ((imageSize shr 16) and 0xFFu).toByte(),
                    ((imageSize shr 24) and 0xFFu).toByte(),
                ) +
                sha256 +
                versionBytes
    }

    /**
     * Build a DATA chunk frame.
     *
     * @param seq chunk sequence number.
     * @param chunk bytes for this slice of the image.
     * @throws IllegalArgumentException if [chunk]'s size exceeds 65535.
     */
    fun streamingOTAData(seq: UShort, chunk: ByteArray): ByteArray {
        // The chunk length field is two bytes wide, so 65535 is the largest size it can carry; an
        // empty chunk is accepted and gives a length of zero.
        if (chunk.size > 0xFFFF) {
            throw IllegalArgumentException("OTA chunk cannot exceed 65535 bytes")
        }
        // DATA: [0x00][0x04][0xF1][seq: 2 LE][chunk length: 2 LE][chunk]; the length byte counts the
        // two header fields, and the chunk length field the image bytes after them.
        val chunkLength = chunk.size
        // Both fields are little-endian: sequence 258 becomes 02 01 and a 1024-byte chunk gives a
        // length field of 00 04, followed by the chunk itself.
        return byteArrayOf(
            0x00, 0x04, STREAMING_OTA_CMD_DATA.toByte(),
            (seq.toInt() and 0xFF).toByte(), (seq.toInt() shr 8).toByte(),
            (chunkLength and 0xFF).toByte(), (chunkLength shr 8).toByte(),
        ) + chunk
    }

    /** Build the END command. */
    val streamingOTAEnd: ByteArray = byteArrayOf(0x00, 0x00, STREAMING_OTA_CMD_END.toByte())

    /** Build the ABORT command. */
    val streamingOTAAbort: ByteArray = byteArrayOf(0x00, 0x00, STREAMING_OTA_CMD_ABORT.toByte())

    /**
     * Adds no header; the caller passes a complete frame, and with calculateCRC set the two CRC
     * bytes over the whole of cmd are appended.
     */
    fun sendRawCmd(cmd: ByteArray, calculateCRC: Boolean = true): ByteArray {
        if (!calculateCRC) return cmd
        val crc = calcCRC(cmd)
        return cmd + int2Bytes(crc, 2)
    }

    /**
     * Module query with no data: 0xFF, length 0x00, opcode, then two CRC bytes; the serial number,
     * boot, region, hopping and temperature builders below use the same five-byte layout.
     */
    fun getHWVersion(): ByteArray {
        val body = byteArrayOf(0xFF.toByte(), 0x00, GET_VERSION)
        return body + int2Bytes(calcCRC(body), 2)
    }

    /**
     * Zero-length module query using GET_SERIAL_NUMBER, distinct from the controller query
     * getSerialNumber.
     */
    fun getHWSerialNumber(): ByteArray {
        val body = byteArrayOf(0xFF.toByte(), 0x00, GET_SERIAL_NUMBER)
        return body + int2Bytes(calcCRC(body), 2)
    }

    /**
     * Zero-length module command using BOOT_FIRMWARE.
     */
    fun bootFirmware(): ByteArray {
        val body = byteArrayOf(0xFF.toByte(), 0x00, BOOT_FIRMWARE)
        return body + int2Bytes(calcCRC(body), 2)
    }

    /**
     * Zero-length module query for the current region.
     */
    fun getRegion(): ByteArray {
        val body = byteArrayOf(0xFF.toByte(), 0x00, GET_CURRENT_REGION)
        return body + int2Bytes(calcCRC(body), 2)
    }

    /**
     * One data byte, the region's raw value, so the length byte is 0x01.
     */
    fun setRegion(region: RFIDReaderRegion): ByteArray {
        val body = byteArrayOf(0xFF.toByte(), 0x01, SET_CURRENT_REGION, region.rawValue.toByte())
        return body + int2Bytes(calcCRC(body), 2)
    }

    /**
     * Zero-length module query for the frequency hopping table.
     */
    fun getFreqHopping(): ByteArray {
        val body = byteArrayOf(0xFF.toByte(), 0x00, GET_FREQUENCY_HOPPING)
        return body + int2Bytes(calcCRC(body), 2)
    }

    /**
     * An empty array yields an empty byte array rather than a frame; each frequency takes four
     * bytes, so three frequencies give a length byte of 0x0C.
     */
    fun setFreqHopping(frequencies: IntArray): ByteArray {
        if (frequencies.isEmpty()) return ByteArray(0)
        var freqBytes = byteArrayOf()
        for (freq in frequencies) {
            freqBytes += int2Bytes(freq, 4)
        }
        // The length byte is the size of the frequency bytes only, not counting the opcode or CRC.
        val body = byteArrayOf(0xFF.toByte(), freqBytes.size.toByte(), SET_FREQUENCY_HOPPING) + freqBytes
        return body + int2Bytes(calcCRC(body), 2)
    }

    /**
     * The single data byte is the option selecting the [port][read power][write power] record
     * layout in the reply.
     */
    fun getAntennaPorts(): ByteArray {
        val body = byteArrayOf(0xFF.toByte(), 0x01, GET_ANTENNA_PORTS, ANTENNA_POWER_OPTION)
        return body + int2Bytes(calcCRC(body), 2)
    }

    /**
     * The count starts at 1 for the option byte; each port then adds five bytes, so two ports give
     * a length of 11 and an empty list a length of 1.
     */
    fun setAntennaPorts(antennaPorts: List<RFIDReaderAntennaPort>): ByteArray {
        var dataLen = 1
        // Index 1 holds a placeholder until every port record has been appended.
        var body = byteArrayOf(0xFF.toByte(), 0x00, SET_ANTENNA_PORTS, ANTENNA_POWER_OPTION)
        for (port in antennaPorts) {
            dataLen += 5
            body += byteArrayOf(port.number.toByte())
            body += int2Bytes(port.readPower, 2)
            body += int2Bytes(port.writePower, 2)
        }
        // Length byte at index 1 is patched once the body is complete
        body[1] = dataLen.toByte()
        // The CRC is computed after the length patch so that it covers the final length byte.
        return body + int2Bytes(calcCRC(body), 2)
    }


    /**
     * Builds the EPC write frame: timeout, option byte, then either a single zero byte or the
     * password and select fields, then the new EPC.
     */
    fun writeTagEPC(
        tagEPC: ByteArray,
        timeout: UShort,
        password: UInt? = null,
        tsFlag: RFIDReaderTagSingulationFlag? = null,
        tsData: RFIDReaderTagSingulationData? = null
    ): ByteArray {
        // Starts at 2 to count the two timeout bytes already placed in the body.
        var dataLen = 2
        var body = byteArrayOf(0xFF.toByte(), 0x00, WRITE_TAG_EPC) + int2Bytes(timeout, 2)

        // The option stays zero unless both a flag and its data are given; a flag without data, or
        // data without a flag, leaves it zero.
        var option: Int = 0x0000
        if (tsFlag != null && tsData != null) {
            option = option xor tsFlag.rawValue.toInt()
        }

        // Counts the option byte appended next.
        dataLen++
        body += byteArrayOf(option.toByte())

        // With no singulation a single zero byte follows the option in place of the password and
        // select fields.
        if (option == 0) {
            dataLen++
            body += byteArrayOf(0x00)
        } else {
            // The four password bytes are always written in this branch, as zero when no password
            // is given.
            dataLen += 4
            body += int2Bytes(password ?: 0u, 4)
            if (tsData != null) {
                // The select address is appended as given but always counted as four bytes in the
                // length.
                tsData.selectAddress?.let {
                    dataLen += 4
                    body += it
                }
            }
            // The select length bytes and the select data are written only when the length field
            // is non-empty, and both are counted at their actual sizes.
            if (tsData != null && tsData.selectDataLength.isNotEmpty()) {
                dataLen += tsData.selectDataLength.size
                body += tsData.selectDataLength
                dataLen += tsData.selectData.size
                body += tsData.selectData
            }
        }
        // The EPC comes last: with no singulation a 12-byte EPC gives 2 + 1 + 1 + 12 = 16.
        dataLen += tagEPC.size
        body += tagEPC
        // Patched after all fields are known; the value is truncated to a byte.
        body[1] = dataLen.toByte()
        return body + int2Bytes(calcCRC(body), 2)
    }

    /**
     * Builds the tag write frame, optionally followed by a read-back of another memory bank after
     * the write.
     */
    fun writeTag(
        timeout: UShort,
        writeReadFlag: Boolean? = false,
        tsFlag: RFIDReaderTagSingulationFlag? = null,
        writeAddress: UInt,
        writeMemoryBank: RFIDTagMemoryBank,
        password: UInt? = null,
        tsData: RFIDReaderTagSingulationData? = null,
        writeData: ByteArray,
        readBank: RFIDTagMemoryBank? = null,
        readAddress: UInt? = null,
        readLength: UByte? = null
    ): ByteArray {
        // A read-back request missing its bank, address or length returns an empty array instead
        // of a frame.
        if (writeReadFlag == true && (readBank == null || readAddress == null || readLength == null)) {
            return ByteArray(0)
        }

        // Starts at 2 for the timeout bytes.
        var dataLen = 2
        var body = byteArrayOf(0xFF.toByte(), 0x00, WRITE_TAG_DATA) + int2Bytes(timeout, 2)

        // The write-read marker byte 0x01 goes between the timeout and the option only when
        // read-back is requested; a null flag counts as false.
        if (writeReadFlag == true) {
            body += byteArrayOf(0x01)
            dataLen++
        }

        // A missing flag falls back to the raw value of NONE.
        val option: Int = tsFlag?.rawValue?.toInt() ?: RFIDReaderTagSingulationFlag.NONE.rawValue.toInt()
        body += byteArrayOf(option.toByte())
        // Counts the option byte.
        dataLen++
        body += int2Bytes(writeAddress, 4)
        body += byteArrayOf(writeMemoryBank.rawValue.toByte())
        // Five bytes: four for the address and one for the bank.
        dataLen += 5

        // The password is added only when the option byte is nonzero, as zero when none is given.
        if (option != 0) {
            body += int2Bytes(password ?: 0u, 4)
            dataLen += 4
        }
        // The select address is counted as four bytes whatever its actual size.
        if (tsData != null) {
            tsData.selectAddress?.let {
                dataLen += 4
                body += it
            }
        }
        // The select fields are written only when the select length is non-empty.
        if (tsData != null && tsData.selectDataLength.isNotEmpty()) {
            dataLen += tsData.selectDataLength.size
            body += tsData.selectDataLength
            dataLen += tsData.selectData.size
            body += tsData.selectData
        }
        // The write data follows the singulation fields and precedes any read-back trailer.
        body += writeData
        dataLen += writeData.size
        // The early return makes the three read parameters non-null here; the trailer is bank,
        // four-byte address and length, six bytes.
        if (writeReadFlag == true) {
            body += byteArrayOf(readBank!!.rawValue.toByte())
            body += int2Bytes(readAddress!!, 4)
            body += byteArrayOf(readLength!!.toByte())
            dataLen += 6
        }
        // With no read-back, a zero option and four bytes of data the length is 2 + 1 + 5 + 4 =
        // 12.
        body[1] = dataLen.toByte()
        return body + int2Bytes(calcCRC(body), 2)
    }

    /**
     * Builds the tag memory read frame: timeout, option, optional metadata mask, bank, address,
     * word count, then password and select fields.
     */
    fun readTagMemoryBank(
        timeout: UShort,
        tsFlag: RFIDReaderTagSingulationFlag? = null,
        metadata: List<RFIDReaderTagMetadata>? = null,
        memoryBank: RFIDTagMemoryBank,
        readAddress: UInt,
        wordCount: Byte,
        password: UInt? = null,
        tsData: RFIDReaderTagSingulationData? = null
    ): ByteArray {
        // Starts at 3 for the two timeout bytes and the option byte.
        var dataLen = 3
        // A missing flag falls back to the raw value of NONE.
        val option: Int = tsFlag?.rawValue?.toInt() ?: RFIDReaderTagSingulationFlag.NONE.rawValue.toInt()

        // Build metadata
        var metaDataFlag: UShort = 0x0000u
        // Flags are combined with xor, so distinct flags merge bit by bit, but a flag listed twice
        // cancels out.
        if (metadata != null) {
            for (tm in metadata) {
                metaDataFlag = metaDataFlag xor tm.rawValue
            }
        }
        // The length byte starts as a placeholder and is patched at the end.
        var body = byteArrayOf(0xFF.toByte(), 0x00, READ_TAG_DATA) + int2Bytes(timeout, 2)
        // Option bit 0x10 announces the metadata flags that follow it.
        body += byteArrayOf((if (metadata != null) option or 0x10 else option).toByte())
        // A non-null list, even an empty one, sets bit 0x10 and adds the two-byte mask, which is
        // then zero.
        if (metadata != null) {
            body += int2Bytes(metaDataFlag.toLong(), 2)
            dataLen += 2
        }
        // Bank, four-byte address and word count form the fixed six-byte read target.
        body += byteArrayOf(memoryBank.rawValue.toByte())
        body += int2Bytes(readAddress, 4)
        body += byteArrayOf(wordCount)
        // Six bytes: one for the bank, four for the address and one for the word count.
        dataLen += 6

        // This test uses the option without the metadata bit, so metadata alone adds no password.
        if (option != 0) {
            body += int2Bytes(password ?: 0u, 4)
            dataLen += 4
        }
        // The select address is counted as four bytes whatever its actual size.
        if (tsData != null) {
            tsData.selectAddress?.let {
                dataLen += 4
                body += it
            }
        }
        // The select fields are written only when the select length is non-empty.
        if (tsData != null) {
            if (tsData.selectDataLength.isNotEmpty()) {
                dataLen += tsData.selectDataLength.size
                body += tsData.selectDataLength
                dataLen += tsData.selectData.size
                body += tsData.selectData
            }
        }

        // With no metadata and a zero option the length is 3 + 6 = 9.
        body[1] = dataLen.toByte()
        return body + int2Bytes(calcCRC(body), 2)
    }

    /**
     * Builds the single-tag inventory frame; the only singulation accepted is an EPC filter.
     */
    fun singleTagInventory(
        timeout: UShort,
        metadata: List<RFIDReaderTagMetadata>? = null,
        tsFlag: RFIDReaderTagSingulationFlag? = null,
        tsData: RFIDReaderTagSingulationData? = null
    ): ByteArray {
        // Starts at 3 for the timeout and the option byte.
        var dataLen = 3
        var option: Int = 0x00
        var body = byteArrayOf(0xFF.toByte(), 0x00, SINGLE_TAG_INVENTORY) + int2Bytes(timeout, 2)

        // Build metadata
        var metaDataFlag: UShort = 0x0000u
        // Bit 0x10 marks metadata whenever a list is given; the flags merge with xor, as in the
        // read frame.
        if (metadata != null) {
            option = option xor 0x10
            for (tm in metadata) {
                metaDataFlag = metaDataFlag xor tm.rawValue
            }
        }

        // A flag is honored only together with data; FILTER_EPC without select length bytes throws
        // IllegalArgumentException, and any other flag throws IllegalStateException.
        if (tsFlag != null && tsData != null) {
            when(tsFlag) {
                RFIDReaderTagSingulationFlag.FILTER_EPC -> {
                    if (tsData.selectDataLength.isEmpty()) {
                        throw IllegalArgumentException("FILTER_EPC requires selectDataLength & selectData")
                    }
                    option = option xor tsFlag.rawValue.toInt()
                }
                else -> throw IllegalStateException("unhandled tag singulation flag ($tsFlag) for singleTagInventory")
            }
        }

        // The option byte is written only after both the metadata and the filter bits are settled.
        body += byteArrayOf(option.toByte())

        // The two-byte metadata mask directly follows the option byte.
        if (metadata != null) {
            dataLen += 2
            body += int2Bytes(metaDataFlag.toLong(), 2)
        }
        // Select fields are appended whenever data is given, even when no flag was set.
        if (tsData != null) {
            tsData.selectAddress?.let {
                dataLen += 4
                body += it
            }
        }
        // The select length and select data are added only when the length field is non-empty.
        if (tsData != null) {
            if (tsData.selectDataLength.isNotEmpty()) {
                dataLen += tsData.selectDataLength.size
                body += tsData.selectDataLength
                dataLen += tsData.selectData.size
                body += tsData.selectData
            }
        }

        // With metadata and no filter the length is 3 + 2 = 5.
        body[1] = dataLen.toByte()
        return body + int2Bytes(calcCRC(body), 2)
    }

    /**
     * Builds the frame that starts continuous inventory as a sub-command under moduletechHeader,
     * with optional singulation and an embedded memory read.
     */
    fun startAsyncInventory(
        powerSave: Boolean? = null,
        metadata: List<RFIDReaderTagMetadata>? = null,
        password: UInt? = null,
        tsFlag: RFIDReaderTagSingulationFlag? = null,
        tsData: RFIDReaderTagSingulationData? = null,
        memoryBank: RFIDTagMemoryBank? = null,
        readAddress: UInt? = null,
        wordCount: UByte? = null
    ): ByteArray {
        // Build metadata
        var metaDataFlag: UShort = 0x0000u
        // Metadata flags are xor-merged into one two-byte mask that is always sent, as zero when
        // no list is given.
        if (metadata != null) {
            for (tm in metadata) {
                metaDataFlag = metaDataFlag xor tm.rawValue
            }
        }

        // A missing flag falls back to the raw value of NONE.
        val ts = tsFlag?.rawValue?.toInt() ?: RFIDReaderTagSingulationFlag.NONE.rawValue.toInt()
        var searchFlag1: Int = 0x00
        // Bit 7 of the first search flag is always set.
        searchFlag1 = searchFlag1 or 0b10000000
        if (powerSave == true) {
            // Bit 6 is set only when powerSave is true; null counts as false.
            searchFlag1 = searchFlag1 or 0b01000000
        }
        var searchFlag2: Int = 0x00
        // Bits 0 and 1 of the second search flag are always set.
        searchFlag2 = searchFlag2 or 0b00000001 or 0b00000010
        // Flag an embedded memory bank read
        if (memoryBank != null) {
            // Bit 2 announces the embedded read appended at the end of the sub-command.
            searchFlag2 = searchFlag2 or 0x04
        }
        // The final length byte is this base of 10 plus the sub-command size plus 2 for the sub
        // CRC and terminator.
        var contentLen = 10
        // The length byte written here is a placeholder, replaced once the sub-command size is
        // known.
        val head = byteArrayOf(0xFF.toByte(), contentLen.toByte())
        var body = head + moduletechHeader()
        // Opcode bytes AA 48 open the sub-command, followed by the metadata mask.
        var subCommand = byteArrayOf(0xAA.toByte(), 0x48) + int2Bytes(metaDataFlag.toLong(), 2)
        // The singulation option and both search flags follow the metadata mask, one byte each.
        subCommand += byteArrayOf(ts.toByte(), searchFlag1.toByte(), searchFlag2.toByte())

        // The four password bytes are added only for a nonzero option.
        if (ts != 0) {
            subCommand += int2Bytes(password ?: 0u, 4)
        }
        // The select address is appended as given.
        if (tsData != null) {
            tsData.selectAddress?.let {
                subCommand += it
            }
        }
        // The select length and data are appended only when the length field is non-empty.
        if (tsData != null) {
            if (tsData.selectDataLength.isNotEmpty()) {
                subCommand += tsData.selectDataLength
                subCommand += tsData.selectData
            }
        }

        // Embedded read of the given memory bank, if requested
        var embeddedCommand = ByteArray(0)
        // A missing address defaults to 0 and a missing word count to 1; without a bank, address
        // and word count are ignored.
        if (memoryBank != null) {
            embeddedCommand += byteArrayOf(memoryBank.rawValue.toByte())
            embeddedCommand += int2Bytes(readAddress ?: 0u, 4)
            embeddedCommand += byteArrayOf(wordCount?.toByte() ?: 1.toByte())
        }
        subCommand += embeddedCommand

        // The sub CRC is taken over the finished sub-command, including the embedded read, but not
        // over the header.
        val crc1 = getSubCRC(subCommand)
        body += subCommand
        // Counts the sub-command's actual size, including the embedded read.
        contentLen += subCommand.count()
        body += byteArrayOf(crc1.toByte(), MODULETECH_TERMINATOR)
        // With no singulation and no embedded read the sub-command is 7 bytes, so the length is 10
        // + 7 + 2 = 19.
        body[1] = (contentLen + 2).toByte()
        return body + int2Bytes(calcCRC(body), 2)
    }

    /**
     * Stop frame with the two-byte sub-command AA 49.
     */
    fun stopAsyncInventory(): ByteArray {
        val subCommand = byteArrayOf(0xAA.toByte(), 0x49.toByte())
        val crc1 = getSubCRC(subCommand)
        // Fixed at 14, matching the start formula: 10 + 2 sub-command bytes + 2 for the sub CRC
        // and terminator.
        val contentLen = 14
        val head = byteArrayOf(0xFF.toByte(), contentLen.toByte())
        val body = head + moduletechHeader() + subCommand + byteArrayOf(crc1.toByte(), MODULETECH_TERMINATOR)
        return body + int2Bytes(calcCRC(body), 2)
    }

    /**
     * Builds the extended inventory start frame: sub-command AA 58, twenty configuration bytes and
     * the metadata mask.
     */
    fun startEXAsyncInventory(metadata: List<RFIDReaderTagMetadata>? = null): ByteArray {
        // Build metadata
        var metaDataFlag: UShort = 0x0000u
        if (metadata != null) {
            for (tm in metadata) {
                metaDataFlag = metaDataFlag xor tm.rawValue
            }
        }
        // Starts from the same base of 10 used by startAsyncInventory.
        var contentLen = 10
        val head = byteArrayOf(0xFF.toByte(), contentLen.toByte())
        var body = head + moduletechHeader()
        // The twenty configuration bytes are all zero; no parameter fills them.
        val exConfigData = ByteArray(20)
        var subCommand = byteArrayOf(0xAA.toByte(), 0x58) + exConfigData
        subCommand += int2Bytes(metaDataFlag.toLong(), 2)
        // Adds the 24-byte sub-command: 2 opcode bytes, 20 configuration bytes and 2 metadata
        // bytes.
        contentLen += subCommand.count()
        val crc1 = getSubCRC(subCommand)
        // This increment and the one in the patch count the sub CRC and the terminator, giving 10
        // + 24 + 2 = 36.
        contentLen++
        body += subCommand
        body += byteArrayOf(crc1.toByte(), MODULETECH_TERMINATOR)
        // The length byte is patched before the outer CRC is computed over the body.
        body[1] = (contentLen + 1).toByte()
        return body + int2Bytes(calcCRC(body), 2)
    }

    /**
     * Stop frame for extended inventory, with sub-command AA 59.
     */
    fun stopEXAsyncInventory(): ByteArray {
        val subCommand = byteArrayOf(0xAA.toByte(), 0x59.toByte())
        val crc1 = getSubCRC(subCommand)
        // Fixed at 14, the same as the other stop frame: 10 + 2 + 2.
        val contentLen = 14
        val head = byteArrayOf(0xFF.toByte(), contentLen.toByte())
        val body = head + moduletechHeader() + subCommand + byteArrayOf(crc1.toByte(), MODULETECH_TERMINATOR)
        return body + int2Bytes(calcCRC(body), 2)
    }

    /**
     * Two data bytes: the constant 0x01 followed by the configuration key.
     */
    fun getReaderConfiguration(readerConfiguration: RFIDReaderConfiguration): ByteArray {
        val body = byteArrayOf(
            0xFF.toByte(), 0x02, GET_READER_CONFIGURATION, 0x01,
            readerConfiguration.rawValue.toByte()
        )
        return body + int2Bytes(calcCRC(body), 2)
    }

    /**
     * Adds a third data byte, 1 to enable or 0 to disable.
     */
    fun setReaderConfiguration(readerConfiguration: RFIDReaderConfiguration, enable: Boolean): ByteArray {
        val body = byteArrayOf(0xFF.toByte(), 0x03, SET_READER_CONFIGURATION, 0x01,
            readerConfiguration.rawValue.toByte(), (if (enable) 1 else 0).toByte())
        return body + int2Bytes(calcCRC(body), 2)
    }

    /**
     * Gen2 protocol configuration query; the byte after GEN2_PROTOCOL selects the parameter, here
     * 0x00.
     */
    fun getSession(): ByteArray {
        val body = byteArrayOf(0xFF.toByte(), 0x02, GET_PROTOCOL_CONFIGURATION, GEN2_PROTOCOL, 0x00)
        return body + int2Bytes(calcCRC(body), 2)
    }

    /**
     * Same parameter 0x00 as getSession, followed by the session value.
     */
    fun setSession(session: RFIDReaderSession): ByteArray {
        val body = byteArrayOf(0xFF.toByte(), 0x03, SET_PROTOCOL_CONFIGURATION, GEN2_PROTOCOL, 0x00, session.rawValue.toByte())
        return body + int2Bytes(calcCRC(body), 2)
    }

    /**
     * Queries parameter 0x01, the parameter setTarget writes.
     */
    fun getTarget(): ByteArray {
        val body = byteArrayOf(0xFF.toByte(), 0x02, GET_PROTOCOL_CONFIGURATION, GEN2_PROTOCOL, 0x01)
        return body + int2Bytes(calcCRC(body), 2)
    }

    /**
     * Four data bytes: protocol, parameter 0x01 and the two bytes chosen below.
     */
    fun setTarget(target: RFIDReaderTarget): ByteArray {
        // Option 1 picks a single target, option 0 an order of the two.
        var body = byteArrayOf(0xFF.toByte(), 0x04, SET_PROTOCOL_CONFIGURATION, GEN2_PROTOCOL, 0x01)
        // The when statement lists all four targets, and each appends exactly two bytes.
        when(target) {
            RFIDReaderTarget.A -> body += byteArrayOf(0x01, 0x00)
            RFIDReaderTarget.B -> body += byteArrayOf(0x01, 0x01)
            RFIDReaderTarget.AB -> body += byteArrayOf(0x00, 0x00)
            RFIDReaderTarget.BA -> body += byteArrayOf(0x00, 0x01)
        }
        return body + int2Bytes(calcCRC(body), 2)
    }

    /**
     * Queries parameter 0x02, the parameter setRFMode writes.
     */
    fun getRFMode(): ByteArray {
        val body = byteArrayOf(0xFF.toByte(), 0x02, GET_PROTOCOL_CONFIGURATION, GEN2_PROTOCOL, 0x02)
        return body + int2Bytes(calcCRC(body), 2)
    }

    /**
     * The RF mode's raw value is the single byte after parameter 0x02.
     */
    fun setRFMode(rfMode: RFIDReaderRFMode): ByteArray {
        val body = byteArrayOf(0xFF.toByte(), 0x03, SET_PROTOCOL_CONFIGURATION, GEN2_PROTOCOL, 0x02, rfMode.rawValue.toByte())
        return body + int2Bytes(calcCRC(body), 2)
    }

    /**
     * Queries parameter 0x12, the parameter setQ writes.
     */
    fun getQ(): ByteArray {
        val body = byteArrayOf(0xFF.toByte(), 0x02, GET_PROTOCOL_CONFIGURATION, GEN2_PROTOCOL, 0x12)
        return body + int2Bytes(calcCRC(body), 2)
    }

    /**
     * Dynamic Q sends the value byte 0x00 under length 3; static Q sends 0x01 and then its value
     * under length 4; null returns an empty array.
     */
    fun setQ(q: RFIDReaderQ?): ByteArray {
        var body = when(q) {
            RFIDReaderQ.DynamicQ -> byteArrayOf(0xFF.toByte(), 0x03, SET_PROTOCOL_CONFIGURATION, GEN2_PROTOCOL, 0x12, 0x00)
            is RFIDReaderQ.StaticQ -> byteArrayOf(0xFF.toByte(), 0x04, SET_PROTOCOL_CONFIGURATION, GEN2_PROTOCOL, 0x12, 0x01, q.value.toByte())
            null -> return ByteArray(0)
        }
        return body + int2Bytes(calcCRC(body), 2)
    }

    /**
     * Zero-length module query for the current temperature.
     */
    fun getTemperature(): ByteArray {
        val body = byteArrayOf(0xFF.toByte(), 0x00, GET_CURRENT_TEMPERATURE)
        return body + int2Bytes(calcCRC(body), 2)
    }

    /**
     * The header is the ASYNCHRONOUS_INVENTORY byte followed by the preamble and carries no
     * checksum of its own; the sub CRC covers only what follows it.
     */
    private fun moduletechHeader() = byteArrayOf(ASYNCHRONOUS_INVENTORY) + MODULETECH_PREAMBLE

    // ─── Machine hardware activation ────────────────────────────────────

    fun activate(serialNumber: String): ByteArray {
        return ByteArray(0)
    }

    /**
     * Gives other code in the module the HEARTBEAT_PREFIX bytes through a function.
     */
    internal fun heartbeatPrefix(): ByteArray {
        return HEARTBEAT_PREFIX
    }
}
