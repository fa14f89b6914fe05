package com.quaveno.helios_sdk.showcase.views.miniprograms

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaveno.helios_sdk.showcase.viewmodel.AppState
import com.quaveno.helios_sdk.showcase.viewmodel.FavoriteWebApp

/** The built-in demo and the favorites; a favorite is added by name and http(s) URL. */
@Composable
fun MiniProgramsHomeView(appState: AppState, onOpen: (MiniProgram) -> Unit) {
    var name by remember { mutableStateOf("") }
    var url by remember { mutableStateOf("") }
    val urlValid = url.trim().let { it.startsWith("http://") || it.startsWith("https://") }
    val programs = listOf(MiniProgram.builtInDemo()) + appState.favorites.mapNotNull(MiniProgram::fromFavorite)

    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        LazyColumn(modifier = Modifier.weight(1f)) {
            items(programs, key = { it.id }) { program ->
                ListItem(
                    leadingContent = {
                        Icon(
                            if (program.materialIcon == MiniProgramIcon.Slider) Icons.Filled.Tune else Icons.Outlined.Apps,
                            contentDescription = null,
                        )
                    },
                    headlineContent = { Text(program.name) },
                    supportingContent = { Text(program.url) },
                    trailingContent = if (program.isBuiltIn) null else {
                        {
                            IconButton(onClick = { appState.removeFavorite(program.url) }) {
                                Icon(Icons.Filled.Delete, contentDescription = "Remove ${program.name}")
                            }
                        }
                    },
                    modifier = Modifier.clickable { onOpen(program) },
                )
            }
        }
        OutlinedTextField(
            value = name, onValueChange = { name = it }, label = { Text("Name") },
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = url, onValueChange = { url = it }, label = { Text("URL (http or https)") },
            isError = url.isNotEmpty() && !urlValid, modifier = Modifier.fillMaxWidth(),
        )
        Button(
            enabled = name.isNotBlank() && urlValid,
            onClick = {
                appState.addFavorite(
                    FavoriteWebApp(name = name.trim(), shortName = name.trim(), startUrl = url.trim(), iconUrl = "")
                )
                name = ""
                url = ""
            },
        ) { Text("Add favorite") }
    }
}
