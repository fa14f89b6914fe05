/*
 * Shows a form that collects a reader address, TCP, UDP and HTTP ports and a TCP/UDP mode, then on
 * Connect builds an RFIDReader with a WiFi transport, stores it in appState and starts connecting.
 * While appState.reader is non-null, the form is replaced by the connected-transport card. Port
 * fields accept only digits, and isValidPort gates both the Connect button and the helper text.
 */
package com.quaveno.helios_sdk.showcase.views.deviceconnection

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.quaveno.helios_sdk.RFIDReader
import com.quaveno.helios_sdk.RFIDReaderModel
import com.quaveno.helios_sdk.showcase.core.ReaderManager
import com.quaveno.helios_sdk.showcase.viewmodel.AppState
import com.quaveno.helios_sdk.showcase.viewmodel.InventoryState
import com.quaveno.helios_sdk.showcase.viewmodel.SettingsState
import com.quaveno.helios_sdk.transport.TransportType
import com.quaveno.helios_sdk.transport.WiFiTransportMode

@Composable
fun WiFiConnectionView(appState: AppState, settingsState: SettingsState, inventoryState: InventoryState, modifier: Modifier = Modifier) {
    // The application context, not the activity's, is what gets handed to the WiFi transport
    // below.
    val context = LocalContext.current.applicationContext
    // Form values live in remember, so they reset to these defaults whenever the composable leaves
    // and re-enters composition.
    var host by remember { mutableStateOf("192.168.0.1") }
    var tcpPort by remember { mutableStateOf("81") }
    var udpPort by remember { mutableStateOf("82") }
    var httpPort by remember { mutableStateOf("80") }
    // 0 selects TCP and 1 selects UDP, both for the transport mode and for the label on the
    // connected card.
    var modeIndex by remember { mutableIntStateOf(0) }
    // Recomputed on every recomposition: "81" passes, while "", "0" and "65536" each fail.
    val portsAreValid = listOf(httpPort, tcpPort, udpPort).all { isValidPort(it) }

    // Already connected: show the active transport instead of the form
    if (appState.reader != null) {
        // Returning early skips the whole form, so none of the fields below are composed while a
        // reader exists.
        ConnectedTransportCard(appState, "WiFi (${if (modeIndex == 0) "TCP" else "UDP"})")
        return
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        OutlinedTextField(
            value = host,
            onValueChange = { host = it.trim() },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Reader address") },
            placeholder = { Text("IP address or hostname") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            singleLine = true,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedTextField(
                value = tcpPort,
                onValueChange = { tcpPort = it.filter(Char::isDigit).take(5) },
                modifier = Modifier.weight(1f),
                label = { Text("TCP port") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
            OutlinedTextField(
                value = udpPort,
                onValueChange = { udpPort = it.filter(Char::isDigit).take(5) },
                modifier = Modifier.weight(1f),
                label = { Text("UDP port") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
        }
        OutlinedTextField(
            value = httpPort,
            onValueChange = { httpPort = it.filter(Char::isDigit).take(5) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("HTTP port") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Mode", style = MaterialTheme.typography.labelLarge)
            SingleChoiceSegmentedButtonRow(modifier = Modifier.padding(top = 4.dp)) {
                listOf("TCP", "UDP").forEachIndexed { idx, label ->
                    SegmentedButton(
                        selected = modeIndex == idx,
                        onClick = { modeIndex = idx },
                        shape = SegmentedButtonDefaults.itemShape(index = idx, count = 2),
                    ) {
                        Text(label)
                    }
                }
            }
        }
        // beginConnection runs first, the new reader is stored in appState, and connect is called
        // on it last. Storing the reader also makes the next recomposition take the early return
        // above. Ports are passed as the raw digit strings from the fields.
        Button(
            onClick = {
                appState.beginConnection()
                appState.reader = RFIDReader(
                    RFIDReaderModel.MARK3_HH7,
                    host,
                    TransportType.WiFi(
                        host,
                        httpPort,
                        tcpPort,
                        udpPort,
                        if (modeIndex == 0) WiFiTransportMode.TCP else WiFiTransportMode.UDP,
                        3,
                        2,
                        true,
                        context,
                    ),
                    ReaderManager(appState, settingsState, inventoryState),
                )
                appState.reader?.connect()
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = host.isNotBlank() && portsAreValid && !appState.isConnecting,
        ) {
            Text("Connect")
        }
        Text(
            if (portsAreValid) "For AP mode, join the reader Wi-Fi first. Internet access is not required. TCP is more reliable; UDP has lower latency." else "Ports must be numbers from 1 to 65535.",
            color = if (portsAreValid) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * toIntOrNull returns null for empty, non-numeric or Int-overflowing text, which the elvis
 * operator turns into false. Otherwise the value must lie in 1..65535, so "0" fails and "80"
 * passes.
 */
fun isValidPort(value: String): Boolean = value.toIntOrNull()?.let { it in 1..65535 } ?: false
