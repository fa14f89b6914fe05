/*
 * Contract for device discovery: startScan delivers each found device to onDevice, and stopScan
 * ends the scan.
 */
package com.quaveno.helios_sdk.webbridge

interface RFIDReaderDeviceScanner {
    fun startScan(onDevice: (RFIDReaderDiscoveredDevice) -> Unit)
    fun stopScan()
}
