/*
 * Locates one RFID tag by signal strength: the user types or picks an EPC, the hex text is
 * normalised and parsed to bytes, and Start launches an EPC-filtered asynchronous inventory on the
 * reader. While it runs, the screen reads the target's RSSI from the shared InventoryState map and
 * shows it as a radar circle, a dBm label and a progress bar. Target, input text, match mode and
 * LED switch live in remembered local state, so they reset when the composable leaves composition.
 * The private helpers hexBytesOrNull and toHex convert between the hex text and the byte form
 * passed to the reader.
 */
package com.quaveno.helios_sdk.showcase.views

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.quaveno.helios_sdk.RFIDReaderTagSingulationData
import com.quaveno.helios_sdk.RFIDReaderTagSingulationFlag
import com.quaveno.helios_sdk.showcase.ui.theme.AppColors
import com.quaveno.helios_sdk.showcase.viewmodel.AppState
import com.quaveno.helios_sdk.showcase.viewmodel.InventoryState
import com.quaveno.helios_sdk.showcase.viewmodel.SettingsState

/**
 * Tag Location. Filters inventory to a single target EPC and visualises
 * RSSI via a radar gauge.
 *
 * Workflow:
 *   1. Picks the EPC from the recent list (or types one in).
 *   2. Press "Start" → reader runs an EPC-filtered inventory; only the
 *      chosen tag's RSSI updates the visualisation.
 */
@Composable
fun LocationView(
    appState: AppState,
    settingsState: SettingsState,
    state: InventoryState,
    modifier: Modifier = Modifier
) {
    val reader = appState.reader
    // Both the app-level flag and the reader's own flag must be true; a null reader makes this
    // false, which keeps Start disabled.
    val isReady = appState.isConnected && reader?.isConnected == true

    // Set by typing, by picking a recent tag or by Start, and cleared when the input is emptied;
    // it drives the title text and the RSSI lookup.
    var targetEpc by remember { mutableStateOf<String?>(null) }
    var epcInput by remember { mutableStateOf("") }
    var partialMatch by remember { mutableStateOf(false) }
    // When on, the inventory also passes the memory bank, read address and word count from
    // settings; when off, all three are passed as null.
    var lightLedTag by remember { mutableStateOf(false) }

    // Recomputed on every recomposition; it is null for empty or odd-length input, which marks the
    // field as an error and disables Start.
    val bytesFromInput: ByteArray? = hexBytesOrNull(epcInput)
    // An exact string lookup, so it stays null until the typed or picked EPC matches a key in
    // tagsRssi, for example while only part of the EPC has been typed.
    val currentRssi = targetEpc?.let { state.tagsRssi[it] }

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {

        // ── Target picker ─────────────────────────────────────────────────
        Card(
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceContainerLow
            )
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(
                    "Find a tag",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold
                )
                // Each keystroke is uppercased, stripped to 0-9 and A-F, and capped at 62
                // characters (31 bytes), so "e2-00 1a" becomes "E2001A"; targetEpc follows the
                // text even while it has an odd length.
                OutlinedTextField(
                    value = epcInput,
                    onValueChange = { v: String ->
                        // Auto-uppercase + strip non-hex to keep things consistent.
                        epcInput = v.uppercase()
                            .filter { it.isDigit() || it in 'A'..'F' }
                            .take(62)
                        targetEpc = if (epcInput.isEmpty()) null else epcInput
                    },
                    label = { Text("EPC (hex)") },
                    modifier = Modifier.fillMaxWidth(),
                    isError = epcInput.isNotEmpty() && bytesFromInput == null,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Ascii
                    ),
                    singleLine = true,
                    supportingText = {
                        Text(
                            if (epcInput.isNotEmpty() && bytesFromInput == null)
                                "Enter an even number of hex characters"
                            else
                                "Select a recent tag below or enter its EPC"
                        )
                    }
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The match mode and LED switch are read only when Start is pressed, so they
                    // are disabled during a scan rather than appearing to change a running
                    // inventory.
                    FilterChip(
                        selected = !partialMatch,
                        onClick = { partialMatch = false },
                        label = { Text("Full word") },
                        enabled = !state.isScanning
                    )
                    FilterChip(
                        selected = partialMatch,
                        onClick = { partialMatch = true },
                        label = { Text("Partial") },
                        enabled = !state.isScanning
                    )
                    Spacer(Modifier.weight(1f))
                    Text("LED", style = MaterialTheme.typography.labelLarge)
                    Switch(
                        checked = lightLedTag,
                        onCheckedChange = { lightLedTag = it },
                        enabled = !state.isScanning
                    )
                }
            }
        }

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The button is enabled while scanning so the user can stop, and otherwise only when
            // the reader is ready and the input parses to bytes.
            Button(
                onClick = {
                    if (state.isScanning) {
                        // Stopping leaves targetEpc and the input unchanged, so the same target
                        // can be started again at once.
                        reader?.stopAsyncInventory()
                    } else {
                        // This exits only the click lambda when the input does not parse; the
                        // enabled check normally prevents reaching it.
                        val epcBytes = bytesFromInput ?: return@Button
                        // The bytes are converted back to uppercase hex so the target key has the
                        // same form as the parsed input.
                        targetEpc = epcBytes.toHex()
                        val flag = if (partialMatch)
                            RFIDReaderTagSingulationFlag.FILTER_EPC_CONTENT
                        else
                            RFIDReaderTagSingulationFlag.FILTER_EPC
                        // Partial mode passes a fixed 4-byte first argument and the content-filter
                        // flag; full mode passes null with the plain EPC filter. The mask length
                        // is the EPC size in bits: 12 bytes gives 96. The 62-character cap keeps
                        // it at most 248, which toByte stores as -8 with the same bit pattern
                        // 0xF8.
                        val singulation = RFIDReaderTagSingulationData(
                            if (partialMatch)
                                byteArrayOf(0, 0, 0, 0x20.toByte())
                            else null,
                            // Mask length in bits
                            byteArrayOf((epcBytes.size * 8).toByte()),
                            epcBytes
                        )
                        // The same flag and singulation data are passed whether or not the LED
                        // read parameters are included.
                        reader?.startAsyncInventory(
                            metadata = inventoryMetadata(settingsState, true),
                            tsFlag = flag,
                            tsData = singulation,
                            memoryBank = if (lightLedTag)
                                settingsState.memoryBank else null,
                            readAddress = if (lightLedTag)
                                settingsState.readAddress else null,
                            wordCount = if (lightLedTag)
                                settingsState.wordCount else null
                        )
                    }
                },
                modifier = Modifier.weight(1f),
                enabled = isReady && (state.isScanning || bytesFromInput != null),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (state.isScanning)
                        MaterialTheme.colorScheme.error
                    else
                        AppColors.Success
                )
            ) {
                Icon(
                    imageVector = if (state.isScanning) Icons.Filled.Stop
                    else Icons.Filled.PlayArrow,
                    contentDescription = null
                )
                Spacer(Modifier.size(6.dp))
                Text(if (state.isScanning) "Stop" else "Start")
            }
        }

        // ── Radar + RSSI gauge ────────────────────────────────────────────
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant
            )
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    targetEpc ?: "No tag selected",
                    fontWeight = FontWeight.Medium,
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodyMedium
                )
                RssiRadar(rssi = currentRssi)
                Text(
                    if (currentRssi != null) "RSSI $currentRssi dBm" else "—",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge
                )
                // This maps -100 dBm to 0 and -30 dBm to 1, clamping outside that range; for
                // example, -65 gives 35/70 = 0.5.
                val rawProgress = currentRssi?.let {
                    ((it + 100).coerceIn(0, 70) / 70f)
                }
                LinearProgressIndicator(
                    progress = { rawProgress ?: 0f },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }

        // ── Recent-tag picker ─────────────────────────────────────────────
        Text(
            "Choose a tag to target",
            style = MaterialTheme.typography.titleSmall
        )
        // With no tags read, the hint is chosen by whether a reader object exists, not by whether
        // it is connected.
        if (state.tagsRead.isEmpty()) {
            Text(
                if (reader == null) "Connect a reader first." else "Start scanning to populate this list.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        } else {
            // The map keys are copied to a list and reused as item keys, so each EPC appears once
            // and keeps its row identity across updates.
            val epcs = state.tagsRead.keys.toList()
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Selecting a row fills both the target and the text field. Start then enables
                // only if that key parses as even-length hex, because the typing filter does not
                // run on this path.
                items(epcs, key = { it }) { epc: String ->
                    TagPickRow(
                        epc = epc,
                        rssi = state.tagsRssi[epc],
                        selected = targetEpc == epc,
                        onSelect = {
                            targetEpc = epc
                            epcInput = epc
                        }
                    )
                }
            }
        }
    }
}

@Composable
private fun RssiRadar(rssi: Int?) {
    // Uses the same -100 to -30 dBm mapping as the progress bar, with null treated as 0, so the
    // circle collapses when there is no reading.
    val normalized = rssi?.let { ((it + 100).coerceIn(0, 70)) / 70f } ?: 0f
    // Each RSSI change animates over 400 ms, so sudden jumps in readings grow or shrink the circle
    // smoothly instead of snapping.
    val animated by animateFloatAsState(
        targetValue = normalized,
        animationSpec = tween(durationMillis = 400),
        label = "rssi-radar"
    )
    val accent = MaterialTheme.colorScheme.primary
    Canvas(
        modifier = Modifier
            .size(180.dp)
            .background(Color.Transparent, RoundedCornerShape(90.dp))
    ) {
        val cx = size.width / 2f
        val cy = size.height / 2f
        // This is half the shorter side; on the 180 dp canvas it is 90 dp, which is the radius at
        // full signal.
        val maxR = size.minDimension / 2f
        // Concentric reference rings
        for (i in 1..3) {
            // The rings are drawn at one-third, two-thirds and the full radius as fixed scale
            // marks behind the moving circle.
            drawCircle(
                color = accent.copy(alpha = 0.15f),
                radius = maxR * (i / 3f),
                center = Offset(cx, cy),
                style = Stroke(width = 1.5f)
            )
        }
        // Filled dot whose radius scales with RSSI
        drawCircle(
            color = accent.copy(alpha = 0.5f),
            radius = maxR * animated,
            center = Offset(cx, cy)
        )
        // The 6 px centre dot is always drawn, so the radar shows a centre even with no RSSI.
        drawCircle(
            color = accent,
            radius = 6f,
            center = Offset(cx, cy)
        )
    }
}

@Composable
private fun TagPickRow(
    epc: String,
    rssi: Int?,
    selected: Boolean,
    onSelect: () -> Unit
) {
    // The selected row is highlighted by comparing its EPC with the current target in the caller.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = if (selected)
                MaterialTheme.colorScheme.primaryContainer
            else
                MaterialTheme.colorScheme.surface
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    epc,
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.Medium
                )
                Text(
                    if (rssi != null) "RSSI $rssi dBm" else "no RSSI",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Only this button triggers selection; tapping elsewhere on the card does nothing.
            Button(
                onClick = onSelect
            ) {
                Text(if (selected) "Targeting" else "Target")
            }
        }
    }
}

/**
 * Empty or odd-length strings are rejected before parsing, because each byte needs two characters.
 */
private fun hexBytesOrNull(s: String): ByteArray? {
    if (s.isEmpty() || s.length % 2 != 0) return null
    // toInt(16) throws on a pair that is not valid hex, and runCatching turns that into null. For
    // example, "E2001A" gives bytes E2 00 1A, while "E2G0" gives null.
    return runCatching {
        s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }.getOrNull()
}

/**
 * Masking with 0xff prints negative bytes as unsigned two-digit hex, so -8 becomes "F8" rather
 * than a signed value.
 */
private fun ByteArray.toHex(): String =
    joinToString("") { "%02X".format(it.toInt() and 0xff) }
