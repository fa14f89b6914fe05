package com.quaveno.helios_sdk.showcase.views.settings

import com.quaveno.helios_sdk.RFIDReader
import com.quaveno.helios_sdk.transport.TransportType

/** How this app will hand the firmware image to the reader. */
enum class UpgradePath {
    /** Reader pulls the download over its own Wi-Fi. */
    WIFI,
    /** This app downloads and streams over BLE. */
    BLE,
    /** This app downloads and streams over USB. */
    USB;

    val label: String get() = name

    /**
     * True for BLE and USB, where this app downloads the image and streams it itself.
     */
    val streamsFromApp: Boolean get() = this != WIFI

    val description: String
        get() = when (this) {
            WIFI -> "Reader will download the image over Wi-Fi (fastest; reader needs internet)."
            BLE -> "This app will download the image and stream it over Bluetooth."
            USB -> "This app will download the image and stream it over USB."
        }

    companion object {
        /**
         * With no reader, the path falls back to WIFI.
         */
        fun from(reader: RFIDReader?): UpgradePath = when (reader?.transportType) {
            is TransportType.WiFi, null -> WIFI
            is TransportType.Ble -> BLE
            is TransportType.Usb -> USB
        }
    }
}
