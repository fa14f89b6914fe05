/*
 * Shows an editable Wi‑Fi SSID and password for the connected reader, checks their byte lengths,
 * and lets the user send them or reload them. The fields start from SettingsState, and an edited
 * flag decides whether later changes to SettingsState may overwrite what the user typed. On
 * connect and on Reload, two reader getters run inside runOnReader, and the second effect copies
 * SettingsState into the fields while edited is false. Save first writes the fields into
 * SettingsState and clears edited, then sends only the non-blank values to the reader.
 */
package com.quaveno.helios_sdk.showcase.views.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.quaveno.helios_sdk.showcase.viewmodel.AppState
import com.quaveno.helios_sdk.showcase.viewmodel.SettingsState

/**
 * On-reader Wi-Fi credentials: edit the SSID and password and send them to the reader.
 */
@Composable
fun NetworkConfigView(appState: AppState, settingsState: SettingsState, modifier: Modifier = Modifier) {
    var ssid by remember { mutableStateOf(settingsState.networkSSID) }
    var password by remember { mutableStateOf(settingsState.networkPassword) }
    var showPassword by remember { mutableStateOf(false) }
    // Set by either text field's onValueChange and cleared by Save and Reload; while it is true,
    // the settings-sync effect leaves the fields alone.
    var edited by remember { mutableStateOf(false) }

    // Length is counted in encoded bytes, not characters: toByteArray() defaults to UTF-8, so
    // "Café" is 4 characters but 5 bytes. An empty SSID (0 bytes) is invalid, and so is a 32-byte
    // one, while an empty password is valid.
    val ssidByteLen = ssid.toByteArray().size
    val ssidValid = ssidByteLen in 1..31
    val passwordValid = password.toByteArray().size <= 64

    // Read the current credentials from the reader once after connecting, and
    // keep them reflected in the fields (unless the user already edited).
    LaunchedEffect(appState.reader, appState.isConnected) {
        // Copied to a local so the null check smart-casts inside the lambda below; the effect
        // restarts whenever the reader instance or the connection flag changes.
        val reader = appState.reader
        if (reader != null && reader.isConnected) {
            runOnReader {
                reader.getNetworkSSID()
                step()
                reader.getNetworkPassword()
            }
        }
    }

    LaunchedEffect(settingsState.networkSSID, settingsState.networkPassword, edited) {
        // This guard keeps in-progress typing from being overwritten when the stored settings
        // change underneath. Keyed on edited too, so a reload puts the stored values back even
        // when the reader returns the same ones.
        if (!edited) {
            ssid = settingsState.networkSSID
            password = settingsState.networkPassword
        }
    }

    Column(
        modifier = modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Card(
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("Wi‑Fi network", style = MaterialTheme.typography.titleMedium)

                OutlinedTextField(
                    value = ssid,
                    onValueChange = { ssid = it; edited = true },
                    label = { Text("Network SSID") },
                    supportingText = { Text("1–31 bytes") },
                    isError = !ssidValid,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )

                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it; edited = true },
                    label = { Text("Password (leave blank for open network)") },
                    supportingText = { Text("Up to 64 bytes") },
                    isError = !passwordValid,
                    visualTransformation = if (showPassword) VisualTransformation.None
                    else PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                    trailingIcon = {
                        Text(
                            if (showPassword) "Hide" else "Show",
                            modifier = Modifier.padding(end = 12.dp).clickable { showPassword = !showPassword },
                            color = MaterialTheme.colorScheme.primary,
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        // Save needs a connected reader, both lengths valid, and at least one field that differs
        // from the stored settings. Right after a save the fields equal the settings, so the
        // button stays disabled until something is typed.
        val canSave = appState.reader?.isConnected == true && ssidValid && passwordValid &&
            (ssid != settingsState.networkSSID || password != settingsState.networkPassword)
        // Settings are updated before the reader call, and clearing edited makes the sync effect
        // rerun so the fields match the stored values; with a null reader the settings are still
        // saved but nothing is sent.
        Button(
            onClick = {
                settingsState.networkSSID = ssid
                settingsState.networkPassword = password
                edited = false
                val reader = appState.reader ?: return@Button
                runOnReader(appState, "Network credentials sent to the reader") {
                    // Blank values are skipped rather than sent, so an empty password field never
                    // reaches setNetworkPassword, and step() runs between the two setters only
                    // when the SSID was sent.
                    if (ssid.isNotBlank()) {
                        reader.setNetworkSSID(ssid)
                        step()
                    }
                    if (password.isNotBlank()) reader.setNetworkPassword(password)
                }
            },
            enabled = canSave,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Save to reader") }

        // Enabled whenever a reader is connected, whatever the fields hold. Clearing edited
        // discards unsaved typing: the sync effect reruns at once with the stored values, and
        // again whenever SettingsState's values change.
        OutlinedButton(
            enabled = appState.reader?.isConnected == true,
            onClick = {
                val reader = appState.reader ?: return@OutlinedButton
                edited = false
                runOnReader {
                    reader.getNetworkSSID()
                    step()
                    reader.getNetworkPassword()
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Reload from reader") }

        Text(
            "The reader must be in WiFi-STA mode to associate with a new access point.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
