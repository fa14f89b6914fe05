/*
 * Renders the tag lighting settings: a memory bank picker and two text fields (hex read address,
 * decimal word count) that write into the shared SettingsState. Each text field keeps its own raw
 * text and error message in remembered state. Only input that passes validation is copied into
 * SettingsState. A LaunchedEffect per field pushes outside state changes back into the text, and
 * ErrorText shows a field's message under its row while it is non-null.
 */
package com.quaveno.helios_sdk.showcase.views.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.quaveno.helios_sdk.RFIDTagMemoryBank
import com.quaveno.helios_sdk.showcase.ui.theme.AppColors
import com.quaveno.helios_sdk.showcase.viewmodel.SettingsState

/**
 * The list order sets the picker order. Labels must be unique, because onSelect maps a label back
 * to its enum by the first match.
 */
private val MEMORY_BANK_OPTIONS = listOf(
    "Reserved" to RFIDTagMemoryBank.RESERVED,
    "EPC" to RFIDTagMemoryBank.EPC,
    "TID" to RFIDTagMemoryBank.TID,
    "USER" to RFIDTagMemoryBank.USER
)

@Composable
fun TagLightingParamsSection(settingsState: SettingsState) {
    SectionHeader(title = "Tag Lighting Params")

    var readAddressText by remember {
        // Formatting the Long pads the address to eight uppercase hex digits, so readAddress 31u
        // shows as "0000001F".
        mutableStateOf(String.format("%08X", settingsState.readAddress.toLong()))
    }
    var wordCountText by remember { mutableStateOf(settingsState.wordCount.toString()) }
    var readAddressError by remember { mutableStateOf<String?>(null) }
    var wordCountError by remember { mutableStateOf<String?>(null) }

    // Re-syncs the field when the state changes to a value other than the one typed, so an
    // entry such as "1F" is left as typed.
    LaunchedEffect(settingsState.readAddress) {
        val formatted = String.format("%08X", settingsState.readAddress.toLong())
        // If the text does not parse as hex, such as when it is empty, it is always replaced by
        // the formatted state value.
        if (readAddressText.toLongOrNull(16)?.toUInt() != settingsState.readAddress) readAddressText = formatted
    }
    LaunchedEffect(settingsState.wordCount) {
        val asString = settingsState.wordCount.toString()
        // This compares strings, so typing "05" stores 5 and then rewrites the field to "5".
        if (asString != wordCountText) wordCountText = asString
    }

    PickerRow(
        label = "Memory Bank",
        selectionLabel = MEMORY_BANK_OPTIONS.find { it.second == settingsState.memoryBank }?.first ?: "-",
        options = MEMORY_BANK_OPTIONS.map { it.first },
        onSelect = { label ->
            MEMORY_BANK_OPTIONS.find { it.first == label }?.let {
                settingsState.memoryBank = it.second
            }
        }
    )

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("Read Address", modifier = Modifier.weight(1f))
        OutlinedTextField(
            value = readAddressText,
            onValueChange = { input ->
                val cleaned = input.removePrefix("0x").removePrefix("0X").uppercase()
                readAddressText = cleaned
                readAddressError = when {
                    // Empty input clears the error but keeps the previous readAddress.
                    cleaned.isEmpty() -> null
                    !cleaned.all { it.isDigit() || it in 'A'..'F' } -> "Must be hex 0-F"
                    // Eight hex digits at most keeps toLong(16) within UInt range, so "FFFFFFFF"
                    // becomes 4294967295u.
                    cleaned.length > 8 -> "Must be 0..FFFFFFFF"
                    else -> {
                        // Only reached for valid input, so a rejected entry leaves the stored
                        // address unchanged.
                        settingsState.readAddress = cleaned.toLong(16).toUInt()
                        null
                    }
                }
            },
            modifier = Modifier.weight(1f),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
            singleLine = true
        )
    }
    readAddressError?.let { ErrorText(it) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("Word Count", modifier = Modifier.weight(1f))
        OutlinedTextField(
            value = wordCountText,
            onValueChange = { input ->
                wordCountText = input
                val parsed = input.toIntOrNull()
                wordCountError = when {
                    input.isEmpty() -> null
                    parsed == null -> "Must be a number"
                    // For example, "33" or "0" shows this error and the stored wordCount stays as
                    // it was.
                    parsed !in 1..32 -> "Must be 1-32"
                    else -> {
                        // The 1..32 check guarantees the value fits in a UByte.
                        settingsState.wordCount = parsed.toUByte()
                        null
                    }
                }
            },
            modifier = Modifier.weight(1f),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true
        )
    }
    // The error is placed after the Row, so it spans the full width beneath the field.
    wordCountError?.let { ErrorText(it) }
}

@Composable
private fun ErrorText(text: String) {
    // The 16 dp start padding lines the message up with the rows' horizontal padding.
    Text(
        text,
        color = AppColors.Danger,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(start = 16.dp, bottom = 4.dp)
    )
}
