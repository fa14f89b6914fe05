/*
 * Shows a picker of attached USB devices that match one vendor ID, and connects to one either at
 * once, when permission is already held, or after the system's permission broadcast returns. The
 * flow shares the remembered device list, the device awaiting permission, a local error message,
 * and appState.connectedPid, which is set before each permission request and checked when the
 * result arrives. A receiver that lives as long as the composition re-filters the list on attach
 * and detach, and auto-requests permission for a newly attached matching device. Once
 * appState.reader is non-null, the picker is replaced by a connected card.
 */
package com.quaveno.helios_sdk.showcase.views.deviceconnection

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Parcelable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.quaveno.helios_sdk.showcase.viewmodel.AppState
import com.quaveno.helios_sdk.showcase.viewmodel.InventoryState
import com.quaveno.helios_sdk.showcase.viewmodel.SettingsState

/**
 * USB-OTG connection UI.
 *
 * Lists attached USB devices with the reader's vendor ID and connects to one
 * once USB permission has been granted.
 *
 * While the view is composed a `BroadcastReceiver` listens for
 * `USB_PERMISSION` / `ATTACHED` / `DETACHED`; on attached and detached the
 * device list is re-enumerated.
 */

private const val ACTION_USB_PERMISSION = "com.quaveno.helios_sdk.showcase.USB_PERMISSION"
/**
 * Attached devices with any other vendor ID are left out of the list and never cause a connect, an
 * auto-prompt or a disconnect.
 */
internal const val USB_VENDOR_ID = 0x303A

@Composable
fun USBConnectionView(
    appState: AppState,
    settingsState: SettingsState,
    inventoryState: InventoryState,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // remember means the system service is looked up only once while this view stays in
    // composition.
    val usbManager = remember {
        context.getSystemService(Context.USB_SERVICE) as UsbManager
    }
    // A snapshot state list, so the clear and addAll in refresh make the LazyColumn below
    // recompose.
    val devices = remember { mutableStateListOf<UsbDevice>() }
    // This holds a device while its permission request is outstanding. The attach branch skips
    // auto-prompting while it is set, and the denial path clears it.
    val pendingDevice = remember { mutableStateOf<UsbDevice?>(null) }
    val permissionError = remember { mutableStateOf<String?>(null) }

    // The list is rebuilt from scratch each time, not diffed. For example, with devices of VID
    // 0x303A and 0x1234 attached, only the first is kept.
    fun refresh() {
        devices.clear()
        devices.addAll(usbManager.deviceList.values.filter { it.vendorId == USB_VENDOR_ID })
    }

    // This runs once on entering composition, because the receiver only reports later attach and
    // detach events.
    LaunchedEffect(Unit) { refresh() }

    // Keyed on Unit, so the receiver is registered once and keeps the appState, settingsState and
    // inventoryState passed to the first composition.
    DisposableEffect(Unit) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                when (intent?.action) {
                    ACTION_USB_PERMISSION -> {
                        val device = intent.parcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                        val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                        // The connect happens only if the grant is for the product ID recorded
                        // before the request. For example, if PID 0x1001 was requested and a grant
                        // arrives for 0x1002, the else branch runs.
                        if (granted && device?.vendorId == USB_VENDOR_ID && device.productId == appState.connectedPid) {
                            // ctx is nullable in onReceive, so the composable's context is the
                            // fallback. Any non-null string passed to onComplete is shown as the
                            // local error notice.
                            onUsbReaderAttached(
                                context = ctx ?: context,
                                appState = appState,
                                settingsState = settingsState,
                                inventoryState = inventoryState,
                                expectedPid = appState.connectedPid,
                                onComplete = { permissionError.value = it },
                            )
                        } else {
                            // The error is shown only for this vendor, but pendingDevice is always
                            // cleared so that a later attach can auto-prompt again.
                            if (device?.vendorId == USB_VENDOR_ID) {
                                permissionError.value = "USB permission was not granted."
                            }
                            pendingDevice.value = null
                        }
                    }
                    UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                        refresh()
                        val device = intent.parcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                        // The auto-prompt is skipped while a request is pending, so a second
                        // attach cannot overwrite pendingDevice and connectedPid mid-request.
                        if (device?.vendorId == USB_VENDOR_ID && pendingDevice.value == null) {
                            // Auto-prompt for permission.
                            pendingDevice.value = device
                            // This is recorded before the request because the permission branch
                            // compares the returned device's product ID against it.
                            appState.connectedPid = device.productId
                            // The explicit package restricts delivery to this app. FLAG_MUTABLE
                            // lets the system add EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED. With
                            // request code 0 and FLAG_UPDATE_CURRENT, this call and the one in the
                            // device row reuse the same PendingIntent.
                            usbManager.requestPermission(
                                device,
                                PendingIntent.getBroadcast(
                                    context,
                                    0,
                                    Intent(ACTION_USB_PERMISSION).setPackage(context.packageName),
                                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                                ),
                            )
                        }
                    }
                    UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                        refresh()
                        val device = intent.parcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                        // A detach of a matching device disconnects only when a reader exists.
                        if (device?.vendorId == USB_VENDOR_ID && appState.reader != null) {
                            disconnectReader(appState)
                        }
                    }
                }
            }
        }
        // The actions match the three branches of the receiver above.
        val filter = IntentFilter().apply {
            addAction(ACTION_USB_PERMISSION)
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        // The receiver is registered as not exported, a flag newer Android versions require for
        // runtime receivers of app-defined actions like ACTION_USB_PERMISSION.
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)

        // Unregistering on the same context pairs with the registration, so the receiver never
        // outlives the composition.
        onDispose { context.unregisterReceiver(receiver) }
    }

    // Both effects above are already registered before this return, so the receiver keeps running
    // while connected and a detach can still disconnect.
    if (appState.reader != null) {
        ConnectedTransportCard(appState, "USB")
        return
    }

    Column(modifier = modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The connection error from appState and the local permission error are independent, so
        // both notices can appear at once.
        appState.connectionError?.let { error ->
            ConnectionNotice(message = error, isError = true, onDismiss = appState::clearConnectionError)
        }
        permissionError.value?.let { error ->
            ConnectionNotice(message = error, isError = true, onDismiss = { permissionError.value = null })
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Attached devices (VID 0x303A)", style = MaterialTheme.typography.titleSmall)
            // This is a reference to the local refresh function, re-reading deviceList on demand.
            OutlinedButton(onClick = ::refresh) { Text("Refresh") }
        }

        // An empty list here means no device with the filtered vendor ID was found at the last
        // refresh.
        if (devices.isEmpty()) {
            Text(
                "No RFID reader detected on USB. Plug the reader in via USB-OTG.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            // weight(1f) gives the list the Column's remaining height, which keeps the hint text
            // below it visible.
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Keying on deviceId keeps rows stable across refreshes, which rebuild the whole
                // list.
                items(devices, key = { it.deviceId }) { device ->
                    UsbDeviceRow(device = device) {
                        // Earlier errors are cleared before each new attempt.
                        permissionError.value = null
                        appState.resetConnectionState()
                        // With permission already held, no broadcast is needed, and the expected
                        // product ID comes straight from the tapped device.
                        if (usbManager.hasPermission(device)) {
                            onUsbReaderAttached(
                                context = context,
                                appState = appState,
                                settingsState = settingsState,
                                inventoryState = inventoryState,
                                expectedPid = device.productId,
                                onComplete = { permissionError.value = it },
                            )
                        } else {
                            // This mirrors the auto-prompt path, and setting pendingDevice also
                            // suppresses auto-prompts until the result arrives.
                            pendingDevice.value = device
                            appState.connectedPid = device.productId
                            usbManager.requestPermission(
                                device,
                                PendingIntent.getBroadcast(
                                    context,
                                    0,
                                    Intent(ACTION_USB_PERMISSION).setPackage(context.packageName),
                                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                                ),
                            )
                        }
                    }
                }
            }
        }

        Text(
            "USB requires an OTG cable and a device with USB-Host support. " +
                "You'll be prompted to grant permission the first time you connect.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun UsbDeviceRow(device: UsbDevice, onConnect: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.Usb, contentDescription = null)
            Column(modifier = Modifier.weight(1f).padding(start = 8.dp)) {
                // The fallback label covers both a null name and a descriptor read that threw.
                Text(safeProductName(device) ?: "USB RFID Reader", fontWeight = FontWeight.Medium)
                // With no serial, the suffix is empty, so the line ends after the PID.
                val sn = safeSerialNumber(device)?.let { " · SN $it" } ?: ""
                // %04X gives zero-padded uppercase hex. For example, VID 0x303A, PID 0x2 and
                // serial A1 produce "VID 303A · PID 0002 · SN A1".
                Text(
                    "VID %04X · PID %04X%s".format(device.vendorId, device.productId, sn),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Button(onClick = onConnect) { Text("Connect") }
        }
    }
}

// `UsbDevice.getProductName` / `serialNumber` can throw `SecurityException`
// when the app lacks permission for the device. They're advisory next to
// VID/PID, so a throw here must not abort the picker.
private fun safeProductName(device: UsbDevice): String? =
    safelyReadDescriptor { device.productName }

private fun safeSerialNumber(device: UsbDevice): String? =
    safelyReadDescriptor { device.serialNumber }

/**
 * Only SecurityException is turned into null; any other exception from read still propagates.
 * Being inline, the lambda runs in the caller's frame.
 */
internal inline fun safelyReadDescriptor(read: () -> String?): String? =
    try {
        read()
    } catch (_: SecurityException) {
        null
    }

/**
 * Reads a Parcelable extra, using the typed `(name, Class)` overload on
 * API 33+ and the untyped one below.
 */
private inline fun <reified T : Parcelable> Intent.parcelableExtra(key: String): T? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // The typed overload checks the extra against T on API 33 and above.
        getParcelableExtra(key, T::class.java)
    } else {
        // Below API 33, only the deprecated untyped overload exists, and T is inferred from the
        // return type.
        @Suppress("DEPRECATION")
        getParcelableExtra(key)
    }
