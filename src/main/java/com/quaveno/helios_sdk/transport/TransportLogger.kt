/*
 * Records each transmitted or received byte array as hex in logcat and, when file logging is on
 * and a context exists, in three files under the app's files directory: one for sends, one for
 * receives, and a CSV of both. All buffer access runs on one daemon scheduler thread, so the plain
 * deques need no locking. Buffers are written out whenever any of them reaches the threshold and
 * also once per interval. Calling stop() queues one last flush before shutdown.
 */
package com.quaveno.helios_sdk.transport

import android.content.Context
import android.util.Log
import com.quaveno.helios_sdk.toHex
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.collections.ArrayDeque

internal class TransportLogger(
    private val context: Context?,
    deviceName: String,
    private val enableFileLogging: Boolean = true
) {
    private val tag = "[TransportLogger:$deviceName]"
    /**
     * Keeps the name usable as a file name: "usb/1" becomes "usb_1".
     */
    private val safeName = deviceName.replace("/", "_")
    private val executor = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "rfid-transport-logger").apply { isDaemon = true }
    }

    private val txBuffer = ArrayDeque<String>()
    private val rxBuffer = ArrayDeque<String>()
    private val csvBuffer = ArrayDeque<String>()
    private val flushThreshold = 20
    private val flushIntervalMs = 1_000L

    private val txFile: File?
    private val rxFile: File?
    private val csvFile: File?

    init {
        if (enableFileLogging && context != null) {
            val logsDir = context.filesDir
            // Deleting the old files means each logger instance starts with empty logs, because
            // later writes only append.
            txFile = File(logsDir, "$safeName.tx.log").also { it.delete() }
            rxFile = File(logsDir, "$safeName.rx.log").also { it.delete() }
            csvFile = File(logsDir, "$safeName.csv").also { it.delete() }

            // Queued on the executor so the header enters the CSV before any logged row.
            executor.execute {
                csvBuffer.addLast("\"ACTION\",\"DATA\"")
            }
        } else {
            txFile = null
            rxFile = null
            csvFile = null
        }

        executor.scheduleAtFixedRate(
            { flush() },
            flushIntervalMs,
            flushIntervalMs,
            TimeUnit.MILLISECONDS
        )
    }

    fun log(data: ByteArray, action: Action) {
        val hex = data.toHex()
        Log.d(tag, "${action.symbol} $hex")
        // Logcat output happens even when file logging is off; only the buffering is skipped.
        if (!enableFileLogging || context == null) return

        executor.execute {
            when (action) {
                Action.SEND -> txBuffer.addLast(hex)
                Action.RECEIVE -> rxBuffer.addLast(hex)
            }
            csvBuffer.addLast("${action.symbol},$hex")

            // The CSV buffer gets every row plus the header, so it usually trips first: the header
            // plus 19 logged rows makes 20 and forces a flush.
            if (txBuffer.size >= flushThreshold ||
                rxBuffer.size >= flushThreshold ||
                csvBuffer.size >= flushThreshold
            ) {
                flush()
            }
        }
    }

    private fun flush() {
        writeBuffer(txBuffer, txFile)
        writeBuffer(rxBuffer, rxFile)
        writeBuffer(csvBuffer, csvFile)
    }

    private fun writeBuffer(buffer: ArrayDeque<String>, file: File?) {
        if (file == null || buffer.isEmpty()) return
        val builder = StringBuilder()
        // Drains the whole deque into one newline-terminated payload; drained entries are not put
        // back if the write fails.
        while (buffer.isNotEmpty()) {
            builder.append(buffer.removeFirst())
            builder.append('\n')
        }
        val payload = builder.toString()
        // Write failures are ignored.
        runCatching {
            FileOutputStream(file, true).use { output ->
                output.write(payload.toByteArray(Charsets.UTF_8))
            }
        }
    }

    fun stop() {
        executor.execute { flush() }
        // Shutdown still runs the flush queued just before it, while the default policy cancels
        // the periodic task.
        executor.shutdown()
    }

    /**
     * The symbol prefixes each logcat line and fills the CSV ACTION column.
     */
    enum class Action(val symbol: String) {
        SEND("^"),
        RECEIVE("v")
    }
}
