/*
 * Shows one mini-program's web page full screen, with a top bar for its name and a close button
 * and a bottom toolbar for back, forward and reload. A single remembered MiniProgramWebController
 * is shared by the toolbar and BridgedWebView: the toolbar reads its history and loading flags and
 * sends navigation calls through it, while the web view gets the same controller with the program
 * URL and the three app states. Leaving always goes through a confirmation dialog, which both the
 * close button and system back open, and onExit runs only from the dialog's confirm button.
 */
package com.quaveno.helios_sdk.showcase.views.miniprograms

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quaveno.helios_sdk.showcase.viewmodel.AppState
import com.quaveno.helios_sdk.showcase.viewmodel.InventoryState
import com.quaveno.helios_sdk.showcase.viewmodel.SettingsState

/**
 * Full-screen container for a 3rd-party mini-program.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MiniProgramContainerView(
    program: MiniProgram,
    appState: AppState,
    settingsState: SettingsState,
    inventoryState: InventoryState,
    onExit: () -> Unit,
) {
    // Kept across recompositions with remember, so the toolbar buttons and the web view keep
    // talking to the same controller instance.
    val controller = remember { MiniProgramWebController() }
    // Controls whether the exit dialog is shown: the back handler and the close button set it, and
    // every dialog action clears it.
    var showExitConfirmation by remember { mutableStateOf(false) }

    // Hardware back doesn't dismiss the program directly; it shows a
    // "leave this mini-program?" confirm dialog instead.
    BackHandler(enabled = true) {
        // With enabled = true, system back is caught whenever this view is composed, so it can
        // never skip past the dialog.
        showExitConfirmation = true
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        program.name,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = { showExitConfirmation = true }) {
                        // The close button does not exit directly; it opens the same confirmation
                        // as system back.
                        CloseIcon()
                    }
                },
            )
        },
        bottomBar = {
            HorizontalDivider()
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // Back and forward are disabled whenever the controller reports no history in
                    // that direction.
                    IconButton(onClick = { controller.back() }, enabled = controller.canGoBack) {
                        BackIcon()
                    }
                    IconButton(onClick = { controller.forward() }, enabled = controller.canGoForward) {
                        ForwardIcon()
                    }
                }
                // During a load the spinner replaces the reload button at the right end of the
                // row, so reload cannot be tapped mid-load.
                if (controller.isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.padding(end = 12.dp),
                        strokeWidth = 2.dp,
                    )
                } else {
                    IconButton(onClick = { controller.reload() }) {
                        ReloadIcon()
                    }
                }
            }
        },
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
        ) {
            // Gets the program URL, the shared controller and the three states.
            BridgedWebView(
                url = program.url,
                controller = controller,
                appState = appState,
                settingsState = settingsState,
                inventoryState = inventoryState,
            )
        }
    }

    if (showExitConfirmation) {
        // Declared after the Scaffold so it draws on top. Tapping outside or pressing back while
        // it is open only hides it and does not call onExit.
        AlertDialog(
            onDismissRequest = { showExitConfirmation = false },
            title = { dialogTitle() },
            text = {
                Text("Are you sure you want to leave \"${program.name}\"?")
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showExitConfirmation = false
                        onExit()
                    },
                ) { confirmLabel() }
            },
            dismissButton = {
                TextButton(onClick = { showExitConfirmation = false }) { dismissLabel() }
            },
        )
    }

    Spacer(Modifier.height(0.dp))
}
