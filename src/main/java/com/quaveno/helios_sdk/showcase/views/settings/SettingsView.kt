package com.quaveno.helios_sdk.showcase.views.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.quaveno.helios_sdk.showcase.viewmodel.AppState
import com.quaveno.helios_sdk.showcase.viewmodel.SettingsState

@Composable
fun SettingsView(
    appState: AppState,
    settingsState: SettingsState,
    onNavigate: (SettingsDestination) -> Unit,
) {
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        ProtocolSection(appState, settingsState)
        HorizontalDivider()
        ReaderConfigSection(appState, settingsState)
        HorizontalDivider()
        SystemSection(appState, settingsState, onOpenNetwork = { onNavigate(SettingsDestination.NetworkConfig) })
        HorizontalDivider()
        TagLightingParamsSection(settingsState)
        HorizontalDivider()

        SectionHeader("Inventory Metadata")
        ToggleRow("Read count", settingsState.returnReadCount) { settingsState.returnReadCount = it }
        ToggleRow("RSSI", settingsState.returnRSSI) { settingsState.returnRSSI = it }
        ToggleRow("Antenna ID", settingsState.returnAntennaID) { settingsState.returnAntennaID = it }
        ToggleRow("Frequency", settingsState.returnFrequency) { settingsState.returnFrequency = it }
        ToggleRow("Timestamp", settingsState.returnTimestamp) { settingsState.returnTimestamp = it }
        ToggleRow("Phase", settingsState.returnPhaseValue) { settingsState.returnPhaseValue = it }
        ToggleRow("Data length", settingsState.returnDataLen) { settingsState.returnDataLen = it }
        HorizontalDivider()

        SettingsDestination.entries.filter { it != SettingsDestination.NetworkConfig }.forEach { destination ->
            ListItem(
                headlineContent = { Text(destination.title) },
                modifier = Modifier.clickable { onNavigate(destination) },
            )
        }
    }
}
