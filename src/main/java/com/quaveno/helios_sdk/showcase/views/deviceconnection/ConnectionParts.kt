package com.quaveno.helios_sdk.showcase.views.deviceconnection

import android.content.Context
import android.hardware.usb.UsbManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaveno.helios_sdk.RFIDReader
import com.quaveno.helios_sdk.RFIDReaderModel
import com.quaveno.helios_sdk.showcase.core.ReaderManager
import com.quaveno.helios_sdk.showcase.viewmodel.AppState
import com.quaveno.helios_sdk.showcase.viewmodel.InventoryState
import com.quaveno.helios_sdk.showcase.viewmodel.SettingsState
import com.quaveno.helios_sdk.transport.TransportType

/** The reader's connection state, shown above the transport tabs. */
@Composable
fun ConnectionSummary(appState: AppState, modifier: Modifier = Modifier) {
    val status = when {
        appState.isConnected -> "Connected"
        appState.isConnecting -> "Connecting…"
        else -> "Not connected"
    }
    Card(modifier = modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(appState.reader?.name ?: "No reader", fontWeight = FontWeight.Medium)
            Text(status, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** A notice line; with [onDismiss] and [dismissible] it carries a Dismiss action. */
@Composable
fun ConnectionNotice(
    message: String,
    modifier: Modifier = Modifier,
    isError: Boolean = false,
    dismissible: Boolean = true,
    onDismiss: (() -> Unit)? = null,
) {
    val colors = if (isError) {
        CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
    } else {
        CardDefaults.cardColors()
    }
    Card(modifier = modifier.fillMaxWidth(), colors = colors) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(message, modifier = Modifier.weight(1f).padding(vertical = 12.dp))
            if (dismissible && onDismiss != null) {
                TextButton(onClick = onDismiss) { Text("Dismiss") }
            }
        }
    }
}

/**
 * Connects the attached reader whose product id is [expectedPid]; [onComplete] gets null once the
 * connection is started, or the text of why it could not be.
 */
fun onUsbReaderAttached(
    context: Context,
    appState: AppState,
    settingsState: SettingsState,
    inventoryState: InventoryState,
    expectedPid: Int,
    onComplete: (String?) -> Unit,
) {
    val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    val device = usbManager.deviceList.values.firstOrNull {
        it.vendorId == USB_VENDOR_ID && it.productId == expectedPid
    }
    if (device == null) {
        onComplete("The RFID reader is no longer attached.")
        return
    }
    appState.beginConnection()
    appState.reader = RFIDReader(
        RFIDReaderModel.MARK3_HH7,
        device.productName ?: "USB Reader",
        TransportType.Usb(context.applicationContext, device),
        ReaderManager(appState, settingsState, inventoryState),
    )
    appState.reader?.connect()
    onComplete(null)
}

/** Disconnects the current reader, e.g. once its USB device is detached. */
fun disconnectReader(appState: AppState) {
    appState.reader?.disconnect()
}
