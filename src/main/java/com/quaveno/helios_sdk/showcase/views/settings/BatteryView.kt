/*
 * Renders the reader's battery charge, health and cycle count from SettingsState and asks the
 * connected reader for fresh values, both on entry and from a refresh button. The screen only
 * reads SettingsState and never writes it. Every figure falls back to a dash until hasBatteryData
 * is true. Automatic and manual refreshes share one helper, which gives up unless a connected
 * reader is present.
 */
package com.quaveno.helios_sdk.showcase.views.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaveno.helios_sdk.showcase.ui.theme.AppColors
import com.quaveno.helios_sdk.showcase.viewmodel.AppState
import com.quaveno.helios_sdk.showcase.viewmodel.SettingsState
import kotlin.ranges.coerceIn

@Composable
fun BatteryView(
    appState: AppState,
    settingsState: SettingsState,
    modifier: Modifier = Modifier
) {
    // Keyed on the reader instance and the connection flag, so a new reader or a reconnect
    // triggers a fresh query. A key change caused by a disconnect reaches refreshBattery, which
    // returns without doing anything.
    LaunchedEffect(appState.reader, appState.isConnected) {
        refreshBattery(appState)
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Card(
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.primaryContainer
            )
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text("Battery level", style = MaterialTheme.typography.titleMedium)
                Box(modifier = Modifier.fillMaxWidth()) {
                    // The charge is clamped to 0..100 before being scaled to a fraction, so 42
                    // gives 0.42 and an out-of-range 150 gives a full bar. The bar draws
                    // batterySoc even before hasBatteryData is set.
                    LinearProgressIndicator(
                        progress = { settingsState.batterySoc.coerceIn(0, 100) / 100f },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                Text(
                    text = if (settingsState.hasBatteryData) "${settingsState.batterySoc}%" else "—",
                    style = MaterialTheme.typography.displaySmall,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        HorizontalDivider()

        StatRow(label = "Health", value = if (settingsState.hasBatteryData) "${settingsState.batterySoh}%" else "—")
        StatRow(label = "Cycles", value = if (settingsState.hasBatteryData) "${settingsState.batteryCycles}" else "—")

        HorizontalDivider()

        // The missing-data case is tested first, so a health value is only judged once data has
        // arrived.
        when {
            !settingsState.hasBatteryData -> {
                Text(
                    "Waiting for battery data from the reader.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // This is a strict comparison: a health of 81 shows peak performance, while 80 falls
            // through to the service warning.
            settingsState.batterySoh > 80 -> {
                StatRow(
                    label = "Performance",
                    value = "Peak Performance Capability",
                    valueColor = AppColors.Success
                )
            }
            else -> {
                StatRow(
                    label = "Performance",
                    value = "Service recommended",
                    valueColor = AppColors.Warning
                )
            }
        }

        // Enabled by the reader's own isConnected, which is the same test refreshBattery applies,
        // rather than by appState.isConnected.
        FilledTonalButton(
            onClick = { refreshBattery(appState) },
            modifier = Modifier.fillMaxWidth(),
            enabled = appState.reader?.isConnected == true
        ) {
            Text("Refresh battery")
        }
    }
}

@Composable
private fun StatRow(label: String, value: String, valueColor: Color = MaterialTheme.colorScheme.onSurfaceVariant) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, fontWeight = FontWeight.Medium)
        Text(value, color = valueColor)
    }
}

// Queries charge, health and cycle count one after another, pausing between requests.
private fun refreshBattery(appState: AppState) {
    // Returns silently when there is no reader or it is disconnected, so callers need no checks of
    // their own.
    val reader = appState.reader?.takeIf { it.isConnected } ?: return
    // The three requests are issued in a fixed order of charge, then health, then cycles, with
    // step() called between each pair.
    runOnReader {
        reader.getBatterySoc()
        step()
        reader.getBatterySoh()
        step()
        reader.getBatteryCycles()
    }
}
