/*
 * Finds nearby Bluetooth Low Energy devices through the system LE scanner and passes each scan
 * result, as an RFIDReaderDiscoveredDevice, to the lambda given to startScan. startScan and
 * stopScan share two fields: the active ScanCallback, which the platform needs in order to stop
 * the scan, and the lambda that results are forwarded to.
 */
package com.quaveno.helios_sdk.webbridge

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.util.Log

class BLEDeviceScanner(private val context: Context) : RFIDReaderDeviceScanner {

    private val tag: String = "[BLEDeviceScanner]"

    private val bluetoothManager: BluetoothManager? =
        context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager

    private var currentCallback: ScanCallback? = null
    private var onDeviceCallback: ((RFIDReaderDiscoveredDevice) -> Unit)? = null

    override fun startScan(onDevice: (RFIDReaderDiscoveredDevice) -> Unit) {
        // If the Bluetooth service, adapter or LE scanner is missing, the call only logs and
        // returns, so onDevice is never stored or invoked.
        val scanner = bluetoothManager?.adapter?.bluetoothLeScanner ?: run {
            Log.w(tag, "BluetoothLeScanner unavailable — is Bluetooth enabled?")
            return
        }

        // A scan already running is stopped first, since stopScan only knows the latest callback.
        currentCallback?.let { scanner.stopScan(it) }
        onDeviceCallback = onDevice
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val device = result.device ?: return
                // Uses the device's cached name, then the advertised name, then "Unknown", so name
                // is never null.
                val name = device.name ?: result.scanRecord?.deviceName ?: "Unknown"
                // Reads the field instead of onDevice, so late results after stopScan reach
                // nobody; devices are not deduplicated and may repeat.
                onDeviceCallback?.invoke(
                    RFIDReaderDiscoveredDevice(identifier = device.address, name = name)
                )
            }

            override fun onScanFailed(errorCode: Int) {
                Log.w(tag, "Scan failed: errorCode=$errorCode")
            }
        }
        currentCallback = callback
        scanner.startScan(callback)
    }

    override fun stopScan() {
        val scanner = bluetoothManager?.adapter?.bluetoothLeScanner
        currentCallback?.let { scanner?.stopScan(it) }
        currentCallback = null
        onDeviceCallback = null
    }
}
