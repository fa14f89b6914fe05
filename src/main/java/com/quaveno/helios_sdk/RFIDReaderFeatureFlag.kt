/*
 * Lists reader capabilities, each with a one-byte code and a display name; the codes run without
 * gaps from 0x00 to 0x13.
 */
package com.quaveno.helios_sdk

@Suppress("MemberVisibilityCanBePrivate")
enum class RFIDReaderFeatureFlag(val rawValue: UByte, val displayName: String) {
    /**
     * These transport codes differ from RFIDReaderCommMode's: USB is 0x01 here but 0x03 there, so
     * never convert between the two by raw value.
     */
    COMM_BLE(0x00u, "BLE transport"),
    COMM_USB(0x01u, "USB transport"),
    COMM_WIFI_AP(0x02u, "Wi-Fi access point"),
    COMM_WIFI_STA(0x03u, "Wi-Fi station"),
    BLE_OTA(0x04u, "BLE OTA"),
    WIFI_OTA(0x05u, "Wi-Fi OTA"),
    USB_OTA(0x06u, "USB OTA"),
    SIM7X00(0x07u, "SIM7x00 modem"),
    SIM5X00(0x08u, "SIM5x00 modem"),
    SIM3X00(0x09u, "SIM3x00 modem"),
    MDNS(0x0Au, "mDNS"),
    HTTP_CAPTIVE_PORTAL(0x0Bu, "HTTP captive portal"),
    TCP_SOCKET(0x0Cu, "TCP socket"),
    UDP_SOCKET(0x0Du, "UDP socket"),
    BMS(0x0Eu, "Battery management"),
    HW_VIBRATION(0x0Fu, "Vibration motor"),
    HW_BEEP(0x10u, "Beeper"),
    MARK3_KEYPAD(0x11u, "Mark3 keypad"),
    BOOT_INDICATOR(0x12u, "Boot fault indicator"),
    WIFI_STA_FALLBACK_USB(0x13u, "Prefer USB after Wi-Fi failure");

    companion object {
        /**
         * Scans entries in order and returns null for any byte above 0x13.
         */
        @JvmStatic
        fun fromRaw(value: UByte): RFIDReaderFeatureFlag? =
            entries.find { it.rawValue == value }
    }
}
