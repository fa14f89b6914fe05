/*
 * Shows a device-connection screen where a segmented row picks BLE, WiFi or USB, and the box below
 * it renders the matching transport view with the shared app, settings and inventory states. The
 * BLE view owns a BLEManager for as long as it stays composed. It asks for the Bluetooth
 * permissions, which start a scan. It lists the named devices found and hands a tapped device to
 * appState.connectToReader. Once appState.reader is set, the segment row locks to the current
 * transport and the BLE view swaps its list for a card that connects, disconnects or removes that
 * reader.
 */
package com.quaveno.helios_sdk.showcase.views.deviceconnection

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaveno.helios_sdk.showcase.core.BLEManager
import com.quaveno.helios_sdk.showcase.ui.theme.AppColors
import com.quaveno.helios_sdk.showcase.viewmodel.AppState
import com.quaveno.helios_sdk.showcase.viewmodel.InventoryState
import com.quaveno.helios_sdk.showcase.viewmodel.SettingsState

@Composable
fun DeviceConnectionView(
    appState: AppState,
    settingsState: SettingsState,
    inventoryState: InventoryState,
    modifier: Modifier = Modifier,
) {
    // The labels double as the keys matched in the when below, and selectedIndex indexes into this
    // list, so renaming an entry means updating both places.
    val options = remember { listOf("BLE", "WiFi", "USB") }
    var selectedIndex by remember { mutableIntStateOf(0) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        ConnectionSummary(
            appState = appState,
            modifier = Modifier.padding(top = 12.dp)
        )

        // While a reader is set, clicks no longer change selectedIndex and every other segment is
        // disabled; with a reader on BLE, for example, WiFi and USB grey out and BLE stays
        // selected.
        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
            options.forEachIndexed { index, label ->
                SegmentedButton(
                    selected = selectedIndex == index,
                    onClick = {
                        if (appState.reader == null)
                            selectedIndex = index
                    },
                    shape = SegmentedButtonDefaults.itemShape(index = index, count = options.size),
                    enabled = appState.reader == null || selectedIndex == index,
                    label = { Text(label) }
                )
            }
        }

        // weight(1f) gives the transport view all height left after the summary and the segment
        // row.
        Box(
            modifier = Modifier
                .weight(1f)
                .padding(bottom = 12.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // A label with no matching branch would render nothing in the box, since the when has
            // no else.
            when (options[selectedIndex]) {
                "BLE" -> {
                    BleConnectionView(appState, settingsState, inventoryState)
                }

                "WiFi" -> {
                    WiFiConnectionView(appState, settingsState, inventoryState)
                }

                "USB" -> {
                    USBConnectionView(appState, settingsState, inventoryState)
                }
            }
        }
    }
}

@Composable
fun BleConnectionView(
    appState: AppState,
    settingsState: SettingsState,
    inventoryState: InventoryState
) {
    val context = LocalContext.current
    // The manager lives only while this view is composed, so switching to another segment drops it
    // and the DisposableEffect below stops its scan.
    val bleManager = remember { BLEManager(context) }

    // From Android 12 (API 31), scanning and reading device names need BLUETOOTH_SCAN and
    // BLUETOOTH_CONNECT; older versions need fine location for BLE scans instead.
    val perms = remember {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            )
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    // The result callback calls startScanning without reading the returned grant map, so a scan
    // begins only after the permission request has finished.
    val permsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        bleManager.startScanning()
    }

    // Keyed on Unit, this runs once when the view enters composition; if the reader is cleared
    // later, scanning resumes only through Refresh.
    LaunchedEffect(Unit) {
        // Don't request permissions or start scanning while a reader is already set.
        if (appState.reader == null) {
            permsLauncher.launch(perms)
        }
    }

    // Stopping on dispose keeps a scan from outliving the view when the user changes segment or
    // leaves the screen.
    DisposableEffect(Unit) {
        onDispose { bleManager.stopScanning() }
    }

    // The effects above are registered before this early return, so they stay in place whether the
    // card or the list is shown.
    val connectedReader = appState.reader
    if (connectedReader != null) {
        ConnectedDeviceCard(appState = appState)
        return
    }

    // Devices without a name are hidden, so the empty message below can show even while unnamed
    // devices are being found.
    val namedDevices = bleManager.discoveredDevices.filter { !it.name.isNullOrBlank() }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The dismiss action clears the error in appState, which removes this notice on the next
        // recomposition.
        appState.connectionError?.let { message ->
            ConnectionNotice(
                message = message,
                isError = true,
                onDismiss = appState::clearConnectionError,
            )
        }

        // No onDismiss is passed, so this notice has no dismiss action here and stays until
        // scanError is null.
        bleManager.scanError?.let { message ->
            ConnectionNotice(message = message, isError = true)
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (bleManager.isScanning) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp
                    )
                }
                Text(
                    text = if (bleManager.isScanning) "Scanning nearby…" else "Nearby readers",
                    modifier = Modifier.padding(start = if (bleManager.isScanning) 8.dp else 0.dp),
                    style = MaterialTheme.typography.titleSmall
                )
            }
            // Clearing first empties the list, and relaunching the permission request routes
            // through its callback, which starts a fresh scan.
            OutlinedButton(onClick = {
                bleManager.clear()
                permsLauncher.launch(perms)
            }) { Text("Refresh") }
        }

        if (namedDevices.isEmpty()) {
            Text(
                text = if (bleManager.isScanning) {
                    "Readers will appear here as they are discovered."
                } else {
                    "No readers found. Make sure your reader is powered on and nearby."
                },
                modifier = Modifier.padding(vertical = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        } else {
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Lazy list keys must be unique, so each address may appear only once in
                // namedDevices; keying by address also keeps row state attached to the right
                // device as items arrive.
                items(
                    count = namedDevices.size,
                    key = { idx -> namedDevices[idx].address }
                ) { idx ->
                    val device = namedDevices[idx]
                    DeviceRow(device) {
                        // The scan is stopped before the connection attempt is handed to appState
                        // together with the settings and inventory states.
                        bleManager.stopScanning()
                        appState.connectToReader(
                            context = context,
                            device = device,
                            settingsState = settingsState,
                            inventoryState = inventoryState
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shown in place of the scan list once appState.reader is set; the button toggles between
 * disconnect and connect on the same reader, and Remove is offered only while it is not connected.
 */
@Composable
private fun ConnectedDeviceCard(
    appState: AppState,
) {
    // Local UI state only; it is reset whenever this card leaves composition.
    var showRemoveConfirm by remember { mutableStateOf(false) }

    Column {
        appState.connectionError?.let { message ->
            ConnectionNotice(
                message = message,
                isError = true,
                modifier = Modifier.padding(bottom = 8.dp),
                onDismiss = appState::clearConnectionError,
            )
        }

        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                verticalArrangement = Arrangement.Top
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The icon is green-style Success when connected and Danger otherwise,
                    // matching the status text below.
                    Icon(
                        imageVector = Icons.Filled.Bluetooth,
                        contentDescription = null,
                        tint = if (appState.isConnected) AppColors.Success else AppColors.Danger
                    )
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .padding(start = 8.dp)
                    ) {
                        Text(text = appState.reader?.name ?: "Reader", fontWeight = FontWeight.Medium)
                        Text(
                            text = if (appState.isConnected) "Connected" else "Not Connected",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }

                Spacer(Modifier.height(12.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                    verticalAlignment = Alignment.Top
                ) {
                    // Remove is hidden while connected, so a connected reader must be disconnected
                    // before it can be removed.
                    if (!appState.isConnected) {
                        OutlinedButton(onClick = { showRemoveConfirm = true }) {
                            Text("Remove")
                        }
                    }
                    // The button is disabled while appState.isConnecting is true, so repeated taps
                    // cannot start overlapping attempts.
                    Button(
                        onClick = {
                            if (appState.isConnected) appState.reader?.disconnect()
                            else {
                                // beginConnection runs before reader.connect, so appState records
                                // the attempt before the connect call is made.
                                appState.beginConnection()
                                appState.reader?.connect()
                            }
                        },
                        enabled = !appState.isConnecting
                    ) {
                        Text(if (appState.isConnected) "Disconnect" else "Connect")
                    }
                }
            }
        }
    }
    // Placed outside the Column so the dialog is not part of the card layout; both the confirm and
    // cancel buttons clear the flag before anything else.
    if (showRemoveConfirm) {
        AlertDialog(
            onDismissRequest = { showRemoveConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showRemoveConfirm = false
                    appState.removeReader()
                }) { Text("Remove") }
            },
            dismissButton = {
                TextButton(onClick = { showRemoveConfirm = false }) { Text("Cancel") }
            },
            title = { Text("Remove previously connected reader?") },
            text = { Text("This marks the reader as not-connected and away to the devices page.") }
        )
    }
}

/**
 * Reading device.name needs BLUETOOTH_CONNECT on Android 12 and above; that permission is
 * requested in BleConnectionView before any device is listed, hence the lint suppression.
 */
@SuppressLint("MissingPermission")
@Composable
private fun DeviceRow(device: BluetoothDevice, onConnect: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Icon(imageVector = Icons.Filled.Bluetooth, contentDescription = null)
            Column(
                modifier = Modifier.weight(1f).padding(start = 8.dp)
            ) {
                // The fallback label covers a null name at draw time, even though the caller
                // already filters out blank names.
                Text(text = device.name ?: "Unnamed device", fontWeight = FontWeight.Medium)
                Text(
                    text = device.address,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // onConnect is supplied by the list, which stops scanning and starts the connection
            // for this device.
            Button(onClick = onConnect) { Text("Connect") }
        }
    }
}
