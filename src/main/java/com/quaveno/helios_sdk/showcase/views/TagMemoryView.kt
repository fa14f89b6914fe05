package com.quaveno.helios_sdk.showcase.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaveno.helios_sdk.RFIDReaderTagSingulationData
import com.quaveno.helios_sdk.RFIDReaderTagSingulationFlag
import com.quaveno.helios_sdk.RFIDTagMemoryBank
import com.quaveno.helios_sdk.showcase.viewmodel.AppState
import com.quaveno.helios_sdk.showcase.viewmodel.InventoryState
import com.quaveno.helios_sdk.showcase.viewmodel.hexToBytesOrNull
import com.quaveno.helios_sdk.showcase.viewmodel.toBridgeHex

private const val TAG_TIMEOUT_MS: UShort = 1000u

/** Hex as typed, upper-cased and without spaces. */
private fun hexInput(text: String) = text.uppercase().filterNot { it.isWhitespace() }

@Composable
fun TagMemoryView(
    appState: AppState,
    inventoryState: InventoryState,
    modifier: Modifier = Modifier,
) {
    val reader = appState.reader
    var epc by remember { mutableStateOf("") }
    var bank by remember { mutableStateOf(RFIDTagMemoryBank.USER) }
    var address by remember { mutableStateOf("0") }
    var count by remember { mutableStateOf("2") }
    var password by remember { mutableStateOf("00000000") }
    var words by remember { mutableStateOf("") }
    var newEpc by remember { mutableStateOf("") }

    val epcBytes = epc.hexToBytesOrNull()
    // Whole words only: an even number of bytes.
    val wordBytes = words.hexToBytesOrNull()?.takeIf { it.size % 2 == 0 }
    val newEpcBytes = newEpc.hexToBytesOrNull()?.takeIf { it.size % 2 == 0 }
    val addressValue = address.toUIntOrNull()
    val countValue = count.toIntOrNull()?.takeIf { it in 1..32 }
    val passwordValue = password.toUIntOrNull(16)
    val ready = reader != null && appState.isConnected && epcBytes != null &&
        addressValue != null && passwordValue != null
    // The chosen tag is singulated by its whole EPC.
    val singulation = epcBytes?.let {
        RFIDReaderTagSingulationData(null, byteArrayOf((it.size * 8).toByte()), it)
    }

    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        OutlinedTextField(
            value = epc,
            onValueChange = { epc = hexInput(it) },
            label = { Text("Tag EPC (hex)") },
            isError = epc.isNotEmpty() && epcBytes == null,
            modifier = Modifier.fillMaxWidth(),
        )
        // Tags from the last inventory, to pick one without typing.
        inventoryState.tagsRead.keys.sorted().forEach { read ->
            OutlinedButton(onClick = { epc = read }) { Text(read) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            RFIDTagMemoryBank.entries.forEach { option ->
                FilterChip(selected = bank == option, onClick = { bank = option }, label = { Text(option.name) })
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = address, onValueChange = { address = it }, label = { Text("Word address") },
                isError = addressValue == null, modifier = Modifier.weight(1f),
            )
            OutlinedTextField(
                value = count, onValueChange = { count = it }, label = { Text("Word count") },
                isError = countValue == null, modifier = Modifier.weight(1f),
            )
        }
        OutlinedTextField(
            value = password, onValueChange = { password = it }, label = { Text("Access password (hex)") },
            isError = passwordValue == null, modifier = Modifier.fillMaxWidth(),
        )
        Button(
            enabled = ready && countValue != null,
            onClick = {
                inventoryState.singleTagRead = null
                reader?.readTagMemoryBank(
                    timeout = TAG_TIMEOUT_MS,
                    tagSingulationFlag = RFIDReaderTagSingulationFlag.FILTER_EPC,
                    memoryBank = bank,
                    readAddress = addressValue ?: 0u,
                    wordCount = (countValue ?: 1).toUByte(),
                    password = passwordValue,
                    tagSingulationData = singulation,
                )
            },
        ) { Text("Read") }
        inventoryState.singleTagRead?.let { tag ->
            Text(
                "Read: " + tag.epc.toBridgeHex(),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        OutlinedTextField(
            value = words, onValueChange = { words = hexInput(it) }, label = { Text("Words to write (hex)") },
            isError = words.isNotEmpty() && wordBytes == null, modifier = Modifier.fillMaxWidth(),
        )
        Button(
            enabled = ready && wordBytes != null,
            onClick = {
                reader?.writeTagMemoryBank(
                    TAG_TIMEOUT_MS, bank, addressValue ?: 0u, wordBytes ?: return@Button,
                    passwordValue, RFIDReaderTagSingulationFlag.FILTER_EPC, singulation,
                )
            },
        ) { Text("Write words") }
        OutlinedTextField(
            value = newEpc, onValueChange = { newEpc = hexInput(it) }, label = { Text("New EPC (hex)") },
            isError = newEpc.isNotEmpty() && newEpcBytes == null, modifier = Modifier.fillMaxWidth(),
        )
        Button(
            enabled = ready && newEpcBytes != null,
            onClick = {
                reader?.writeTagEPC(
                    tagEPC = newEpcBytes ?: return@Button,
                    timeout = TAG_TIMEOUT_MS,
                    password = passwordValue,
                    tagSingulationFlag = RFIDReaderTagSingulationFlag.FILTER_EPC,
                    tagSingulationData = singulation,
                )
            },
        ) { Text("Write EPC") }
    }
}
