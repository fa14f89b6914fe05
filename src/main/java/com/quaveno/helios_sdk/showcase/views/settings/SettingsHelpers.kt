package com.quaveno.helios_sdk.showcase.views.settings

import com.quaveno.helios_sdk.showcase.viewmodel.AppState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Shared helpers for the Reader settings screens.
 *
 * Commands go through [runOnReader] so only one reader command runs at a time; a second
 * concurrent command waits for the first to finish.
 */

// SupervisorJob: one failed job does not cancel sibling jobs started later.
private val readerScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
private val readerCommandMutex = Mutex()

/** Runs [block] on the reader scope, serialized with all other reader commands. */
fun runOnReader(block: suspend () -> Unit) {
    readerScope.launch {
        readerCommandMutex.withLock {
            block()
        }
    }
}

/**
 * Like [runOnReader], but reports the outcome on success OR failure:
 * - success: [AppState.reportReaderMessage] with [successMessage]
 * - failure: [AppState.reportReaderError] with the exception's message
 */
fun runOnReader(appState: AppState, successMessage: String, block: suspend () -> Unit) {
    readerScope.launch {
        // The lock sits inside runCatching, so it is released before the outcome is reported, and
        // a failing block still counts as one finished command.
        val result = runCatching {
            readerCommandMutex.withLock {
                block()
            }
        }
        // AppState is updated on the main thread, after the lock is freed, so the next queued
        // command does not wait on reporting.
        withContext(Dispatchers.Main.immediate) {
            val error = result.exceptionOrNull()
            if (error == null) {
                appState.reportReaderMessage(successMessage)
            } else {
                // Exceptions without a message still produce readable error text.
                appState.reportReaderError(error.message ?: "The reader could not complete that request.")
            }
        }
    }
}

/** Pause between command and read-back. */
suspend fun step(seconds: Double = 0.1) = delay((seconds * 1000).toLong())
