/*
 * Decodes one received reader frame and reports the outcome to its delegate, keeping no state
 * between calls. A frame with header 0xFF and command 0xAA has its inner payload checked for a
 * heartbeat prefix, or for the Moduletech preamble followed by a start or stop code. Every other
 * frame, including a 0xAA frame that matches neither, is decoded as a tag read. The metadata word
 * at bytes 5 and 6 selects which optional fields follow, in a fixed order, before the EPC length,
 * PC and EPC. Some malformed frames go to the error callback; others are only logged and dropped.
 */
package com.quaveno.helios_sdk.messages

import android.util.Log
import com.quaveno.helios_sdk.RFIDReaderTagMetadata
import com.quaveno.helios_sdk.RFIDTag
import com.quaveno.helios_sdk.RFIDTagPhase
import com.quaveno.helios_sdk.constants.HEARTBEAT_PREFIX
import com.quaveno.helios_sdk.constants.MODULETECH_PREAMBLE
import com.quaveno.helios_sdk.dataAsHex
import kotlin.UByte
import kotlin.UShort

class AsyncInventoryParser(private val delegate: AsyncInventoryParserDelegate) {

    private val TAG = "[ASYNCInventoryParser]"

    /**
     * Masking with 0xFF undoes sign extension, so byte 0xC4 reads as 196 rather than -60.
     */
    private fun u8(bytes: ByteArray, index: Int): Int =
        bytes[index].toInt().and(0xFF)

    /**
     * Big-endian: bytes 0x12, 0x34 give 0x1234 (4660).
     */
    private fun u16(bytes: ByteArray, index: Int): Int =
        (u8(bytes, index) shl 8) or u8(bytes, index + 1)

    /**
     * Reports the error itself, so callers only need to return when this gives true; for a 10-byte
     * frame, index 8 with count 3 needs 11 bytes and fails.
     */
    private fun metadataExceedsFrame(bytes: ByteArray, index: Int, count: Int): Boolean {
        if (index + count <= bytes.size) return false
        delegate.asyncInventoryParserDidEncounteredError(
            IllegalArgumentException("Inventory metadata exceeds frame length.")
        )
        return true
    }

    /**
     * An empty prefix always matches.
     */
    private fun startsWith(bytes: ByteArray, prefix: ByteArray): Boolean {
        if (bytes.size < prefix.size) return false
        for (i in prefix.indices) {
            if (bytes[i] != prefix[i]) return false
        }
        return true
    }

    fun parse(data: ByteArray) {
        // Nine bytes is the floor for any frame kind handled below.
        if (data.size < 9) {
            delegate.asyncInventoryParserDidEncounteredError(
                IllegalArgumentException("Inventory response is too short (${data.size} bytes).")
            )
            return
        }

        val frameHeader = u8(data, 0)
        val cmd = u8(data, 2)

        if (frameHeader == 0xFF && cmd == 0xAA) {
            // Byte 1 is the payload length; the frame needs 5 bytes before the payload and 2 after
            // it, so a payload length of 10 needs at least 17 bytes.
            val payloadLen = u8(data, 1)
            if (payloadLen > data.size - 7) {
                val errorMessage = "${dataAsHex(data)} invalid frame buffer dataLen=$payloadLen dataCount=${data.size - 7}"
                Log.w(TAG, errorMessage)
                // This case is only logged, with no error sent to the delegate.
                return
            }

            val frameData = data.copyOfRange(5, payloadLen + 5)
            if (startsWith(frameData, HEARTBEAT_PREFIX)) {
                delegate.asyncInventoryParserDidReceiveHearbeatPacket()
                return
            }

            if (startsWith(frameData, MODULETECH_PREAMBLE)) {
                // The last two bytes of the frame data tell start and stop of the asynchronous inventory apart
                val postamble =
                    (u8(frameData, payloadLen - 2) shl 8) or u8(frameData, payloadLen - 1)
                // A payload ending in 0xAA, 0x48 gives 0xAA48 and means start; any other ending
                // falls through to tag decoding. The matched 10-byte preamble keeps both indexes
                // in range.
                when (postamble) {
                    0xAA48, 0xAA58 -> {
                        delegate.asyncInventoryParserDidReceiveStartAsyncInventory()
                        return
                    }
                    0xAA49, 0xAA59 -> {
                        delegate.asyncInventoryParserDidReceiveStopAsyncInventory()
                        return
                    }
                }
            }
        }

        // Each handled flag is cleared from metadata, so any bits left at the end mark fields this
        // parser cannot size.
        var metadata = u16(data, 5)

        var tagRSSI: Int? = null
        var tagAntennaID: UByte? = null
        var tagFrequency: ByteArray? = null
        var tagTimestamp: ByteArray? = null
        var tagPhaseValue: RFIDTagPhase? = null
        var tagDataLength: UShort? = null

        // Optional fields begin right after the two metadata bytes.
        var idxPtr = 7

        // The read count takes one byte; it is skipped without a bounds check and not kept.
        if (RFIDReaderTagMetadata.RETURN_READ_COUNT.rawValue.toInt() and metadata > 0) {
            metadata = metadata and RFIDReaderTagMetadata.RETURN_READ_COUNT.rawValue.toInt().inv()
            idxPtr += 1
        }

        if (RFIDReaderTagMetadata.RETURN_RSSI.rawValue.toInt() and metadata > 0) {
            if (metadataExceedsFrame(data, idxPtr, 1)) return
            // RSSI keeps the sign: 0xC4 becomes -60.
            tagRSSI = data[idxPtr].toInt()
            metadata = metadata and RFIDReaderTagMetadata.RETURN_RSSI.rawValue.toInt().inv()
            idxPtr += 1
        }

        if (RFIDReaderTagMetadata.RETURN_ANTENNA_ID.rawValue.toInt() and metadata > 0) {
            if (metadataExceedsFrame(data, idxPtr, 1)) return
            tagAntennaID = u8(data, idxPtr).toUByte()
            metadata = metadata and RFIDReaderTagMetadata.RETURN_ANTENNA_ID.rawValue.toInt().inv()
            idxPtr += 1
        }

        if (RFIDReaderTagMetadata.RETURN_FREQUENCY.rawValue.toInt() and metadata > 0) {
            if (metadataExceedsFrame(data, idxPtr, 3)) return
            // Frequency and timestamp are kept as raw byte slices, not decoded.
            tagFrequency = data.copyOfRange(idxPtr, idxPtr + 3)
            metadata = metadata and RFIDReaderTagMetadata.RETURN_FREQUENCY.rawValue.toInt().inv()
            idxPtr += 3
        }

        if (RFIDReaderTagMetadata.RETURN_TIMESTAMP.rawValue.toInt() and metadata > 0) {
            if (metadataExceedsFrame(data, idxPtr, 4)) return
            tagTimestamp = data.copyOfRange(idxPtr, idxPtr + 4)
            metadata = metadata and RFIDReaderTagMetadata.RETURN_TIMESTAMP.rawValue.toInt().inv()
            idxPtr += 4
        }

        if (RFIDReaderTagMetadata.RETURN_PHASE_VALUE.rawValue.toInt() and metadata > 0) {
            if (metadataExceedsFrame(data, idxPtr, 2)) return
            tagPhaseValue = RFIDTagPhase(u16(data, idxPtr).toUShort())
            metadata = metadata and RFIDReaderTagMetadata.RETURN_PHASE_VALUE.rawValue.toInt().inv()
            idxPtr += 2
        }

        if (RFIDReaderTagMetadata.RETURN_DATA_LEN.rawValue.toInt() and metadata > 0) {
            if (metadataExceedsFrame(data, idxPtr, 2)) return
            tagDataLength = u16(data, idxPtr).toUShort()
            metadata = metadata and RFIDReaderTagMetadata.RETURN_DATA_LEN.rawValue.toInt().inv()
            idxPtr += 2
        }

        // Leftover flag bits make the field offsets unknowable, so the frame is only logged and
        // dropped.
        if (metadata != 0) {
            Log.w(TAG, "invalid metadata")
            return
        }

        // One EPC length byte and two PC bytes must still fit.
        if (idxPtr + 3 > data.size) {
            delegate.asyncInventoryParserDidEncounteredError(
                IllegalArgumentException("Inventory metadata exceeds frame length.")
            )
            return
        }

        val epcLength = u8(data, idxPtr)
        idxPtr += 1
        val tagPC = u16(data, idxPtr).toUShort()
        idxPtr += 2

        // The length byte counts 4 bytes beyond the EPC, and the check keeps 2 bytes after the
        // EPC; for example, epcLength 16 gives a 12-byte EPC.
        val realEPCLength = epcLength - 4
        if (realEPCLength < 0 || idxPtr + realEPCLength > data.size - 2) {
            delegate.asyncInventoryParserDidEncounteredError(
                IllegalArgumentException("Invalid EPC length ${epcLength} in inventory response.")
            )
            return
        }

        // epcLen comes from the copied EPC's size, not from the raw length byte.
        val tagEPC = data.copyOfRange(idxPtr, idxPtr + realEPCLength)
        delegate.asyncInventoryParserDidReadTag(
            RFIDTag(
                rssi = tagRSSI,
                antennaID = tagAntennaID,
                frequency = tagFrequency,
                timestamp = tagTimestamp,
                phase = tagPhaseValue,
                tagDataLen = tagDataLength,
                epcLen = tagEPC.size.toUByte(),
                pc = tagPC,
                epc = tagEPC
            )
        )
    }
}
