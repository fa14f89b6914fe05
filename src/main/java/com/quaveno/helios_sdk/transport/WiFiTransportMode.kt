package com.quaveno.helios_sdk.transport

/**
 * Selects TCP or UDP as the IP protocol of the Wi-Fi transport.
 */
enum class WiFiTransportMode {

    /**
     * Connection-oriented byte stream.
     */
    TCP,

    /**
     * Datagrams, with no delivery guarantee.
     */
    UDP
}
