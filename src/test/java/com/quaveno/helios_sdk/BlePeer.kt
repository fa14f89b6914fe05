package com.quaveno.helios_sdk

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.quaveno.helios_sdk.standin.StandInReader
import com.quaveno.helios_sdk.transport.BLETransport
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays the reader's radio side with Robolectric's Bluetooth shadows: the GATT service and
 * characteristics BLETransport looks up, the link, MTU and notifications; the stand-in reader's
 * request-to-answer logic answers every write.
 */
class BlePeer(private val standIn: StandInReader, address: String = "C0:FF:EE:00:00:01", name: String = "Helios BLE") {
    /**
     * The adapter is enabled here, so a test that wants Bluetooth off must disable it after
     * construction, as the BLE error test does.
     */
    val adapter: BluetoothAdapter =
        (RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            .also { shadowOf(it).setEnabled(true) }
    val device: BluetoothDevice = adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }

    /** Takes the connection the SDK opened with connectGatt, and brings it up. */
    fun accept() {
        // last() throws if the SDK has not yet called connectGatt on this device; if it has done
        // so several times, the most recent connection is used.
        val gatt = shadowOf(device).bluetoothGatts.last()
        // Only the notify characteristic carries the descriptor, so every onDescriptorWrite below
        // comes from enabling its notifications.
        val notify = BluetoothGattCharacteristic(
            BLETransport.READ_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ,
        ).apply { addDescriptor(BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE)) }
        val write = BluetoothGattCharacteristic(
            BLETransport.WRITE_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE,
        )
        // The UUIDs come from BLETransport itself, so service discovery finds exactly what the
        // transport searches for.
        val service = BluetoothGattService(BLETransport.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(notify)
            addCharacteristic(write)
        }
        val shadow = shadowOf(gatt)
        shadow.addDiscoverableService(service)
        // The SDK's own callback is captured before it is replaced, and every override below
        // forwards to it.
        val sdk = shadow.gattCallback
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) = sdk.onConnectionStateChange(g, status, state)
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = sdk.onMtuChanged(g, mtu, status)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = sdk.onServicesDiscovered(g, status)
            // The descriptor write completes a moment later, as on a device; until then Android
            // refuses other writes as busy.
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
                // The success result is restored inside the posted task, before the SDK's
                // onDescriptorWrite runs, so a write the SDK makes in reaction to it succeeds. The
                // task runs only when the main looper is idled, for example by awaitMain.
                shadow.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY)
                Handler(Looper.getMainLooper()).post {
                    shadow.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS)
                    sdk.onDescriptorWrite(g, d, status)
                }
            }
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                standIn.receive(shadow.latestWrittenBytes)
                sdk.onCharacteristicWrite(g, c, status)
            }
        })
        standIn.send = { bytes -> sdk.onCharacteristicChanged(gatt, notify, bytes) }
        // The connected state is reported last, so the callback wrapper and the discoverable
        // service are already in place when the SDK reacts.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
    }

    private companion object {
        /**
         * This is the standard Client Characteristic Configuration descriptor UUID, which is
         * written to turn notifications on.
         */
        val CCC: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
