/*
 * Builds a Compose screen that downloads a JSON list of firmware versions, lets the user pick one,
 * and hands that choice to a FirmwareUpgradeRunner. A LaunchedEffect keyed on reloadKey fetches
 * the feed on the IO dispatcher and decodes it into a snapshot list. The picker writes
 * selectedVersion, and the Upgrade button passes the chosen version, the UpgradePath derived from
 * the reader, and the reader itself to runner.start. The runner's fields are read during
 * composition to draw the progress section, and file-level helpers handle the HTTPS GET and text
 * formatting.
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
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaveno.helios_sdk.showcase.viewmodel.AppState
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

// Remote feed of published firmware versions.
private const val VERSIONS_URL =
    "https://updates.example/firmware/versions.json"

/**
 * ignoreUnknownKeys lets the feed carry fields that FirmwareVersion does not declare without
 * decoding failing with SerializationException.
 */
private val json = Json { ignoreUnknownKeys = true }

/**
 * Firmware update: pick a published version, see which transport will be used,
 * and run the upgrade with live progress and ETA.
 */
@Composable
fun FirmwareUpgradeView(appState: AppState, modifier: Modifier = Modifier) {
    // Captured as state holders so re-running the load effect mutates the same list.
    val versions = remember { mutableStateListOf<FirmwareVersion>() }
    // Remembered so the same instance survives recomposition; start, cancel and the progress
    // section all act on this one runner.
    val runner = remember { FirmwareUpgradeRunner() }

    var isLoading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var selectedVersion by remember { mutableStateOf<String?>(null) }
    var pickerOpen by remember { mutableStateOf(false) }
    // Serves only as the LaunchedEffect key: Retry increments it (0 to 1, and so on), which
    // restarts the effect and fetches the feed again.
    var reloadKey by remember { mutableIntStateOf(0) }

    // Transport is picked from the connected reader; no manual switch.
    val path = UpgradePath.from(appState.reader)

    // Runs on first composition and again whenever reloadKey changes. Only IOException and
    // SerializationException are turned into errorMessage; a successful load replaces the list's
    // contents in place.
    LaunchedEffect(reloadKey) {
        isLoading = true
        errorMessage = null
        try {
            // withContext suspends the effect until the blocking download finishes on an IO
            // thread, keeping network work off the main thread.
            val text = withContext(Dispatchers.IO) { downloadText(VERSIONS_URL) }
            val decoded = json.decodeFromString(ListSerializer(FirmwareVersion.serializer()), text)
            versions.clear()
            versions.addAll(decoded)
            // Every successful load resets the selection to the first entry, discarding an earlier
            // pick. An empty feed sets it to null and shows the "No versions available" branch.
            selectedVersion = decoded.firstOrNull()?.version
        } catch (e: IOException) {
            errorMessage = e.message ?: "Network error"
        } catch (e: SerializationException) {
            errorMessage = "Invalid versions.json"
        }
        isLoading = false
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Select Firmware Version", style = MaterialTheme.typography.titleMedium)

        // Branch order decides what shows: loading wins over an error, and an error wins over the
        // list. Versions from an earlier load are not cleared when a reload fails, so they stay
        // hidden behind the error.
        when {
            isLoading -> CircularProgressIndicator()
            errorMessage != null -> {
                Text(
                    "Couldn’t load firmware versions: $errorMessage",
                    color = MaterialTheme.colorScheme.error,
                )
                OutlinedButton(onClick = { reloadKey++ }, modifier = Modifier.fillMaxWidth()) {
                    Text("Retry")
                }
            }
            versions.isNotEmpty() -> {
                // Version picker (renders only when there is data to show).
                OutlinedButton(
                    onClick = { pickerOpen = true },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // Copied to a local so it can be smart-cast; a delegated var cannot be.
                    val sel = selectedVersion
                    Text(if (sel == null) "Select a version" else versionLabel(sel, versions))
                }
                DropdownMenu(
                    expanded = pickerOpen,
                    onDismissRequest = { pickerOpen = false },
                ) {
                    versions.forEach { v ->
                        DropdownMenuItem(
                            text = { Text("${v.version} - ${v.shortDesc}") },
                            onClick = {
                                selectedVersion = v.version
                                pickerOpen = false
                            },
                        )
                    }
                }

                // Perform upgrade.
                val v = versions.firstOrNull { it.version == selectedVersion }
                // v is null when selectedVersion matches no listed version, and then no Upgrade
                // button is drawn.
                if (v != null) {
                    // A null reader makes the safe call yield null, which is not true, so the
                    // button is also disabled while no reader is attached.
                    val canStart = appState.reader?.isConnected == true && !runner.isRunning
                    Button(
                        onClick = { runner.start(v, path, appState.reader) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = canStart,
                    ) {
                        Text(if (runner.isRunning) "Upgrading…" else "Upgrade to ${v.version}")
                    }
                }
            }
            else -> Text("No versions available", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }

        HorizontalDivider()

        // Transport (read-only; selected from the connected reader).
        Text("Transport", style = MaterialTheme.typography.titleMedium)
        // path is recomputed on each recomposition from appState.reader, so this label follows
        // reader changes.
        Text(path.label, style = MaterialTheme.typography.titleSmall)
        Text(
            path.description,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // Once a run ends, the section stays visible as long as the runner still holds a
        // lastMessage.
        if (runner.isRunning || runner.lastMessage != null) {
            HorizontalDivider()
            Text("Progress", style = MaterialTheme.typography.titleMedium)

            if (runner.isRunning) {
                Text(runner.stage.label)
                LinearProgressIndicator(
                    progress = { runner.progress },
                    modifier = Modifier.fillMaxWidth(),
                )
                val sent = runner.sentBytes
                val total = runner.totalBytes
                // The section shows only when both counts are known and total is nonzero. The
                // arithmetic is unsigned, hence the u literals.
                if (sent != null && total != null && total > 0u) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Integer division truncates, so 52,300 sent of 1,048,576 bytes shows "51
                        // KB / 1024 KB".
                        Text("${sent / 1024u} KB / ${total / 1024u} KB")
                        runner.etaText?.let { Text("ETA $it") }
                    }
                }
                // Shown separately from sentBytes and only when the runner reports a non-null
                // written count.
                runner.bytesWritten?.let { written ->
                    Text("Confirmed ${written / 1024u} KB")
                }
                OutlinedButton(onClick = runner::cancel, modifier = Modifier.fillMaxWidth()) {
                    Text("Cancel")
                }
            }

            runner.lastMessage?.let { message ->
                Text(
                    message,
                    color = if (runner.lastWasError) MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.primary,
                )
            }
        }

        HorizontalDivider()
        Text("Important", style = MaterialTheme.typography.titleMedium)
        // The Wi-Fi path gets its own warning, and every other path gets the inactive-slot text.
        Text(
            if (path == UpgradePath.WIFI) {
                "Ensure the reader has stable Wi-Fi internet and uninterrupted power. " +
                    "Do not disconnect during the upgrade."
            } else {
                "The image is written to the inactive firmware slot. Keep the reader powered " +
                    "and within range until verification and reboot complete."
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** GET a URL body as text. Throws IOException on transport failure. */
internal fun downloadText(url: String): String = downloadBytes(url).toString(Charsets.UTF_8)

/**
 * Plain GET: https only, connect 15 s, read 30 s, redirects followed, disconnect always.
 */
internal fun downloadBytes(urlValue: String): ByteArray {
    val url = URL(urlValue)
    require(url.protocol.equals("https", ignoreCase = true)) { "Firmware URL must use HTTPS" }
    val connection = url.openConnection() as HttpURLConnection
    connection.connectTimeout = 15_000
    connection.readTimeout = 30_000
    // HttpURLConnection does not follow redirects that switch protocols, so an https-to-http
    // redirect is not followed.
    connection.instanceFollowRedirects = true
    try {
        // Reading responseCode sends the request. A 404, for example, becomes IOException("HTTP
        // 404 while downloading firmware"), which the view shows as its error message.
        val status = connection.responseCode
        if (status !in 200..299) throw IOException("HTTP $status while downloading firmware")
        // The whole body is buffered in memory, and use closes the stream even if reading throws.
        return connection.inputStream.use { it.readBytes() }
    } finally {
        // Runs whether the body was returned or an exception was thrown.
        connection.disconnect()
    }
}

/** Format a remaining-seconds estimate as mm:ss (rounded to the nearest second). */
internal fun formatMinutesSeconds(seconds: Double): String {
    // Negative estimates become 0 and fractions round to the nearest second: 125.6 gives 126,
    // which formats as "02:06". Minutes are not capped, so 3600.0 gives "60:00".
    val total = seconds.coerceAtLeast(0.0).roundToInt()
    return "%02d:%02d".format(total / 60, total % 60)
}

/**
 * Falls back to the raw version string when it is not in the list. A blank shortDesc drops the " -
 * " suffix, unlike the dropdown items, which always include it.
 */
private fun versionLabel(version: String, all: List<FirmwareVersion>): String {
    val v = all.firstOrNull { it.version == version } ?: return version
    return if (v.shortDesc.isBlank()) v.version else "${v.version} - ${v.shortDesc}"
}
