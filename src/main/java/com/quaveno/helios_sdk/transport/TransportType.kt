/*
 * Gives the three connection configurations a caller can choose between: Wi-Fi by host with HTTP,
 * TCP and UDP ports given as strings, USB by device or port name, and BLE by identifier with a
 * timeout. As data classes, configurations compare and copy by value. Wi-Fi makes the context
 * optional, but USB and BLE require it.
 */
package com.quaveno.helios_sdk.transport

import android.content.Context
import android.hardware.usb.UsbDevice

sealed class TransportType {
    data class WiFi(
        val host: String,
        val httpPort: String = "80",
        val tcpPort: String = "81",
        val udpPort: String = "82",
        val mode: WiFiTransportMode,
        val maxRetries: Int? = null,
        val retryInterval: Int? = null,
        val debug: Boolean = false,
        val context: Context? = null
    ) : TransportType()

    data class Usb(
        val context: Context,
        val device: UsbDevice? = null,
        val portName: String? = null,
        val debug: Boolean = false
    ) : TransportType()

    data class Ble(
        val context: Context,
        val identifier: String,
        val connectionTimeout: Long = 30_000L,
        val maxRetries: Int? = null,
        val retryInterval: Int? = null,
        val debug: Boolean = false
    ) : TransportType()
}
