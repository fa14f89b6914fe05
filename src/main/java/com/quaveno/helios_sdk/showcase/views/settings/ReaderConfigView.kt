/*
 * Renders the reader-configuration settings section, where three toggles bind to flags on
 * settingsState and the footer's two actions read or write the matching three reader options.
 * refresh runs on entering composition and again whenever the reader or its connected flag
 * changes, while save sends the current toggle values. Both return early without a connected
 * reader and issue their three reader calls in a fixed order, separated by step(), inside a
 * runOnReader block.
 */
package com.quaveno.helios_sdk.showcase.views.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

import com.quaveno.helios_sdk.RFIDReaderConfiguration
import com.quaveno.helios_sdk.showcase.viewmodel.AppState
import com.quaveno.helios_sdk.showcase.viewmodel.SettingsState

@Composable
fun ReaderConfigSection(appState: AppState, settingsState: SettingsState) {
    SectionHeader("Reader Config")
    val reader = appState.reader
    val connected = appState.isConnected
    // Keying on both values relaunches the read when the reader is replaced or its connection
    // state flips.
    LaunchedEffect(reader, connected) { refresh(appState) }

    ToggleRow("Use antenna as unique identifier", settingsState.useAntennaAsUniqueID) {
        settingsState.useAntennaAsUniqueID = it
    }
    ToggleRow("Record maximum RSSI", settingsState.recordMaxRSSI) {
        settingsState.recordMaxRSSI = it
    }
    ToggleRow("Use bank data as unique identifier", settingsState.useBankDataAsUniqueID) {
        settingsState.useBankDataAsUniqueID = it
    }

    SectionFooter({ refresh(appState) }, { save(appState, settingsState) })
}

private fun refresh(appState: AppState) {
    val reader = appState.reader
    // This checks the reader's own isConnected, not appState.isConnected, so a null or
    // disconnected reader makes this a no-op.
    if (reader == null || !reader.isConnected) return
    runOnReader {
        reader.getReaderConfiguration(RFIDReaderConfiguration.USE_ANTENNA_PORT_AS_UNIQUE_IDENTIFIER)
        step()
        reader.getReaderConfiguration(RFIDReaderConfiguration.RECORD_MAXIMUM_RSSI_VALUE)
        step()
        reader.getReaderConfiguration(RFIDReaderConfiguration.USE_BANK_DATA_AS_UNIQUE_IDENTIFIER)
    }
}

private fun save(appState: AppState, settingsState: SettingsState) {
    val reader = appState.reader
    if (reader == null || !reader.isConnected) return
    // Unlike refresh, this passes appState and a message to runOnReader.
    runOnReader(appState, "Reader configuration sent") {
        reader.setReaderConfiguration(
            RFIDReaderConfiguration.USE_ANTENNA_PORT_AS_UNIQUE_IDENTIFIER,
            settingsState.useAntennaAsUniqueID
        )
        step()
        reader.setReaderConfiguration(
            RFIDReaderConfiguration.RECORD_MAXIMUM_RSSI_VALUE,
            settingsState.recordMaxRSSI
        )
        step()
        reader.setReaderConfiguration(
            RFIDReaderConfiguration.USE_BANK_DATA_AS_UNIQUE_IDENTIFIER,
            settingsState.useBankDataAsUniqueID
        )
    }
}
