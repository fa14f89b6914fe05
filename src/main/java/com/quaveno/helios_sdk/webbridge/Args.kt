/*
 * Reads typed arguments from a JSON object and turns strings, numbers and hex text into the reader
 * SDK's enums, unsigned integers, byte arrays and lists. Every reader goes through optString,
 * optInt, optLong or optBool, which turn absent, JSON null or unconvertible values into null.
 * Required readers build on these and throw RFIDBridgeError, while optional readers return null.
 * Enum readers try an exact, case-sensitive name from a fixed map first and then the value read as
 * an integer passed to the enum's fromRaw, so both "fifteen" and its raw number are accepted. The
 * object keeps no state, so calls may come in any order.
 */
package com.quaveno.helios_sdk.webbridge

import com.quaveno.helios_sdk.RFIDReaderAntennaPort
import com.quaveno.helios_sdk.RFIDReaderCommMode
import com.quaveno.helios_sdk.RFIDReaderConfiguration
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
import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON argument extraction and string → enum / number conversion.
 *
 * Enums accept either their `name` (e.g. "fifteen") or their raw value (an Int).
 * Required arguments throw [RFIDBridgeError] when missing or invalid; optional ones yield null.
 */
internal object Args {

    /**
     * isNull is true both when the key is absent and when it holds JSON null. A JSON number is
     * returned as its decimal text, so 5 gives "5". An empty string is treated like a missing
     * value.
     */
    fun optString(args: JSONObject, key: String): String? =
        if (args.isNull(key)) null else args.optString(key, "").ifEmpty { null }

    /**
     * getInt throws when the value cannot be read as an int, and runCatching turns that into null.
     * So a wrong type looks the same to callers as a missing key.
     */
    fun optInt(args: JSONObject, key: String): Int? =
        if (args.isNull(key) || !args.has(key)) null else runCatching { args.getInt(key) }.getOrNull()

    /**
     * Same rules as optInt but with a Long. This lets uint32 and optionalUInt32 see values above
     * Int.MAX_VALUE, such as 4294967295.
     */
    fun optLong(args: JSONObject, key: String): Long? =
        if (args.isNull(key) || !args.has(key)) null else runCatching { args.getLong(key) }.getOrNull()

    /**
     * A value that getBoolean cannot convert gives null rather than throwing.
     */
    fun optBool(args: JSONObject, key: String): Boolean? =
        if (args.isNull(key) || !args.has(key)) null else runCatching { args.getBoolean(key) }.getOrNull()

    /** Required string. */
    @Throws(RFIDBridgeError::class)
    fun string(args: JSONObject, key: String): String =
        optString(args, key) ?: throw RFIDBridgeError("Missing or invalid string argument '$key'.")

    /**
     * A missing key and a value that is not a boolean both throw the same error.
     */
    @Throws(RFIDBridgeError::class)
    fun bool(args: JSONObject, key: String): Boolean =
        optBool(args, key) ?: throw RFIDBridgeError("Missing or invalid boolean argument '$key'.")

    @Throws(RFIDBridgeError::class)
    fun uint8(args: JSONObject, key: String): UByte {
        // Missing and non-numeric values share the out-of-range message, so callers cannot tell
        // the cases apart.
        val n = optInt(args, key) ?: throw RFIDBridgeError("Missing or out-of-range UInt8 argument '$key'.")
        // The range is checked on the signed Int before narrowing, because toUByte would wrap it.
        // For example, 256 throws instead of becoming 0 and -1 throws instead of becoming 255.
        if (n !in 0..0xFF) throw RFIDBridgeError("Missing or out-of-range UInt8 argument '$key'.")
        return n.toUByte()
    }

    @Throws(RFIDBridgeError::class)
    fun uint16(args: JSONObject, key: String): UShort {
        // Missing and non-numeric values share the out-of-range message.
        val n = optInt(args, key) ?: throw RFIDBridgeError("Missing or out-of-range UInt16 argument '$key'.")
        // Checked before toUShort so that 65536 throws instead of wrapping to 0.
        if (n !in 0..0xFFFF) throw RFIDBridgeError("Missing or out-of-range UInt16 argument '$key'.")
        return n.toUShort()
    }

    @Throws(RFIDBridgeError::class)
    fun uint32(args: JSONObject, key: String): UInt {
        // Read as a Long because the upper bound 0xFFFFFFFF does not fit in an Int.
        val n = optLong(args, key) ?: throw RFIDBridgeError("Missing or out-of-range UInt32 argument '$key'.")
        // 4294967295 passes and becomes UInt.MAX_VALUE; 4294967296 and any negative number throw.
        if (n !in 0..0xFFFFFFFFL) throw RFIDBridgeError("Missing or out-of-range UInt32 argument '$key'.")
        return n.toUInt()
    }

    /**
     * Unlike uint8, an out-of-range value gives null here rather than an error. For example, 300
     * gives null.
     */
    fun optionalUInt8(args: JSONObject, key: String): UByte? =
        optInt(args, key)?.takeIf { it in 0..0xFF }?.toUByte()

    /**
     * Unlike uint32, a value outside 0..0xFFFFFFFF gives null rather than an error.
     */
    fun optionalUInt32(args: JSONObject, key: String): UInt? =
        optLong(args, key)?.takeIf { it in 0..0xFFFFFFFFL }?.toUInt()

    /** Required hex-string → bytes. */
    @Throws(RFIDBridgeError::class)
    fun data(args: JSONObject, key: String): ByteArray {
        // Missing text and text that fails hex parsing throw the same error.
        val hex = optString(args, key) ?: throw RFIDBridgeError("Missing or invalid hex string argument '$key'.")
        return dataFromHex(hex) ?: throw RFIDBridgeError("Missing or invalid hex string argument '$key'.")
    }

    fun optionalData(args: JSONObject, key: String): ByteArray? {
        val hex = optString(args, key) ?: return null
        // Text that is present but not valid hex gives null, the same as a missing key.
        return dataFromHex(hex)
    }

    fun dataFromHex(raw: String): ByteArray? {
        // Every "0x" or "0X" is removed wherever it appears, and so is every space. For example,
        // "0xDE 0xAD" becomes "DEAD" and parses to two bytes.
        val clean = raw.replace("0x", "", ignoreCase = true).replace(" ", "")
        // Empty or odd-length text cannot be split into whole bytes, so it gives null. For
        // example, "ABC" gives null.
        if (clean.isEmpty() || clean.length % 2 != 0) return null
        val bytes = ByteArray(clean.length / 2)
        for (i in bytes.indices) {
            // Character.digit returns -1 for any character that is not hex, in either case.
            val hi = Character.digit(clean[i * 2], 16)
            val lo = Character.digit(clean[i * 2 + 1], 16)
            if (hi == -1 || lo == -1) return null
            // The high nibble is shifted into the top four bits. For example, "AF" gives (10 shl
            // 4) or 15 = 175, which is stored as the signed byte -81.
            bytes[i] = ((hi shl 4) or lo).toByte()
        }
        return bytes
    }

    // --- Enum string/int → typed enum ---

    @Throws(RFIDBridgeError::class)
    fun commMode(args: JSONObject): RFIDReaderCommMode {
        // A numeric argument arrives here as text, such as "2". That misses the name map and falls
        // through to the raw-value branch.
        val name = optString(args, "commMode")
        val map = mapOf(
            "ble" to RFIDReaderCommMode.BLE,
            "wifiAP" to RFIDReaderCommMode.WIFI_AP,
            "wifiSTA" to RFIDReaderCommMode.WIFI_STA,
            "usb" to RFIDReaderCommMode.USB,
        )
        // The return inside let exits commMode as soon as a name matches. Names are
        // case-sensitive, so "BLE" falls through.
        name?.let { map[it]?.let { v -> return v } }
        // Integers outside 0..255 are dropped before fromRaw, and any result fromRaw does not
        // accept reaches the throw below.
        optInt(args, "commMode")?.takeIf { it in 0..0xFF }?.toUByte()?.let { raw ->
            RFIDReaderCommMode.fromRaw(raw)?.let { return it }
        }
        throw RFIDBridgeError("Missing or invalid 'commMode'.")
    }

    @Throws(RFIDBridgeError::class)
    fun notificationType(args: JSONObject): RFIDReaderNotificationType {
        val name = optString(args, "notificationType")
        val map = mapOf(
            "none" to RFIDReaderNotificationType.NONE,
            "led" to RFIDReaderNotificationType.LED,
            "beep" to RFIDReaderNotificationType.BEEP,
            "ledAndBeep" to RFIDReaderNotificationType.LED_AND_BEEP,
            "vibrate" to RFIDReaderNotificationType.VIBRATE,
            "ledAndVibrate" to RFIDReaderNotificationType.LED_AND_VIBRATE,
            "beepAndVibrate" to RFIDReaderNotificationType.BEEP_AND_VIBRATE,
            "ledBeepAndVibrate" to RFIDReaderNotificationType.LED_BEEP_AND_VIBRATE,
        )
        // Names must match exactly, so "LED" does not match and falls through to the raw branch.
        name?.let { map[it]?.let { v -> return v } }
        optInt(args, "notificationType")?.takeIf { it in 0..0xFF }?.toUByte()?.let { raw ->
            RFIDReaderNotificationType.fromRaw(raw)?.let { return it }
        }
        throw RFIDBridgeError("Missing or invalid 'notificationType'.")
    }

    @Throws(RFIDBridgeError::class)
    fun region(args: JSONObject): RFIDReaderRegion {
        val name = optString(args, "region")
        // Unlike the other enum readers, the string must equal the Kotlin enum constant name
        // exactly, with no separate map.
        name?.let { n -> RFIDReaderRegion.values().firstOrNull { it.name == n }?.let { return it } }
        optInt(args, "region")?.takeIf { it in 0..0xFF }?.toUByte()?.let { raw ->
            RFIDReaderRegion.fromRaw(raw)?.let { return it }
        }
        throw RFIDBridgeError("Missing or invalid 'region'.")
    }

    @Throws(RFIDBridgeError::class)
    fun session(args: JSONObject): RFIDReaderSession {
        val name = optString(args, "session")
        val map = mapOf(
            "zero" to RFIDReaderSession.ZERO,
            "one" to RFIDReaderSession.ONE,
            "two" to RFIDReaderSession.TWO,
            "three" to RFIDReaderSession.THREE,
            "0" to RFIDReaderSession.ZERO,
            "1" to RFIDReaderSession.ONE,
            "2" to RFIDReaderSession.TWO,
            "3" to RFIDReaderSession.THREE,
        )
        // The digit strings also catch numeric JSON values 0 to 3, because optString renders a
        // number as its text. Only other numbers reach fromRaw.
        name?.let { map[it]?.let { v -> return v } }
        optInt(args, "session")?.takeIf { it in 0..0xFF }?.toUByte()?.let { raw ->
            RFIDReaderSession.fromRaw(raw)?.let { return it }
        }
        throw RFIDBridgeError("Missing or invalid 'session'.")
    }

    /**
     * Matching ignores case, so "AB" works. There is no raw-number form, and a missing key becomes
     * "" and throws.
     */
    @Throws(RFIDBridgeError::class)
    fun target(args: JSONObject): RFIDReaderTarget = when (optString(args, "target").orEmpty().lowercase()) {
        "a" -> RFIDReaderTarget.A
        "b" -> RFIDReaderTarget.B
        "ab" -> RFIDReaderTarget.AB
        "ba" -> RFIDReaderTarget.BA
        else -> throw RFIDBridgeError("Invalid 'target'. Expected one of a, b, ab, ba.")
    }

    @Throws(RFIDBridgeError::class)
    fun rfMode(args: JSONObject): RFIDReaderRFMode {
        // The RF mode is read from the key "mode", the same key q reads.
        val name = optString(args, "mode")
        val map = mapOf(
            "one" to RFIDReaderRFMode.ONE,
            "three" to RFIDReaderRFMode.THREE,
            "five" to RFIDReaderRFMode.FIVE,
            "seven" to RFIDReaderRFMode.SEVEN,
            "eleven" to RFIDReaderRFMode.ELEVEN,
            "twelve" to RFIDReaderRFMode.TWELVE,
            "thirteen" to RFIDReaderRFMode.THIRTEEN,
            "fifteen" to RFIDReaderRFMode.FIFTEEN,
            "oneZeroThree" to RFIDReaderRFMode.ONE_ZERO_THREE,
            "oneTwoZero" to RFIDReaderRFMode.ONE_TWO_ZERO,
            "threeFourFive" to RFIDReaderRFMode.THREE_FOUR_FIVE,
        )
        name?.let { map[it]?.let { v -> return v } }
        optInt(args, "mode")?.takeIf { it in 0..0xFF }?.toUByte()?.let { raw ->
            RFIDReaderRFMode.fromRaw(raw)?.let { return it }
        }
        throw RFIDBridgeError("Missing or invalid 'mode'.")
    }

    @Throws(RFIDBridgeError::class)
    fun readerConfiguration(args: JSONObject): RFIDReaderConfiguration {
        // Name lookup comes first and the raw value second, with the same rules as the other enum
        // readers.
        val name = optString(args, "readerConfiguration")
        val map = mapOf(
            "useAntennaPortAsUniqueIdentifier" to RFIDReaderConfiguration.USE_ANTENNA_PORT_AS_UNIQUE_IDENTIFIER,
            "recordMaximumRSSIValue" to RFIDReaderConfiguration.RECORD_MAXIMUM_RSSI_VALUE,
            "useBankDataAsUniqueIdentifier" to RFIDReaderConfiguration.USE_BANK_DATA_AS_UNIQUE_IDENTIFIER,
        )
        name?.let { map[it]?.let { v -> return v } }
        optInt(args, "readerConfiguration")?.takeIf { it in 0..0xFF }?.toUByte()?.let { raw ->
            RFIDReaderConfiguration.fromRaw(raw)?.let { return it }
        }
        throw RFIDBridgeError("Missing or invalid 'readerConfiguration'.")
    }

    /** Optional Q (anti-collision) parameter. `{ mode: "dynamic" }` or `{ mode: "static", value: N }`. */
    fun q(args: JSONObject): RFIDReaderQ? {
        // A mode string other than "dynamic" or "static" is not rejected. It falls through to the
        // bare-value check below.
        val mode = optString(args, "mode")
        if (mode != null) {
            when (mode.lowercase()) {
                "dynamic" -> return RFIDReaderQ.DynamicQ
                "static" -> {
                    // Static mode without a value uses Q 0. Values are clamped rather than
                    // rejected, so 300 becomes 255 and -5 becomes 0.
                    val value = optInt(args, "value") ?: 0
                    return RFIDReaderQ.StaticQ(value.coerceIn(0, 255).toUByte())
                }
            }
        }
        // Tolerate a bare numeric q value as a static Q.
        optInt(args, "value")?.let { return RFIDReaderQ.StaticQ(it.coerceIn(0, 255).toUByte()) }
        // Null means no Q was given: there was no recognised mode and no numeric value.
        return null
    }

    /** Memory bank that may be absent. */
    fun memoryBank(args: JSONObject): RFIDTagMemoryBank? = try {
        // Every failure, whether a missing key or an unknown name or number, is swallowed and
        // returned as null.
        requiredMemoryBank(args)
    } catch (e: RFIDBridgeError) {
        null
    }

    /** Memory bank that must be present. */
    @Throws(RFIDBridgeError::class)
    fun requiredMemoryBank(args: JSONObject): RFIDTagMemoryBank {
        // Names are lowercase and matched exactly. Numbers are passed to fromRaw.
        val name = optString(args, "memoryBank")
        val map = mapOf(
            "reserved" to RFIDTagMemoryBank.RESERVED,
            "epc" to RFIDTagMemoryBank.EPC,
            "tid" to RFIDTagMemoryBank.TID,
            "user" to RFIDTagMemoryBank.USER,
        )
        name?.let { map[it]?.let { v -> return v } }
        optInt(args, "memoryBank")?.takeIf { it in 0..0xFF }?.toUByte()?.let { raw ->
            RFIDTagMemoryBank.fromRaw(raw)?.let { return it }
        }
        throw RFIDBridgeError("Missing or invalid 'memoryBank'.")
    }

    /** Optional uint32 password (absent or out of range → null). */
    fun password(args: JSONObject): UInt? = optionalUInt32(args, "password")

    /**
     * Unlike the other enum readers, this one never throws. A missing or unreadable value gives
     * null.
     */
    fun singulationFlag(args: JSONObject): RFIDReaderTagSingulationFlag? {
        val name = optString(args, "tagSingulationFlag")
        if (name != null) {
            val map = mapOf(
                "none" to RFIDReaderTagSingulationFlag.NONE,
                "filterEPC" to RFIDReaderTagSingulationFlag.FILTER_EPC,
                "filterTID" to RFIDReaderTagSingulationFlag.FILTER_TID,
                "filterUserBank" to RFIDReaderTagSingulationFlag.FILTER_USER_BANK,
                "filterEPCContent" to RFIDReaderTagSingulationFlag.FILTER_EPC_CONTENT,
                "filterMultipleTags" to RFIDReaderTagSingulationFlag.FILTER_MULTIPLE_TAGS,
                "setInversionFlag" to RFIDReaderTagSingulationFlag.SET_INVERSION_FLAG,
                "filterMoreTags" to RFIDReaderTagSingulationFlag.FILTER_MORE_TAGS,
            )
            // A JSON number reaches here as its decimal text, which misses the name map and falls
            // through to the raw-value branch below. An unknown name yields null.
            map[name]?.let { return it }
        }
        // The raw value is clamped, not range-checked, so 300 is looked up as 255 and -1 as 0.
        optInt(args, "tagSingulationFlag")?.let {
            return RFIDReaderTagSingulationFlag.fromRaw(it.coerceIn(0, 0xFF).toUByte())
        }
        return null
    }

    fun singulationData(args: JSONObject): RFIDReaderTagSingulationData? {
        // A missing key or a value that is not an object means no singulation filter.
        val obj = args.optJSONObject("tagSingulationData") ?: return null
        val lenHex = obj.optString("selectDataLength", "")
        val selHex = obj.optString("selectData", "")
        // Both the length and the select data are required; if either is empty, the whole filter
        // is dropped.
        if (lenHex.isNullOrEmpty() || selHex.isNullOrEmpty()) return null
        val dataLength = dataFromHex(lenHex) ?: return null
        val selectData = dataFromHex(selHex) ?: return null
        // selectAddress is optional. Text that fails hex parsing yields a null address instead of
        // dropping the whole filter.
        val selectAddress = if (obj.isNull("selectAddress")) null else obj.optString("selectAddress", "").ifEmpty { null }?.let { dataFromHex(it) }
        return RFIDReaderTagSingulationData(selectAddress, dataLength, selectData)
    }

    fun metadata(args: JSONObject): List<RFIDReaderTagMetadata>? {
        // A missing key or a value that is not an array gives null.
        val arr = args.optJSONArray("metadata") ?: return null
        val map = mapOf(
            "none" to RFIDReaderTagMetadata.NONE,
            "returnReadCount" to RFIDReaderTagMetadata.RETURN_READ_COUNT,
            "returnRSSI" to RFIDReaderTagMetadata.RETURN_RSSI,
            "returnAntennaID" to RFIDReaderTagMetadata.RETURN_ANTENNA_ID,
            "returnFrequency" to RFIDReaderTagMetadata.RETURN_FREQUENCY,
            "returnTimestamp" to RFIDReaderTagMetadata.RETURN_TIMESTAMP,
            "returnPhaseValue" to RFIDReaderTagMetadata.RETURN_PHASE_VALUE,
            "returnDataLen" to RFIDReaderTagMetadata.RETURN_DATA_LEN,
        )
        val out = mutableListOf<RFIDReaderTagMetadata>()
        for (i in 0 until arr.length()) {
            // Entries that are JSON null, other numbers such as doubles, objects, unknown names
            // and values that fromRaw rejects are all skipped without error.
            val item = arr.opt(i) ?: continue
            when (item) {
                is String -> map[item]?.let { out.add(it) }
                is Int -> RFIDReaderTagMetadata.fromRaw(item.coerceIn(0, 0xFFFF).toUShort())?.let { out.add(it) }
                is Long -> RFIDReaderTagMetadata.fromRaw(item.coerceIn(0L, 0xFFFFL).toUShort())?.let { out.add(it) }
            }
        }
        // An empty result gives null, so an array in which no entry was recognised is treated the
        // same as no array.
        return out.ifEmpty { null }
    }

    @Throws(RFIDBridgeError::class)
    fun antennaPorts(args: JSONObject): List<RFIDReaderAntennaPort> {
        // Unlike most readers here, a missing or non-array value throws instead of yielding null.
        // An empty array gives an empty list.
        val arr = args.optJSONArray("antennaPorts") ?: throw RFIDBridgeError("Missing 'antennaPorts' array.")
        val out = mutableListOf<RFIDReaderAntennaPort>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: throw RFIDBridgeError("Each antenna port needs 'number', 'readPower', 'writePower'.")
            // -1 marks a missing field. Because of this check, a real negative value is rejected
            // with the same message.
            val number = obj.optInt("number", -1)
            val readPower = obj.optInt("readPower", -1)
            val writePower = obj.optInt("writePower", -1)
            if (number < 0 || readPower < 0 || writePower < 0) {
                throw RFIDBridgeError("Each antenna port needs 'number', 'readPower', 'writePower'.")
            }
            // Upper bounds are clamped rather than rejected. For example, readPower 70000 becomes
            // 65535 and number 300 becomes 255.
            out.add(
                RFIDReaderAntennaPort(
                    number.coerceIn(0, 0xFF).toUByte(),
                    readPower.coerceIn(0, 0xFFFF).toUShort(),
                    writePower.coerceIn(0, 0xFFFF).toUShort(),
                )
            )
        }
        return out
    }

    /**
     * The array is returned as is, and its elements are not checked to be strings.
     */
    fun stringArray(args: JSONObject, key: String): JSONArray? = args.optJSONArray(key)
}
