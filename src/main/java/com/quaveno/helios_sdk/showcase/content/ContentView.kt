package com.quaveno.helios_sdk.showcase.content

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.quaveno.helios_sdk.showcase.viewmodel.AppState

private val ENTRIES = listOf(
    "Device" to Destination.Device,
    "Inventory" to Destination.Inventory,
    "Location" to Destination.Location,
    "Tag Memory" to Destination.TagMemory,
    "Terminal" to Destination.Terminal,
    "Mini Programs" to Destination.MiniPrograms,
    "Settings" to Destination.Settings,
    "Help" to Destination.Help,
)

/** Home: the reader's connection state, every feature, and the favorite mini programs. */
@Composable
fun ContentView(appState: AppState, onNavigate: (Destination) -> Unit) {
    val status = when {
        appState.isConnected -> "Connected to ${appState.reader?.name ?: "reader"}"
        appState.isConnecting -> "Connecting…"
        else -> "No reader connected"
    }
    LazyColumn {
        item {
            ListItem(
                headlineContent = { Text(status) },
                supportingContent = appState.connectionError?.let { error ->
                    { Text(error, color = MaterialTheme.colorScheme.error) }
                },
            )
            HorizontalDivider()
        }
        items(ENTRIES) { (title, destination) ->
            ListItem(
                headlineContent = { Text(title) },
                modifier = Modifier.clickable { onNavigate(destination) },
            )
        }
        items(appState.favorites.toList(), key = { it.startUrl }) { favorite ->
            ListItem(
                headlineContent = { Text(favorite.name) },
                supportingContent = { Text(favorite.startUrl) },
                modifier = Modifier.clickable { onNavigate(Destination.LaunchFavorite(favorite.startUrl)) },
            )
        }
    }
}
