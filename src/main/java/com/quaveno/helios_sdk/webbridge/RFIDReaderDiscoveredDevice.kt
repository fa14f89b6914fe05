package com.quaveno.helios_sdk.webbridge

/** Reader device found by an [RFIDReaderDeviceScanner]. */
data class RFIDReaderDiscoveredDevice(val identifier: String, val name: String)
