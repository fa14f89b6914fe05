package com.quaveno.helios_sdk.showcase.viewmodel

import android.annotation.SuppressLint
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import com.quaveno.helios_sdk.RFIDReader
import com.quaveno.helios_sdk.RFIDReaderModel
import com.quaveno.helios_sdk.showcase.core.ReaderManager
import com.quaveno.helios_sdk.transport.TransportType
import com.quaveno.helios_sdk.showcase.views.miniprograms.MiniProgram
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Shared state for the showcase.
 *
 * Holds:
 *  - [reader] — the connected RFID reader.
 *  - [isConnecting], [isConnected] — connection lifecycle gates.
 *  - [connectionError] — last connect-time failure.
 *  - [readerMessage], [readerError] — the current reader notice.
 *  - [launchedMiniProgram] — the mini program currently launched.
 *  - [favorites] — persisted web app favorites.
 */
class AppState(app: Application) : AndroidViewModel(app) {

    var isConnected by mutableStateOf(false)
    var isConnecting by mutableStateOf(false)
    var connectionError by mutableStateOf<String?>(null)
    var readerMessage by mutableStateOf<String?>(null)
    var readerError by mutableStateOf<String?>(null)
    var reader by mutableStateOf<RFIDReader?>(null)
    var launchedMiniProgram by mutableStateOf<MiniProgram?>(null)
    /** Product id of the USB reader whose permission was asked for last. */
    var connectedPid by mutableStateOf(0)

    /** Observed snapshot list of favorite web apps, persisted in shared preferences. */
    val favorites = mutableStateListOf<FavoriteWebApp>()

    /**
     * Lazy, but init reads it through loadFavorites, so it is created during construction.
     */
    private val prefs by lazy {
        getApplication<Application>().getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE)
    }
    /**
     * Unknown keys in stored entries are skipped instead of failing the whole list.
     */
    private val json = Json { ignoreUnknownKeys = true }

    init {
        loadFavorites()
    }

    // -- Connection lifecycle ----------------------------------------------------------

    fun beginConnection() {
        connectionError = null
        isConnecting = true
    }

    /** Clears what a previous attempt left, before a new one starts. */
    fun resetConnectionState() {
        isConnecting = false
        connectionError = null
    }

    /** Connects [device] over BLE, as the Wi-Fi view does for a host. */
    @SuppressLint("MissingPermission")
    fun connectToReader(
        context: Context,
        device: BluetoothDevice,
        settingsState: SettingsState,
        inventoryState: InventoryState,
    ) {
        beginConnection()
        reader = RFIDReader(
            RFIDReaderModel.MARK3_HH7,
            device.name,
            TransportType.Ble(context.applicationContext, device.address),
            ReaderManager(this, settingsState, inventoryState),
        )
        reader?.connect()
    }

    fun clearConnectionError() {
        connectionError = null
    }

    fun reportReaderMessage(message: String) {
        // Message and error are exclusive: setting one clears the other.
        readerError = null
        readerMessage = message
    }

    fun reportReaderError(message: String) {
        readerMessage = null
        readerError = message
    }

    fun clearReaderNotice() {
        readerMessage = null
        readerError = null
    }

    /** Disconnects and drops the reader and clears the connection state.
     *  Leaves [favorites] untouched. */
    fun removeReader() {
        // Disconnect before clearing the reference, since this state can't reach the reader
        // afterwards.
        reader?.disconnect()
        reader = null
        isConnected = false
        isConnecting = false
        connectionError = null
        clearReaderNotice()
    }

    // -- Persisted web app favorites ---------------------------------------------------

    fun addFavorite(favorite: FavoriteWebApp) {
        // Duplicates are matched by startUrl only; a second entry with the same URL is dropped
        // without updating the stored one, and nothing is saved.
        if (favorites.any { it.startUrl == favorite.startUrl }) return
        favorites.add(favorite)
        saveFavorites()
    }

    fun removeFavorite(startUrl: String) {
        // Saves even when no entry matched.
        favorites.removeAll { it.startUrl == startUrl }
        saveFavorites()
    }

    // ---- private ----

    private fun loadFavorites() {
        val raw = prefs.getString(FAVORITES_KEY, null) ?: return
        try {
            // Decoding is all or nothing: if it fails, favorites stay empty and the stored string
            // remains until the next save overwrites it.
            val list = json.decodeFromString<List<FavoriteWebApp>>(raw)
            favorites.clear()
            favorites.addAll(list)
        } catch (_: SerializationException) {
            // Stored data that can't be decoded is ignored.
        }
    }

    private fun saveFavorites() {
        // The whole list is re-encoded on every change; apply() writes to disk asynchronously.
        prefs.edit().putString(FAVORITES_KEY, json.encodeToString(favorites.toList())).apply()
    }

    private companion object {
        const val PREFS_NAME = "app_state"
        const val FAVORITES_KEY = "favoriteWebApps"
    }
}
