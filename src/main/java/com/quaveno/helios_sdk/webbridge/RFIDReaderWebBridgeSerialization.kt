/*
 * Turns reader SDK values into org.json objects for a web bridge. serializeMessage picks a branch
 * by the message's runtime type, and each branch builds a JSONObject labelled with a "type"
 * string. Tags go through serializeTag, enum values through namedValue with a string from the
 * matching *WireName function, and loose list and map contents through jsonSafe. Byte-valued
 * fields become hex strings via toHex, and unsigned numbers are widened before storing. The object
 * holds no state, so its functions can be called in any order.
 */
package com.quaveno.helios_sdk.webbridge

import com.quaveno.helios_sdk.RFIDReaderAntennaPort
import com.quaveno.helios_sdk.RFIDReaderCommMode
import com.quaveno.helios_sdk.RFIDReaderConfiguration
import com.quaveno.helios_sdk.RFIDReaderModel
import com.quaveno.helios_sdk.RFIDReaderNotificationType
import com.quaveno.helios_sdk.RFIDReaderQ
import com.quaveno.helios_sdk.RFIDReaderRFMode
import com.quaveno.helios_sdk.RFIDReaderRegion
import com.quaveno.helios_sdk.RFIDReaderSerialNumber
import com.quaveno.helios_sdk.RFIDReaderSession
import com.quaveno.helios_sdk.RFIDReaderTarget
import com.quaveno.helios_sdk.RFIDReaderVersion
import com.quaveno.helios_sdk.RFIDTag
import com.quaveno.helios_sdk.toHex

import org.json.JSONArray
import org.json.JSONObject

object RFIDReaderWebBridgeSerialization {

    /**
     * The epc and epcLen fields are always written. Each optional field is put only when non-null,
     * so an unreported value leaves its key out rather than storing JSON null. Phase is stored as
     * the second component of inDegrees(), truncated to Int.
     */
    fun serializeTag(tag: RFIDTag): JSONObject {
        val obj = JSONObject()
        obj.put("epc", tag.epc.toHex())
        obj.put("epcLen", tag.epcLen.toInt())
        tag.pc?.let { obj.put("pc", it.toInt()) }
        tag.rssi?.let { obj.put("rssi", it.toInt()) }
        tag.antennaID?.let { obj.put("antennaID", it.toInt()) }
        tag.frequency?.let { obj.put("frequency", it.toHex()) }
        tag.timestamp?.let { obj.put("timestamp", it.toHex()) }
        tag.phase?.let { obj.put("phase", it.inDegrees().second.toInt()) }
        tag.tagDataLen?.let { obj.put("tagDataLen", it.toInt()) }
        return obj
    }

    /**
     * Branches are tested top to bottom against the message's runtime type. Any List is labelled
     * "antennaPorts" and any Map "info", whatever they contain. Null and unmatched types both
     * yield "unknown", with a description of "null" or the value's toString().
     */
    fun serializeMessage(message: Any?): JSONObject {
        return when (message) {
            is RFIDTag -> serializeTag(message).put("type", "tag")
            is RFIDReaderVersion -> JSONObject()
                .put("type", "version")
                .put("bootloaderVersion", message.bootloaderVersion.toHex())
                .put("hardwareVersion", message.hardwareVersion.toHex())
                .put("firmwareDate", message.firmwareDate.toHex())
                .put("firmwareVersion", message.firmwareVersion.toHex())
            is RFIDReaderSerialNumber -> JSONObject()
                .put("type", "serialNumber")
                .put("year", message.year.toHex())
                .put("serialNumber", message.serialNumber.toHex())
            is RFIDReaderModel -> JSONObject()
                .put("type", "model")
                .put("value", message.rawValue)
            is RFIDReaderRegion -> namedValue("region", regionWireName(message), message.rawValue)
            is RFIDReaderSession -> namedValue("session", sessionWireName(message), message.rawValue)
            is RFIDReaderTarget -> namedValue("target", targetWireName(message), null)
            is RFIDReaderQ -> when (message) {
                // DynamicQ is matched by equality and StaticQ by type. These two cases cover the
                // sealed type, so the inner when needs no else branch.
                RFIDReaderQ.DynamicQ -> JSONObject().put("type", "q").put("mode", "dynamic")
                is RFIDReaderQ.StaticQ -> JSONObject()
                    .put("type", "q")
                    .put("mode", "static")
                    .put("value", message.value.toInt())
            }
            is RFIDReaderRFMode -> namedValue("rfMode", rfModeWireName(message), message.rawValue)
            is RFIDReaderConfiguration -> namedValue(
                "readerConfiguration",
                configurationWireName(message),
                message.rawValue
            )
            is RFIDReaderCommMode -> namedValue("commMode", commModeWireName(message), message.rawValue)
            is RFIDReaderNotificationType -> namedValue(
                "notification",
                notificationWireName(message),
                message.rawValue
            )
            is List<*> -> {
                val arr = JSONArray()
                for (item in message) {
                    // Antenna ports become objects whose number and powers are widened to Int. Any
                    // other element goes through jsonSafe, so a mixed list keeps non-port items as
                    // scalars or strings at the same positions.
                    when (item) {
                        is RFIDReaderAntennaPort -> arr.put(
                            JSONObject()
                                .put("number", item.number.toInt())
                                .put("readPower", item.readPower.toInt())
                                .put("writePower", item.writePower.toInt())
                        )
                        else -> arr.put(item.jsonSafe())
                    }
                }
                JSONObject().put("type", "antennaPorts").put("ports", arr)
            }
            is Map<*, *> -> {
                val target = JSONObject().put("type", "info")
                // Entries whose key is not a String are skipped. Values are made storable by
                // jsonSafe.
                message.forEach { (k, v) ->
                    if (k is String) {
                        target.put(k, v.jsonSafe())
                    }
                }
                target
            }
            null -> JSONObject().put("type", "unknown").put("description", "null")
            else -> JSONObject().put("type", "unknown").put("description", message.toString())
        }
    }

    /**
     * Null maps to JSONObject.NULL because JSONObject.put with a Kotlin null removes the key
     * instead of storing null. Kotlin unsigned types are not Number subclasses, so they need their
     * own branches ahead of the Number check. UByte and UShort fit in Int (at most 255 and 65535).
     * UInt widens to Long, so 4000000000u stays positive instead of wrapping negative in an Int.
     * Anything else falls back to toString().
     */
    private fun Any?.jsonSafe(): Any {
        return when (this) {
            null -> JSONObject.NULL
            is ByteArray -> toHex()
            is UByte -> toInt()
            is UShort -> toInt()
            is UInt -> toLong()
            is Number, is String, is Boolean -> this
            else -> this.toString()
        }
    }

    /**
     * The "raw" key is added only when raw is non-null; the target branch passes null and omits
     * it. raw.toInt() treats the byte as unsigned, so 0xFF becomes 255, not -1.
     */
    private fun namedValue(type: String, name: String, raw: UByte?): JSONObject {
        return JSONObject()
            .put("type", type)
            .put("name", name)
            .also { if (raw != null) it.put("raw", raw.toInt()) }
    }

    /**
     * This uses the enum constant's name directly, so renaming a region constant changes the
     * string sent over the bridge. The other wire-name functions spell each string out instead.
     */
    fun regionWireName(value: RFIDReaderRegion): String = value.name

    /**
     * Each wire-name function is an exhaustive when over its enum, so adding a constant does not
     * compile until it is given a string here.
     */
    fun sessionWireName(value: RFIDReaderSession): String = when (value) {
        RFIDReaderSession.ZERO -> "zero"
        RFIDReaderSession.ONE -> "one"
        RFIDReaderSession.TWO -> "two"
        RFIDReaderSession.THREE -> "three"
    }

    fun targetWireName(value: RFIDReaderTarget): String = when (value) {
        RFIDReaderTarget.A -> "a"
        RFIDReaderTarget.B -> "b"
        RFIDReaderTarget.AB -> "ab"
        RFIDReaderTarget.BA -> "ba"
    }

    /**
     * Numbered modes are spelled out digit by digit in camelCase, so ONE_ZERO_THREE becomes
     * "oneZeroThree".
     */
    fun rfModeWireName(value: RFIDReaderRFMode): String = when (value) {
        RFIDReaderRFMode.ONE -> "one"
        RFIDReaderRFMode.THREE -> "three"
        RFIDReaderRFMode.FIVE -> "five"
        RFIDReaderRFMode.SEVEN -> "seven"
        RFIDReaderRFMode.ELEVEN -> "eleven"
        RFIDReaderRFMode.TWELVE -> "twelve"
        RFIDReaderRFMode.THIRTEEN -> "thirteen"
        RFIDReaderRFMode.FIFTEEN -> "fifteen"
        RFIDReaderRFMode.ONE_ZERO_THREE -> "oneZeroThree"
        RFIDReaderRFMode.ONE_TWO_ZERO -> "oneTwoZero"
        RFIDReaderRFMode.THREE_FOUR_FIVE -> "threeFourFive"
    }

    fun configurationWireName(value: RFIDReaderConfiguration): String = when (value) {
        RFIDReaderConfiguration.USE_ANTENNA_PORT_AS_UNIQUE_IDENTIFIER -> "useAntennaPortAsUniqueIdentifier"
        RFIDReaderConfiguration.RECORD_MAXIMUM_RSSI_VALUE -> "recordMaximumRSSIValue"
        RFIDReaderConfiguration.USE_BANK_DATA_AS_UNIQUE_IDENTIFIER -> "useBankDataAsUniqueIdentifier"
    }

    /**
     * The acronyms in the two Wi-Fi modes keep their upper-case suffix after a lower-case prefix
     * ("wifiAP", "wifiSTA"), unlike "ble" and "usb".
     */
    fun commModeWireName(mode: RFIDReaderCommMode): String = when (mode) {
        RFIDReaderCommMode.BLE -> "ble"
        RFIDReaderCommMode.WIFI_AP -> "wifiAP"
        RFIDReaderCommMode.WIFI_STA -> "wifiSTA"
        RFIDReaderCommMode.USB -> "usb"
    }

    /**
     * Combined notification modes join their parts in camelCase in the fixed order led, beep,
     * vibrate.
     */
    fun notificationWireName(value: RFIDReaderNotificationType): String = when (value) {
        RFIDReaderNotificationType.NONE -> "none"
        RFIDReaderNotificationType.LED -> "led"
        RFIDReaderNotificationType.BEEP -> "beep"
        RFIDReaderNotificationType.LED_AND_BEEP -> "ledAndBeep"
        RFIDReaderNotificationType.VIBRATE -> "vibrate"
        RFIDReaderNotificationType.LED_AND_VIBRATE -> "ledAndVibrate"
        RFIDReaderNotificationType.BEEP_AND_VIBRATE -> "beepAndVibrate"
        RFIDReaderNotificationType.LED_BEEP_AND_VIBRATE -> "ledBeepAndVibrate"
    }
}
