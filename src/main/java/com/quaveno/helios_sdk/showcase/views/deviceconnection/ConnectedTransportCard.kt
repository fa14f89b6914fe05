/*
 * Shows one paired reader as a card with its transport icon, name and connection status, all read
 * from AppState, and lets the user connect, disconnect or remove it. The transport label picks the
 * icon, and AppState's connection flags set the tint, the status text and which buttons appear.
 * Removal needs confirmation: a remembered local flag opens a dialog, and only its confirm button
 * calls removeReader. Any connection error is shown above the card as a dismissible notice, and
 * dismissing it clears the error in AppState.
 */
package com.quaveno.helios_sdk.showcase.views.deviceconnection

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cable
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quaveno.helios_sdk.showcase.viewmodel.AppState
import com.quaveno.helios_sdk.showcase.ui.theme.AppColors

@Composable
fun ConnectedTransportCard(
    appState: AppState,
    transportLabel: String
) {
    // The flag is local to this composable and survives recomposition but not the card leaving
    // composition, so the dialog starts closed whenever the card reappears.
    var showRemoveConfirm by remember { mutableStateOf(false) }
    // The prefix match is case-sensitive, so "WiFi 1" gives the Wifi icon while "wifi" or
    // "Bluetooth" fall through to Cable.
    val transportIcon = when {
        transportLabel.startsWith("WiFi") -> Icons.Filled.Wifi
        transportLabel.startsWith("USB") -> Icons.Filled.Usb
        else -> Icons.Filled.Cable
    }

    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        appState.connectionError?.let { msg ->
            ConnectionNotice(
                message = msg,
                dismissible = true,
                modifier = Modifier.padding(bottom = 8.dp),
                onDismiss = { appState.clearConnectionError() }
            )
        }
        Card(modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)) {
            Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // No content description is given because the status text next to the icon
                    // carries the same information; the tint uses Success when connected and
                    // Danger otherwise.
                    Icon(imageVector = transportIcon, contentDescription = null, tint = if (appState.isConnected) AppColors.Success else AppColors.Danger)
                    Column(Modifier.weight(1f).padding(start = 8.dp)) {
                        // Falls back to "Reader" when there is no reader object.
                        Text(text = appState.reader?.name ?: "Reader", fontWeight = FontWeight.Medium)
                        // The whole if-expression is the right operand of +, so a label of "USB"
                        // while disconnected renders "USB • Not Connected".
                        Text(
                            text = "$transportLabel • " + if (appState.isConnected) "Connected" else "Not Connected",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                    verticalAlignment = Alignment.Top
                ) {
                    // Remove button (secondary, only when disconnected)
                    if (!appState.isConnected) {
                        // Only opens the confirmation dialog and does not remove anything
                        // directly; the button exists only while disconnected.
                        OutlinedButton(onClick = { showRemoveConfirm = true }) {
                            Text("Remove")
                        }
                    }

                    // Connect/Disconnect button (primary)
                    Button(onClick = {
                        if (appState.isConnected) {
                            // With a null reader the safe call does nothing, so the button has no
                            // effect.
                            appState.reader?.disconnect()
                        } else {
                            // beginConnection runs before connect, and it still runs when reader
                            // is null even though connect is then skipped. The button is disabled
                            // while isConnecting, which blocks repeated taps.
                            appState.beginConnection()
                            appState.reader?.connect()
                        }
                    }, enabled = !appState.isConnecting) {
                        Text(if (appState.isConnected) "Disconnect" else "Connect")
                    }
                }
            }
        }
    }

    // Dismissing the dialog by tapping outside or pressing Cancel only resets the flag; only
    // Remove clears the flag and then calls removeReader.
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
            title = { Text("Remove paired device?") },
            text = { Text("This deletes saved pairing info (serial/MAC) for this reader. You will need to search and pair again.") }
        )
    }
}
