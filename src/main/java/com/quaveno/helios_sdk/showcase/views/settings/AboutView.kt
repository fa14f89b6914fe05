/*
 * Shows a scrollable, read-only page of reader details in four cards: identity, hardware, network
 * and system. Each value comes from SettingsState or AppState and shows as "—" when it is null.
 * The view stores none of these values. refreshAbout only sends the reader's query commands, so
 * the text changes when SettingsState is updated with the replies. A fetch runs when the view
 * first appears, whenever the reader or connection flag changes, and when Refresh is pressed.
 */
package com.quaveno.helios_sdk.showcase.views.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaveno.helios_sdk.showcase.viewmodel.AppState
import com.quaveno.helios_sdk.showcase.viewmodel.SettingsState

@Composable
fun AboutView(
    appState: AppState,
    settingsState: SettingsState,
    modifier: Modifier = Modifier
) {
    // Both keys are needed so that switching readers or reconnecting starts a new fetch. When
    // disconnected, refreshAbout returns at once.
    LaunchedEffect(appState.reader, appState.isConnected) {
        refreshAbout(appState)
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        SectionCard {
            SectionHeader("Identity")

            // Falls back in order; for example, a null settings name with a reader named "R1"
            // shows "R1".
            InfoRow("Name", settingsState.name ?: appState.reader?.name ?: "—")
            InfoRow("Product", "RFID Reader")
            InfoRow("Model", appState.reader?.model?.rawValue ?: "—")
            // The serial is shown as uppercase hex bytes, not as a decoded string.
            InfoRow(
                "Serial Number",
                settingsState.serialNumber?.serialNumber?.toHex() ?: "—"
            )
        }

        SectionCard {
            SectionHeader("Hardware")

            InfoRow("Bootloader", settingsState.version?.bootloaderVersion?.toHex() ?: "—")
            InfoRow("Firmware Version", settingsState.version?.firmwareVersion?.toHex() ?: "—")
            // The firmware date is also shown as raw hex, not parsed as a date.
            InfoRow("Firmware Date", settingsState.version?.firmwareDate?.toHex() ?: "—")
            InfoRow("Hardware Version", settingsState.version?.hardwareVersion?.toHex() ?: "—")
        }

        SectionCard {
            SectionHeader("Network")

            InfoRow("MAC Address", settingsState.mac ?: "—")
            InfoRow("IPv4", settingsState.ipv4 ?: "—")
        }

        SectionCard {
            SectionHeader("System")

            // A temperature of 25 is shown as "25 °C".
            InfoRow("Temperature", settingsState.temperature?.let { "$it °C" } ?: "—")
        }

        FilledTonalButton(
            onClick = { refreshAbout(appState) },
            modifier = Modifier.fillMaxWidth(),
            enabled = appState.reader?.isConnected == true
        ) {
            Text("Refresh")
        }
    }
}

// Requests each piece of device info from a connected reader, pausing between commands.
private fun refreshAbout(appState: AppState) {
    // The reader is captured once, so the whole sequence targets this instance even if
    // appState.reader changes while it runs.
    val reader = appState.reader?.takeIf { it.isConnected } ?: return

    // The eight requests always go out in this fixed order, with a step() between each
    // neighbouring pair.
    runOnReader {
        reader.getDeviceName()
        step()
        reader.getVersion()
        step()
        reader.getHWVersion()
        step()
        reader.getHWSerialNumber()
        step()
        reader.getSerialNumber()
        step()
        reader.getIPv4()
        step()
        reader.getMac()
        step()
        reader.getTemperature()
    }
}

@Composable
private fun InfoRow(label: String, value: String) {
    // SpaceBetween places the label at the left edge and the muted value at the right.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            fontWeight = FontWeight.Medium
        )
        Text(
            text = value,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * Masking with 0xff keeps negative bytes to two digits; for example, -1 becomes "FF", and [0x01,
 * 0xAB] gives "01AB".
 */
private fun ByteArray.toHex(): String =
    joinToString("") { byte -> "%02X".format(byte.toInt() and 0xff) }
