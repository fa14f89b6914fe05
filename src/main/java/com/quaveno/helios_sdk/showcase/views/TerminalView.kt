/*
 * A Compose screen for composing a hex command on an on-screen keypad, sending it to the reader as
 * raw bytes, and showing sent and received frames in a scrolling log. While the screen is
 * composed, it replaces the reader's delegate with a wrapper that logs incoming raw frames and
 * passes every other callback to the delegate it replaced, then puts that delegate back on
 * dispose. The typed digits live in textState and the log lives in a snapshot list, which the
 * LazyColumn renders. An effect keyed on the list's size scrolls to the newest entry. The keypad
 * composables only report presses; validation and sending stay in TerminalView.
 */
package com.quaveno.helios_sdk.showcase.views

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaveno.helios_sdk.RFIDReaderDelegate
import com.quaveno.helios_sdk.RFIDTag
import com.quaveno.helios_sdk.showcase.viewmodel.AppState

@Composable
fun TerminalView(
    appState: AppState,
    modifier: Modifier = Modifier
) {
    // When reader is null, no delegate is installed and canSend stays false, so the keypad edits
    // text but Send is disabled.
    val reader = appState.reader

    // Holds bare hex digits with no separators; the keypad only offers 0-9 and A-F, so the text is
    // always uppercase hex.
    val textState = remember { mutableStateOf("") }
    // Each entry pairs a direction marker (">" sent, "<" received) with the frame as hex text; a
    // snapshot list, so appends from the delegate recompose the log.
    val interactions = remember {
        mutableStateListOf<Pair<String, String>>()
    }

    val listState = rememberLazyListState()

    // 1. Attach Listener
    DisposableEffect(reader) {
        reader?.let {
            // Captured before replacement so the wrapper can forward to it and dispose can restore
            // it.
            val originalDelegate = it.delegate

            // Logs raw frames and forwards all other callbacks to the previous delegate
            val terminalDelegate = object : RFIDReaderDelegate {

                override fun rfidReaderDidReceiveRawData(data: ByteArray) {
                    // Drops the first and last byte before formatting, e.g. received bytes AA 00
                    // 00 01 BB log as "< 00 00 01"; a frame of two bytes or fewer logs an empty
                    // string. Raw data is not passed on to originalDelegate.
                    interactions.add("<" to data.drop(1).dropLast(1).toByteArray().toHex())
                }

                override fun rfidReaderDidReadTag(tag: RFIDTag) { originalDelegate.rfidReaderDidReadTag(tag) }
                override fun rfidReaderDidConnect() { originalDelegate.rfidReaderDidConnect() }
                override fun rfidReaderDidBecomeReady() { originalDelegate.rfidReaderDidBecomeReady() }
                override fun rfidReaderDidDisconnect() { originalDelegate.rfidReaderDidDisconnect() }
                override fun rfidReaderDidEncounteredError(error: Throwable) { originalDelegate.rfidReaderDidEncounteredError(error) }
                override fun rfidReaderDidReceiveMessage(message: Any) { originalDelegate.rfidReaderDidReceiveMessage(message) }
                override fun rfidReaderDidStartScanning() { originalDelegate.rfidReaderDidStartScanning() }
                override fun rfidReaderDidStopScanning() { originalDelegate.rfidReaderDidStopScanning() }
            }

            // Installed for as long as this effect lives; a new reader instance disposes this one
            // and wraps the new reader's delegate.
            it.delegate = terminalDelegate

            onDispose {
                // Restores only if the wrapper is still installed, so a delegate set elsewhere in
                // the meantime is not overwritten.
                if (it.delegate === terminalDelegate) {
                    it.delegate = originalDelegate
                }
            }
        } ?: run {
            // DisposableEffect must end with onDispose; with no reader there is nothing to undo.
            onDispose { }
        }
    }

    // 2. Auto-scroll to bottom
    LaunchedEffect(interactions.size) {
        // Runs after every append because the key is the list size; the guard skips the empty
        // list, whose lastIndex is -1.
        if (interactions.isNotEmpty()) {
            listState.animateScrollToItem(interactions.lastIndex)
        }
    }

    // Requires at least three whole bytes: "000001" passes, "0000" is too short and "00001" has a
    // dangling nibble.
    val canSend = reader != null && textState.value.let { it.length >= 6 && it.length % 2 == 0 }

    // Local function, so it reads this composition's canSend and textState; called from the
    // keypad's Send button.
    fun send() {
        if (!canSend) return
        // Decoded two digits at a time, e.g. "000001" becomes bytes 0x00 0x00 0x01; toInt(16) gets
        // only keypad digits, and canSend guarantees even length.
        val cmd = textState.value
        // Convert hex string to ByteArray
        val hexDecoded = cmd.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

        // The typed text is logged before sending, so the sent line sits above any reply the
        // delegate appends.
        interactions.add(">" to cmd)
        // The second argument is true exactly when the text begins with the byte FF.
        reader?.sendRawCmd(hexDecoded, cmd.startsWith("FF"))
        // Emptying the text also makes canSend false, disabling Send until a new frame is typed.
        textState.value = ""
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        Text(
            "Send raw hex frames (e.g. \"000001\" for get comm mode).",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(vertical = 8.dp)
        )

        // LOG AREA
        LazyColumn(
            state = listState,
            verticalArrangement = Arrangement.spacedBy(2.dp),
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(Color(0xFF0B0B0F), RoundedCornerShape(6.dp))
                .padding(8.dp)
        ) {
            // Entries have no keys, so items are tracked by position; the log only grows, so
            // positions stay stable.
            items(interactions) { entry ->
                Text(
                    "${entry.first} ${entry.second}",
                    color = Color.White,
                    fontFamily = FontFamily.Monospace
                )
            }
        }

        Spacer(modifier = Modifier.height(8.dp))

        // INPUT DISPLAY
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(6.dp))
                .padding(horizontal = 12.dp, vertical = 14.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Shows digits in pairs, e.g. "0A0B0" displays as "0A 0B 0", so an incomplete last
            // byte is visible.
            Text(
                text = if (textState.value.isEmpty()) "Tap a hex key…" else textState.value.chunked(2).joinToString(" "),
                color = if (textState.value.isEmpty()) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = FontFamily.Monospace
            )
        }

        Spacer(modifier = Modifier.height(8.dp))

        // KEYPAD
        HexKeypad(
            onKey = { key -> textState.value = "${textState.value}$key" },
            onBackspace = { if (textState.value.isNotEmpty()) textState.value = textState.value.dropLast(1) },
            onClear = { textState.value = "" },
            onSend = { send() },
            canSend = canSend
        )

        Spacer(modifier = Modifier.height(8.dp))
    }
}

// -------------------------------------------------------------
// HELPER COMPOSABLES
// -------------------------------------------------------------

@Composable
private fun HexKeypad(
    onKey: (String) -> Unit,
    onBackspace: () -> Unit,
    onClear: () -> Unit,
    onSend: () -> Unit,
    canSend: Boolean
) {
    // Layout of the sixteen hex keys, four rows of four; each label is passed unchanged to onKey.
    val keys = listOf(
        listOf("1", "2", "3", "A"),
        listOf("4", "5", "6", "B"),
        listOf("7", "8", "9", "C"),
        listOf("D", "0", "E", "F")
    )

    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        for (row in keys) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                for (keyVal in row) {
                    HexKey(
                        label = keyVal,
                        onClick = { onKey(keyVal) },
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
        
        // Bottom Row
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            HexKey(
                label = "Clear",
                onClick = onClear,
                modifier = Modifier.weight(1f),
                background = MaterialTheme.colorScheme.tertiaryContainer,
                foreground = MaterialTheme.colorScheme.onTertiaryContainer
            )
            IconKey(
                icon = { Icon(imageVector = Icons.AutoMirrored.Filled.Backspace, contentDescription = "Backspace") },
                onClick = onBackspace,
                modifier = Modifier.weight(1f),
                background = MaterialTheme.colorScheme.secondaryContainer,
                foreground = MaterialTheme.colorScheme.onSecondaryContainer
            )
            // Weight 2 makes Send as wide as two keys plus a gap; disabled while the input can't
            // form a valid frame.
            Button(
                onClick = onSend,
                enabled = canSend,
                modifier = Modifier
                    .weight(2f)
                    .height(56.dp) // Match other keys
            ) {
                Text("Send", fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * A tappable 56dp tile used for the digit keys and Clear; the colours default to the
 * surface-variant pair unless overridden.
 */
@Composable
private fun HexKey(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    background: Color = MaterialTheme.colorScheme.surfaceVariant,
    foreground: Color = MaterialTheme.colorScheme.onSurfaceVariant
) {
    Box(
        modifier = modifier
            .height(56.dp)
            .background(background, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Only single-character labels use monospace, so digits align while "Clear" keeps the
        // theme font.
        Text(
            label,
            color = foreground,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
            fontFamily = if (label.length == 1) FontFamily.Monospace else null
        )
    }
}

/**
 * Same tile shape as HexKey but with a composable icon in place of a text label.
 */
@Composable
private fun IconKey(
    icon: @Composable () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    background: Color = MaterialTheme.colorScheme.secondaryContainer,
    foreground: Color = MaterialTheme.colorScheme.onSecondaryContainer
) {
    Box(
        modifier = modifier
            .height(56.dp)
            .background(background, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Icon takes its tint from LocalContentColor, so providing foreground here colours the
        // icon to match the tile.
        CompositionLocalProvider(LocalContentColor provides foreground) {
            icon()
        }
    }
}

/**
 * Masking with 0xFF turns signed bytes into 0-255 before formatting, e.g. byte -1 prints "FF"; the
 * output is uppercase pairs joined by spaces.
 */
private fun ByteArray.toHex(): String = joinToString(" ") { "%02X".format(it.toInt() and 0xFF) }
