/*
 * Runs one Bluetooth LE scan at a time and exposes its status and results as Compose snapshot
 * state, so UI reading isScanning, scanError or discoveredDevices recomposes when they change.
 * startScanning checks the adapter, whether Bluetooth is on, the scanner and the runtime
 * permission in that order, setting scanError and returning at the first failure; otherwise it
 * registers a callback and starts the scan. The scan callbacks post their updates to a main-thread
 * handler. stopScanning needs the callback kept by startScanning to stop that scan, and clear
 * empties the results separately from scanning.
 */
package com.quaveno.helios_sdk.showcase.core

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.core.content.ContextCompat

/**
 * Helios BLE Manager for Android.
 *
 * Owns the Bluetooth adapter, running a scan and accumulating discovered devices.
 */
class BLEManager(private val context: Context) {

    private val tag = "BLEManager"

    /**
     * Set true only after startScan returns without throwing, and reset by stopScanning or a scan
     * failure; it also stops startScanning from starting a second scan.
     */
    var isScanning by mutableStateOf(false)
        private set

    /** Last human-readable scan error, or null when healthy. */
    var scanError by mutableStateOf<String?>(null)
        private set

    /**
     * Kept in discovery order with one entry per address, and not emptied when a new scan starts,
     * so results build up until clear is called.
     */
    val discoveredDevices = mutableStateListOf<BluetoothDevice>()

    private var scanCallback: ScanCallback? = null
    /**
     * Bound to the main looper so updates from scan callbacks are applied on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private fun adapter(): BluetoothAdapter? {
        val mgr = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        return mgr?.adapter
    }

    private fun hasScanPermission(): Boolean {
        // From API 31 scanning is gated by BLUETOOTH_SCAN, while earlier versions require fine
        // location instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(
                context, Manifest.permission.BLUETOOTH_SCAN,
            ) == PackageManager.PERMISSION_GRANTED
        }
        return ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun startScanning() {
        if (isScanning) return
        // Clearing first means a failed check below leaves only its own message.
        scanError = null
        val adapter = adapter()
        if (adapter == null) {
            scanError = "Bluetooth Low Energy is not available on this device."
            return
        }
        if (!adapter.isEnabled) {
            scanError = "Bluetooth is turned off. Turn it on, then try again."
            return
        }
        val scanner = adapter.bluetoothLeScanner
        if (scanner == null) {
            scanError = "The Bluetooth scanner is unavailable."
            return
        }

        if (!hasScanPermission()) {
            // If permissions are missing here, skip rather than crash.
            Log.w(tag, "Missing BLE runtime permission; skipping scan")
            scanError = "Bluetooth permission is required to find nearby readers."
            return
        }

        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val device = result.device ?: return
                // The duplicate check and the add run together on the main thread, so two results
                // for one address cannot both pass the check.
                handler.post {
                    // Not RSSI-filtered: devices at any distance are listed,
                    // each address only once.
                    if (discoveredDevices.none { it.address == device.address }) {
                        discoveredDevices.add(device)
                    }
                }
            }
            override fun onScanFailed(errorCode: Int) {
                Log.w(tag, "scan failed: $errorCode")
                handler.post {
                    // scanCallback is left set here, so a later stopScanning still calls stopScan
                    // with it.
                    isScanning = false
                    scanError = "Bluetooth scan failed (code $errorCode). Try again."
                }
            }
        }
        // Stored before startScan so stopScanning can pass the same instance.
        scanCallback = callback
        try {
            scanner.startScan(callback)
            isScanning = true
        } catch (t: Throwable) {
            Log.w(tag, "startScan threw", t)
            // isScanning stays false, so the next startScanning call tries again.
            scanError = t.message ?: "Unable to start Bluetooth scanning."
        }
    }

    fun stopScanning() {
        // With no stored callback there is nothing to stop, and no state changes.
        val cb = scanCallback ?: return
        val scanner = adapter()?.bluetoothLeScanner
        if (scanner != null) {
            try {
                scanner.stopScan(cb)
            } catch (t: Throwable) {
                Log.w(tag, "stopScan threw", t)
            }
        }
        // State is reset even when the adapter or scanner is gone or stopScan threw.
        scanCallback = null
        isScanning = false
    }

    fun clear() {
        discoveredDevices.clear()
    }
}
