package com.quaveno.helios_sdk.showcase.views.settings

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.quaveno.helios_sdk.RFIDReaderFeatureFlag
import com.quaveno.helios_sdk.showcase.firebase.FirebaseRuntime
import com.quaveno.helios_sdk.showcase.viewmodel.AppState
import com.quaveno.helios_sdk.showcase.viewmodel.FeatureFlag
import com.quaveno.helios_sdk.showcase.viewmodel.SettingsState

/** The app's own flags, as remote config stored them. */
private val APP_FLAGS = listOf(
    Triple("Showcase", FeatureFlag.SHOWCASE, FeatureFlag.Default.SHOWCASE),
    Triple("Inventory heatmap", FeatureFlag.INVENTORY_HEATMAP, FeatureFlag.Default.INVENTORY_HEATMAP),
    Triple("Developer tools", FeatureFlag.DEVELOPER, FeatureFlag.Default.DEVELOPER),
)

@Composable
fun FeatureFlagsView(appState: AppState, settingsState: SettingsState) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("feature_flags", Context.MODE_PRIVATE) }
    val appFlags = APP_FLAGS.map { (label, key, default) -> label to prefs.getBoolean(key, default) }
    var crashTestResult by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(appState.reader, appState.isConnected) { refreshFlags(appState) }

    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(vertical = 8.dp)) {
        SectionHeader("Reader")
        RFIDReaderFeatureFlag.entries.filter { it in settingsState.readerFeatureFlags }.forEach { flag ->
            ListItem(
                headlineContent = { Text(flag.displayName) },
                trailingContent = {
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        TextButton(onClick = { changeFlag(appState) { it.clearFeatureFlagOverride(flag) } }) {
                            Text("Reset")
                        }
                        Switch(
                            checked = settingsState.readerFeatureFlags[flag] == true,
                            onCheckedChange = { enabled -> changeFlag(appState) { it.setFeatureFlag(flag, enabled) } },
                        )
                    }
                },
            )
        }
        OutlinedButton(onClick = { refreshFlags(appState) }, modifier = Modifier.padding(horizontal = 16.dp)) {
            Text("Refresh")
        }

        SectionHeader("App")
        appFlags.forEach { (label, enabled) ->
            ListItem(headlineContent = { Text(label) }, trailingContent = { Text(if (enabled) "On" else "Off") })
        }
        if (prefs.getBoolean(FeatureFlag.DEVELOPER, FeatureFlag.Default.DEVELOPER)) {
            OutlinedButton(
                onClick = {
                    crashTestResult = if (FirebaseRuntime.sendDebugCrashlyticsTest()) {
                        "Test crash report recorded"
                    } else {
                        "Crash reporting is not available in this build"
                    }
                },
                modifier = Modifier.padding(horizontal = 16.dp),
            ) { Text("Send test crash report") }
            crashTestResult?.let { Text(it, modifier = Modifier.padding(horizontal = 16.dp)) }
        }
    }
}

private fun refreshFlags(appState: AppState) {
    val reader = appState.reader?.takeIf { it.isConnected } ?: return
    runOnReader { reader.getFeatureFlags() }
}

/** Sends one flag change, then reads every flag back. */
private fun changeFlag(appState: AppState, change: (com.quaveno.helios_sdk.RFIDReader) -> Unit) {
    val reader = appState.reader?.takeIf { it.isConnected } ?: return
    runOnReader {
        change(reader)
        step()
        reader.getFeatureFlags()
    }
}
