/*
 * Builds a Compose settings section for the reader's protocol parameters: session, target, Q and
 * RF mode. Each picker maps display labels to reader values through a label/value pair list and
 * writes the chosen value into SettingsState. A LaunchedEffect and the footer's refresh button
 * both call refresh, which issues the reader's get calls. The save button sends the current
 * SettingsState values to the reader in a fixed order.
 */
package com.quaveno.helios_sdk.showcase.views.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaveno.helios_sdk.RFIDReaderQ
import com.quaveno.helios_sdk.RFIDReaderRFMode
import com.quaveno.helios_sdk.RFIDReaderSession
import com.quaveno.helios_sdk.RFIDReaderTarget
import com.quaveno.helios_sdk.showcase.viewmodel.AppState
import com.quaveno.helios_sdk.showcase.viewmodel.SettingsState

/**
 * Each pair links a picker label to a session value. The selected label and onSelect both look
 * values up in this list, so labels must stay unique.
 */
private val SESSION_OPTIONS = listOf(
    "Zero" to RFIDReaderSession.ZERO,
    "One" to RFIDReaderSession.ONE,
    "Two" to RFIDReaderSession.TWO,
    "Three" to RFIDReaderSession.THREE,
)

private val TARGET_OPTIONS = listOf(
    "A" to RFIDReaderTarget.A,
    "B" to RFIDReaderTarget.B,
    "AB" to RFIDReaderTarget.AB,
    "BA" to RFIDReaderTarget.BA,
)

/**
 * The labels are the mode numbers written as text, and the picker lists them in this order.
 */
private val RF_MODE_OPTIONS = listOf(
    "1" to RFIDReaderRFMode.ONE,
    "3" to RFIDReaderRFMode.THREE,
    "5" to RFIDReaderRFMode.FIVE,
    "7" to RFIDReaderRFMode.SEVEN,
    "11" to RFIDReaderRFMode.ELEVEN,
    "12" to RFIDReaderRFMode.TWELVE,
    "13" to RFIDReaderRFMode.THIRTEEN,
    "15" to RFIDReaderRFMode.FIFTEEN,
    "103" to RFIDReaderRFMode.ONE_ZERO_THREE,
    "120" to RFIDReaderRFMode.ONE_TWO_ZERO,
    "345" to RFIDReaderRFMode.THREE_FOUR_FIVE,
)

@Composable
fun ProtocolSection(appState: AppState, settingsState: SettingsState) {
    SectionHeader("Protocol")

    val reader = appState.reader
    val isConnected = appState.isConnected

    // The effect is keyed on reader and isConnected, so it runs again when either changes, such as
    // after a connect. refresh returns early when there is no connected reader.
    LaunchedEffect(reader, isConnected) {
        refresh(appState)
    }

    PickerRow(
        label = "Session",
        selectionLabel = SESSION_OPTIONS.firstOrNull { it.second == settingsState.selectedSession }?.first ?: "-",
        options = SESSION_OPTIONS.map { it.first },
        onSelect = { label ->
            SESSION_OPTIONS.firstOrNull { it.first == label }?.let { settingsState.selectedSession = it.second }
        },
    )

    PickerRow(
        label = "Target",
        selectionLabel = TARGET_OPTIONS.firstOrNull { it.second == settingsState.selectedTarget }?.first ?: "-",
        options = TARGET_OPTIONS.map { it.first },
        onSelect = { label ->
            TARGET_OPTIONS.firstOrNull { it.first == label }?.let { settingsState.selectedTarget = it.second }
        },
    )

    PickerRow(
        label = "Q Mode",
        selectionLabel = settingsState.selectedQMode,
        options = listOf("Dynamic", "Static"),
        onSelect = { settingsState.selectedQMode = it },
    )

    // The stepper shows only for Static. selectedQ keeps its value while Dynamic is chosen, so
    // switching back shows the earlier number.
    if (settingsState.selectedQMode == "Static") {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Q Value")
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = {
                    settingsState.selectedQ = (settingsState.selectedQ - 1).coerceAtLeast(0)
                }) { minusIcon() }
                Text(
                    text = settingsState.selectedQ.toString(),
                    style = MaterialTheme.typography.bodyLarge,
                )
                IconButton(onClick = {
                    settingsState.selectedQ = (settingsState.selectedQ + 1).coerceAtMost(15)
                }) { plusIcon() }
            }
        }
    }

    PickerRow(
        label = "RF Mode",
        selectionLabel = RF_MODE_OPTIONS.firstOrNull { it.second == settingsState.selectedRfMode }?.first ?: "-",
        options = RF_MODE_OPTIONS.map { it.first },
        onSelect = { label ->
            RF_MODE_OPTIONS.firstOrNull { it.first == label }?.let { settingsState.selectedRfMode = it.second }
        },
    )

    SectionFooter(
        onRefresh = { refresh(appState) },
        onSave = { save(appState, settingsState) },
    )
}

/**
 * Does nothing without a reader or when the reader reports it is not connected. Otherwise it
 * issues the four get calls inside runOnReader, with step() between them.
 */
private fun refresh(appState: AppState) {
    val reader = appState.reader ?: return
    if (!reader.isConnected) return
    runOnReader {
        reader.getSession()
        step()
        reader.getTarget()
        step()
        reader.getQ()
        step()
        reader.getRFMode()
    }
}

/**
 * Sends session, target, Q and RF mode in that order, and passes appState and the message
 * "Protocol settings sent" to runOnReader.
 */
private fun save(appState: AppState, settingsState: SettingsState) {
    val reader = appState.reader ?: return
    if (!reader.isConnected) return
    runOnReader(appState, "Protocol settings sent") {
        reader.setSession(settingsState.selectedSession)
        step()
        reader.setTarget(settingsState.selectedTarget)
        step()
        // Any Q mode other than "Dynamic" produces StaticQ. For example, "Static" with selectedQ 4
        // sends StaticQ(4u).
        val q: RFIDReaderQ = if (settingsState.selectedQMode == "Dynamic") {
            RFIDReaderQ.DynamicQ
        } else {
            // For values in 0..15 set by the stepper, toUByte keeps the number unchanged.
            RFIDReaderQ.StaticQ(settingsState.selectedQ.toUByte())
        }
        reader.setQ(q)
        step()
        reader.setRFMode(settingsState.selectedRfMode)
    }
}
