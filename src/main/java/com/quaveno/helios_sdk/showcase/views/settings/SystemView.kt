/*
 * Renders the System settings section: a notification picker, a Network row and a footer with
 * refresh and save. The picker maps display labels to `RFIDReaderNotificationType` values held in
 * `settingsState.alertMode`. The Network row shows the SSID with a masked password and opens the
 * network editor. Refresh and save each return silently when there is no reader or it is not
 * connected; otherwise they issue their reader calls with `step()` between them.
 */
package com.quaveno.helios_sdk.showcase.views.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.quaveno.helios_sdk.RFIDReaderNotificationType
import com.quaveno.helios_sdk.showcase.viewmodel.AppState
import com.quaveno.helios_sdk.showcase.viewmodel.SettingsState

import androidx.compose.runtime.LaunchedEffect

/** Alert mode + Network entry point. */
@Composable
fun SystemSection(
    appState: AppState,
    settingsState: SettingsState,
    onOpenNetwork: () -> Unit,
) {
    SectionHeader("System")

    // Keyed on both the reader and the connection flag, so a reconnect or a reader swap triggers a
    // new read.
    LaunchedEffect(appState.reader, appState.isConnected) { refresh(appState) }

    PickerRow(
        label = "Notifications",
        selectionLabel = ALERT_OPTIONS.firstOrNull { it.second == settingsState.alertMode }?.first ?: "-",
        options = ALERT_OPTIONS.map { it.first },
    ) { picked ->
        ALERT_OPTIONS.firstOrNull { it.first == picked }?.let { (_, m) ->
            settingsState.alertMode = m
        }
    }

    ListItem(
        headlineContent = { Text("Network") },
        supportingContent = {
            Text(
                "${settingsState.networkSSID} • ${maskedPassword(settingsState.networkPassword)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        },
        modifier = Modifier
            .padding(horizontal = 4.dp)
            .clickable(onClick = onOpenNetwork),
    )
    HorizontalDivider()

    SectionFooter(
        onRefresh = { refresh(appState) },
        onSave = { save(appState, settingsState) },
    )
}

private fun refresh(appState: AppState) {
    val r = appState.reader ?: return
    // Checks the reader's own connection flag, not just `appState`.
    if (!r.isConnected) return
    runOnReader {
        r.getAlertNotification()
        step()
        r.getNetworkSSID()
        step()
        r.getNetworkPassword()
    }
}

private fun save(appState: AppState, settingsState: SettingsState) {
    val r = appState.reader ?: return
    if (!r.isConnected) return
    // Alert mode is always written; SSID and password are sent only when non-blank.
    runOnReader(appState, "System settings sent") {
        r.setAlertNotification(settingsState.alertMode)
        step()
        if (settingsState.networkSSID.isNotBlank()) {
            r.setNetworkSSID(settingsState.networkSSID)
            step()
        }
        if (settingsState.networkPassword.isNotBlank()) {
            r.setNetworkPassword(settingsState.networkPassword)
        }
    }
}

/**
 * The mask is capped at 8 dots, so a 12-character password shows 8; an empty one shows a dash.
 */
private fun maskedPassword(pw: String): String =
    if (pw.isEmpty()) "—" else "•".repeat(pw.length.coerceAtMost(8))

/**
 * The list order sets the picker order, and both lookups take the first match.
 */
private val ALERT_OPTIONS: List<Pair<String, RFIDReaderNotificationType>> = listOf(
    "None" to RFIDReaderNotificationType.NONE,
    "LED" to RFIDReaderNotificationType.LED,
    "Beep" to RFIDReaderNotificationType.BEEP,
    "LED + Beep" to RFIDReaderNotificationType.LED_AND_BEEP,
    "Vibrate" to RFIDReaderNotificationType.VIBRATE,
    "LED + Vibrate" to RFIDReaderNotificationType.LED_AND_VIBRATE,
    "Beep + Vibrate" to RFIDReaderNotificationType.BEEP_AND_VIBRATE,
    "LED + Beep + Vibrate" to RFIDReaderNotificationType.LED_BEEP_AND_VIBRATE,
)
