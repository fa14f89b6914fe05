package com.quaveno.helios_sdk.showcase.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quaveno.helios_sdk.RFIDTag
import com.quaveno.helios_sdk.RFIDTagPhase
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.floor

/**
 * Represents the state of an ongoing or completed RFID inventory operation, including statistics about read tags and scan performance.
 *
 * This class manages inventory-related data including discovered tags, read frequency, signal strength, and timing information.
 * It provides methods for recording tag reads, calculating performance metrics, exporting results, and managing scan timing.
 */
class InventoryState : ViewModel() {
    /**
     * Indicates whether an inventory operation is currently in progress.
     *
     * When true, the system is actively scanning for tags and updating inventory statistics.
     * This flag is typically controlled by the reading or scanning operations.
     *
     */
    var isScanning by mutableStateOf(false)

    /**
     * The elapsed time in milliseconds since the current scanning operation started.
     *
     * This value is updated every second during active scanning and represents the duration
     * of the current inventory session.
     *
     */
    var scanElapsedTimeMs by mutableStateOf(0L)

    /**
     * Stores the last tag read during a single-tag read operation.
     */
    var singleTagRead by mutableStateOf<RFIDTag?>(null)

    /**
     * Map of all unique tags read during inventory operations, keyed by EPC (Electronic Product Code) hex string.
     *
     * Each entry represents a unique tag that has been discovered. If the same tag is read multiple times,
     * only the most recent reading is stored, but the [tagsFrequency] map tracks how many times it was read.
     */
    val tagsRead = mutableStateMapOf<String, RFIDTag>()

    /**
     * Map tracking the number of times each unique tag has been read, keyed by EPC hex string.
     *
     * This allows for statistical analysis of scan distributions and identification of frequently
     * or infrequently read tags.
     */
    val tagsFrequency = mutableStateMapOf<String, Int>()

    /**
     * Map storing the signal strength (RSSI) values for each unique tag, keyed by EPC hex string.
     */
    val tagsRssi = mutableStateMapOf<String, Int>()

    /**
     * Stores the RFID phase information for each unique tag, keyed by EPC hex string.
     */
    val tagsPhase = mutableStateMapOf<String, Int>()

    /**
     * The current tags-per-second (TPS) rate - the number of tag reads per second.
     * Updated periodically while scanning is active.
     */
    var totalReadsPerSec by mutableStateOf(0)

    /**
     * Internal tracking of timestamps for each tag read event.
     * Used for TPS calculations and auto-cleanup of old timestamps.
     */
    private val tagReadTimestamps = ArrayDeque<Long>()

    /**
     * Clears all inventory data and resets all counters and state.
     * Typically called when starting a new inventory run.
     */
    fun clear() {
        // Both coroutines are stopped here, so a new run needs the start calls again; isScanning
        // and singleTagRead are left as they are.
        scanElapsedTimeMs = 0L
        tagsRead.clear()
        tagsFrequency.clear()
        tagsRssi.clear()
        tagsPhase.clear()
        totalReadsPerSec = 0
        tagReadTimestamps.clear()
        scanStartTimeMs = null
        stopTpsCalculation()
        stopElapsedTimeCalculation()
    }

    /**
     * Gets the total count of unique tags discovered during this inventory session.
     */
    val totalTags: Int get() = tagsRead.size

    /**
     * Gets the total number of tag reads across all unique tags.
     * This is the sum of all values in the [tagsFrequency] map.
     */
    val totalReads: Int get() = tagsFrequency.values.sum()

    /**
     * Calculates the average number of times each tag was scanned during this inventory session.
     */
    val avgScanPerTag: Int get() {
        val tags = totalTags
        return if (tags > 0) {
            // Integer average rounded down, e.g. 7 reads over 3 tags gives 2; with no tags it is 0
            // rather than a division by zero.
            floor((totalReads.toDouble() / tags)).toInt()
        } else {
            0
        }
    }

    /**
     * Records a single tag read and updates all related statistics.
     *
     */
    fun recordTagRead(tag: RFIDTag) {
        val epc = tag.epc.toBridgeHex()
        val frequency = tagsFrequency[epc] ?: 0
        // A repeated EPC replaces the stored tag, but its count keeps growing.
        tagsRead[epc] = tag
        tagsFrequency[epc] = frequency + 1
        // RSSI and phase are only overwritten when the read carries them, so a read without them
        // keeps the earlier values.
        tag.rssi?.let { tagsRssi[epc] = it }
        tag.phase?.let { tagsPhase[epc] = it.value.toInt() }
        tagReadTimestamps.addLast(System.currentTimeMillis())
        cleanupOldTimestamps()
    }

    /**
     * Removes timestamps older than 1 second from [tagReadTimestamps].
     * This keeps the TPS calculation sorta up to date with
     * not too old info and prevents memory overrun.
     */
    private fun cleanupOldTimestamps() {
        val cutoff = System.currentTimeMillis() - TPS_WINDOW_MS
        // Timestamps are appended in read order, so the oldest sit at the front and pruning stops
        // at the first one inside the window; one exactly 1000 ms old is kept.
        while (tagReadTimestamps.isNotEmpty() && tagReadTimestamps.first() < cutoff) {
            tagReadTimestamps.removeFirst()
        }
    }

    /**
     * Calculates the current tag-read rate (reads per second).
     *
     */
    private fun calculateTps(): Int {
        // With a 1000 ms window the number of kept timestamps is the rate, e.g. 250 reads in the
        // last second gives 250.
        cleanupOldTimestamps()
        return tagReadTimestamps.size
    }

    /**
     * Job reference for the periodic TPS update coroutine.
     */
    private var tpsJob: Job? = null

    /**
     * Starts a background coroutine that periodically updates [totalReadsPerSec].
     */
    fun startTpsCalculation() {
        // Cancelling first keeps repeated starts from running two update loops; the loop ends only
        // on cancel or when viewModelScope is cancelled.
        tpsJob?.cancel()
        tpsJob = viewModelScope.launch {
            while (true) {
                delay(TPS_WINDOW_MS)
                totalReadsPerSec = calculateTps()
            }
        }
    }

    /**
     * Stops the periodic TPS calculation and clears timestamp history.
     */
    fun stopTpsCalculation() {
        tpsJob?.cancel()
        tpsJob = null
        // Dropping the timestamps means a later start does not count reads from before this stop.
        tagReadTimestamps.clear()
        totalReadsPerSec = 0
    }

    /**
     * System timestamp marking when the current scanning operation started.
     * Used to calculate elapsed scan time.
     */
    private var scanStartTimeMs: Long? = null

    /**
     * Job reference for the periodic elapsed-time update coroutine.
     */
    private var elapsedJob: Job? = null

    /**
     * Starts a background coroutine that updates [scanElapsedTimeMs] every second.
     */
    fun startElapsedTimeCalculation() {
        // An existing start time is kept, so calling this again keeps counting from the first
        // start; only stopElapsedTimeCalculation or clear resets it.
        if (scanStartTimeMs == null) {
            scanStartTimeMs = System.currentTimeMillis()
        }
        elapsedJob?.cancel()

        elapsedJob = viewModelScope.launch {
            // The first elapsed value appears one second after starting, then roughly every
            // second; it is measured wall-clock time, not a count of ticks.
            delay(1000L)
            while (true) {
                scanStartTimeMs?.let { start ->
                    scanElapsedTimeMs = System.currentTimeMillis() - start
                }
                delay(1000L)
            }
        }
    }

    /**
     * Stops elapsed-time calculation and resets the scan start timestamp.
     */
    fun stopElapsedTimeCalculation() {
        elapsedJob?.cancel()
        elapsedJob = null
        scanStartTimeMs = null
    }

    /**
     * Exports the current [tagsRead] map to a human-readable CSV-like [String].
     *
     * NOTE: this is NOT a CSV file, just a multiline text string for
     * vanilla Android style, to just write into a .csv file and read.
     *
     * @return A newline teminated [String] containing one row per unique tag and aproximate headers:
     *         PC,EPC Len,EPC,Total Read Count,RSSI,ANT ID,Frequency,Timestamp,Phase,Tag Data Len
     *
     */
    fun inventoryToCsvString(): String {

        val builder = StringBuilder()
        builder.append("PC,EPC Len,EPC,Total Read Count,RSSI,ANT ID,Frequency,Timestamp,Phase,Tag Data Len\n")
        val seen = HashSet<String>()

        tagsRead.forEach { (_, tag) ->
            val epc = tag.epc.toBridgeHex()

            // Imported keys keep the text's case while this EPC is re-derived in uppercase, so two
            // entries can yield one EPC; only the first is written.
            if (seen.add(epc)) {
                // Missing optional values become empty fields, so every row keeps ten columns and
                // passes the import's size check.
                val pc = tag.pc?.let { String.format("%04X", it.toInt()) } ?: ""
                val epcLen = String.format("%02X", tag.epcLen.toInt())
                val totalRead = tagsFrequency[epc] ?: 0
                val rssi = tag.rssi?.toString() ?: ""
                val antId = tag.antennaID?.let { String.format("%02X", it.toInt()) } ?: ""
                val freq = tag.frequency?.toBridgeHex() ?: ""
                val timestamp = tag.timestamp?.toBridgeHex() ?: ""
                val phase = tag.phase?.let { String.format("%04X", it.value.toInt()) } ?: ""
                val tagDataLen = tag.tagDataLen?.let { String.format("%04X", it.toInt()) } ?: ""

                builder.append(
                    "$pc,$epcLen,$epc,$totalRead,$rssi,$antId,$freq,$timestamp,$phase,$tagDataLen\n"
                )
            }
        }
        return builder.toString()
    }

    /**
     * Imports the inventory from a previous [inventoryToCsvString()] call.
     *
     * NOTE: this is NOT a CSV file, just a multiline text string for
     * vanilla Android style, to just read from a .csv file and import.
     *
     * @param csv [String] with CSV data in format specified by [inventoryToCsvString()].
     *
     */
    fun importInventoryFromCsvString(csv: String) {
        // Blank lines are ignored and the first remaining line is taken as the header without
        // checking it.
        val lines = csv.lineSequence().filter { it.isNotBlank() }.toList()
        if (lines.size <= 1) return // headers only

        lines.drop(1).forEach { line ->
            val cols = line.split(",")
            // Rows with fewer than ten fields are skipped; extra fields are ignored.
            if (cols.size < 10) return@forEach

            // Upper case, as live reads and export key their tags.
            val epcHex        = cols[2].trim().uppercase()
            // A row whose EPC is empty, odd-length or not hex is skipped.
            val epcBytes      = epcHex.hexToBytesOrNull() ?: return@forEach

            val pc       = cols[0].trim().hexUShortOrNull()
            // A missing, unparsable or below-one count becomes 1, so every imported row adds at
            // least one read.
            val totalRead = cols[3].trim().toIntOrNull()?.coerceAtLeast(1) ?: 1
            // RSSI is decimal, matching the export; the other numeric columns are hex.
            val rssi         = cols[4].trim().toIntOrNull()
            val byteAntenna  = cols[5].trim().hexUByteOrNull()
            val byteFreq     = cols[6].trim().hexToBytesOrNull()
            val byteTimestamp = cols[7].trim().hexToBytesOrNull()
            val phase        = cols[8].trim().hexUShortOrNull()?.let { RFIDTagPhase(it) }
            val tagDataLen   = cols[9].trim().hexUShortOrNull()

            // EPC Len is rebuilt from the parsed byte count and the EPC Len column is not read;
            // capping at 255 keeps toUByte from wrapping, e.g. 12 bytes gives 12.
            val epcLen = epcBytes.size.coerceAtMost(255).toUByte()

            val tag = RFIDTag(
                rssi = rssi,
                frequency = byteFreq,
                timestamp = byteTimestamp,
                phase = phase,
                tagDataLen = tagDataLen,
                antennaID = byteAntenna,
                epcLen = epcLen,
                pc = pc,
                epc = epcBytes
            )

            // Import fills the maps but not the timestamps, so it never changes the
            // reads-per-second figure.
            tagsRead[epcHex] = tag

            // Add the row's read count to any count already present
            tagsFrequency[epcHex] = (tagsFrequency[epcHex] ?: 0) + totalRead
            rssi?.let { tagsRssi[epcHex] = it }
            phase?.let { tagsPhase[epcHex] = it.value.toInt() }
        }
    }

    /**
     * Called by the ViewModel is system to clean up resources when the [InventoryState] instance is being destroyed.
     * This ensures background coroutines are properly cancelled and resources are released.
     *
     */
    override fun onCleared() {
        super.onCleared()
        // Clean up coroutine jobs when ViewModel is destroyed
        stopTpsCalculation()
        stopElapsedTimeCalculation()
    }

    private companion object {
        /**
         * This constant is both the counting window and the update period, so the count it gives
         * equals reads per second only while it stays 1000; at 2000 it would report two seconds of
         * reads.
         */
        const val TPS_WINDOW_MS = 1000L
    }
}
