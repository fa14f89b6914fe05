/*
 * Runs the showcase app's navigation as a back stack of Route values held in Compose snapshot
 * state, and renders only the top entry inside a Scaffold. Child views move forward by calling
 * push through their callbacks, and going back pops the top entry but never the root Home. During
 * composition, a pending mini-program launch from AppState is turned into a pushed container
 * route. Reader errors and messages from AppState are shown as snackbars and then cleared.
 * Settings detail screens go through a second router keyed on SettingsDestination.
 */
package com.quaveno.helios_sdk.showcase.content

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SettingsInputAntenna
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import com.quaveno.helios_sdk.showcase.viewmodel.AppState
import com.quaveno.helios_sdk.showcase.viewmodel.InventoryState
import com.quaveno.helios_sdk.showcase.viewmodel.SettingsState
import com.quaveno.helios_sdk.showcase.views.HelpView
import com.quaveno.helios_sdk.showcase.views.InventoryView
import com.quaveno.helios_sdk.showcase.views.LocationView
import com.quaveno.helios_sdk.showcase.views.TagMemoryView
import com.quaveno.helios_sdk.showcase.views.TerminalView
import com.quaveno.helios_sdk.showcase.views.deviceconnection.DeviceConnectionView
import com.quaveno.helios_sdk.showcase.views.miniprograms.MiniProgram
import com.quaveno.helios_sdk.showcase.views.miniprograms.MiniProgramContainerView
import com.quaveno.helios_sdk.showcase.views.miniprograms.MiniProgramsHomeView
import com.quaveno.helios_sdk.showcase.views.settings.AboutView
import com.quaveno.helios_sdk.showcase.views.settings.BatteryView
import com.quaveno.helios_sdk.showcase.views.settings.FeatureFlagsView
import com.quaveno.helios_sdk.showcase.views.settings.FirmwareUpgradeView
import com.quaveno.helios_sdk.showcase.views.settings.LegalAndRegulatoryView
import com.quaveno.helios_sdk.showcase.views.settings.NetworkConfigView
import com.quaveno.helios_sdk.showcase.views.settings.SettingsDestination
import com.quaveno.helios_sdk.showcase.views.settings.SettingsView

/**
 * Top-level app shell with a stack of [Route]s. Every route except
 * [Route.MiniProgramRun] gets a top bar with the route's title and a back
 * arrow whenever there is a screen to go back to. On [Route.Home] the top bar
 * action opens Settings when a reader is connected, otherwise the device
 * connection screen.
 *
 * The shell intercepts the system back gesture for its own pushed screens;
 * when a mini-program container is on top it yields.
 *
 * Reader messages and errors are surfaced here as a snackbar.
 */
@Composable
fun AppShell(
    appState: AppState,
    settingsState: SettingsState,
    inventoryState: InventoryState,
) {
    // The stack starts as just Home and survives recomposition through remember. Because it is a
    // snapshot list, every add or remove triggers recomposition, and current is then read again
    // from the new last entry.
    val stack = remember { mutableStateListOfInitial<Route>(Route.Home) }
    val snackbarHostState = remember { SnackbarHostState() }
    val current: Route = stack.last()

    // A pending mini-program launch: push its container unless one is already
    // open, and clear the pending request so it isn't re-triggered.
    val pending = appState.launchedMiniProgram
    // This runs in the composable body on every recomposition. If a container is already anywhere
    // in the stack, the pending program is left set. For example, if program A is open and B is
    // requested, B stays pending until A's container is popped; the stack change then recomposes
    // the shell and pushes B.
    if (pending != null) {
        val alreadyOpen = stack.any { it is Route.MiniProgramRun }
        if (alreadyOpen.not()) {
            stack.add(Route.MiniProgramRun(pending))
            appState.launchedMiniProgram = null
        }
    }

    // The lambda is remembered once with no keys; it can capture stack safely because stack is
    // itself remembered. The size check keeps Home as the floor, so stack.last() above always has
    // an element.
    val goBack: () -> Unit = remember {
        { if (stack.size > 1) stack.removeAt(stack.lastIndex) }
    }

    val push: (Route) -> Unit = remember {
        { route -> stack.add(route) }
    }

    // When this is false, the shell does not consume system back. While a container is on top, the
    // gesture goes to whatever handler the container or the activity provides. On a lone Home it
    // falls through to the default behaviour.
    val handleBack = current !is Route.MiniProgramRun && stack.size > 1
    BackHandler(enabled = handleBack, onBack = goBack)

    // Surface reader messages/errors as snackbars. Keyed on the values so a new
    // message is always shown.
    val readerMessage = appState.readerMessage
    val readerError = appState.readerError
    // Restarting on either value means a notice that is cleared and later set again shows again,
    // because its key goes from null back to text. A change while a snackbar is showing cancels
    // the running effect, and showSnackbar dismisses the snackbar on cancellation.
    LaunchedEffect(
        readerMessage,
        readerError,
    ) {
        // The effect reads appState directly instead of using the captured keys, so it acts on the
        // latest values. An error wins over a message: with both set, only the error text is shown
        // before clearReaderNotice is called. showSnackbar suspends until the snackbar is
        // dismissed, so clearing happens afterwards.
        val notice = appState.readerError ?: appState.readerMessage
        if (notice != null) {
            snackbarHostState.showSnackbar(notice)
            appState.clearReaderNotice()
        }
    }

    Scaffold(
        topBar = {
            // No shell top bar while a mini-program runs. The back arrow shows
            // whenever there is a screen to go back to.
            if (current !is Route.MiniProgramRun) {
                // TopAppBar is an experimental Material 3 API, so the opt-in is applied right at
                // the call.
                @OptIn(ExperimentalMaterial3Api::class)
                TopAppBar(
                    title = { Text(current.title) },
                    navigationIcon = {
                        if (stack.size > 1) {
                            // The on-screen arrow shares goBack with the system gesture, so both
                            // pop the stack the same way.
                            IconButton(onClick = goBack) {
                                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                            }
                        }
                    },
                    actions = {
                        if (current is Route.Home) {
                            // The action depends on isConnected, which is read each time it is
                            // clicked. When connected it pushes Settings with a gear icon;
                            // otherwise it pushes Device with an antenna icon and a "Connect
                            // reader" description.
                            IconButton(
                                onClick = {
                                    push(if (appState.isConnected) Route.Settings else Route.Device)
                                },
                            ) {
                                Icon(
                                    imageVector = if (appState.isConnected) Icons.Filled.Settings else Icons.Filled.SettingsInputAntenna,
                                    contentDescription = if (appState.isConnected) "Settings" else "Connect reader",
                                )
                            }
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(),
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Binding route lets the data-carrying routes, SettingsDetail and MiniProgramRun,
            // smart-cast so their destination and program can be read.
            when (val route = current) {
                is Route.Home -> ContentView(
                    appState = appState,
                    onNavigate = { dest ->
                        when (dest) {
                            Destination.Device -> push(Route.Device)
                            Destination.Settings -> push(Route.Settings)
                            Destination.MiniPrograms -> push(Route.MiniPrograms)
                            Destination.Inventory -> push(Route.Inventory)
                            Destination.Location -> push(Route.Location)
                            Destination.TagMemory -> push(Route.TagMemory)
                            Destination.Terminal -> push(Route.Terminal)
                            Destination.Help -> push(Route.Help)
                            is Destination.LaunchFavorite -> {
                                // The favorite is matched by startUrl, and the first match wins.
                                // If no favorite matches, or fromFavorite yields null, nothing is
                                // pushed and the user stays on Home.
                                val fav = appState.favorites.firstOrNull { it.startUrl == dest.startUrl }
                                val program = fav?.let { MiniProgram.fromFavorite(it) }
                                if (program != null) push(Route.MiniProgramRun(program))
                            }
                        }
                    },
                )

                Route.Device ->
                    DeviceConnectionView(
                        appState = appState,
                        settingsState = settingsState,
                        inventoryState = inventoryState,
                    )

                // Each settings row pushes a SettingsDetail route on top of Settings, so going
                // back from a detail screen returns to the settings list.
                Route.Settings ->
                    SettingsView(
                        appState = appState,
                        settingsState = settingsState,
                        onNavigate = { dest -> push(Route.SettingsDetail(dest)) },
                    )

                is Route.SettingsDetail -> SettingsDetailRouter(
                    destination = route.destination,
                    appState = appState,
                    settingsState = settingsState,
                )

                // Opening a program stacks its container above this list, so the container's
                // onExit, which is goBack, lands back here.
                Route.MiniPrograms ->
                    MiniProgramsHomeView(
                        appState = appState,
                        onOpen = { program -> push(Route.MiniProgramRun(program)) },
                    )

                is Route.MiniProgramRun ->
                    MiniProgramContainerView(
                        program = route.program,
                        appState = appState,
                        settingsState = settingsState,
                        inventoryState = inventoryState,
                        onExit = goBack,
                    )

                Route.Inventory ->
                    InventoryView(
                        appState = appState,
                        settingsState = settingsState,
                        inventoryState = inventoryState,
                    )

                // LocationView takes the shared inventoryState under the parameter name state, the
                // same instance used by the Inventory and TagMemory screens.
                Route.Location ->
                    LocationView(
                        appState = appState,
                        settingsState = settingsState,
                        state = inventoryState,
                    )

                Route.TagMemory ->
                    TagMemoryView(
                        appState = appState,
                        inventoryState = inventoryState,
                    )

                Route.Terminal ->
                    TerminalView(appState = appState)

                Route.Help ->
                    HelpView()

            }
        }
    }
}

/**
 * This spreads the varargs into mutableStateListOf. With the single Home argument used above, the
 * result is a one-element list.
 */
private fun <T> mutableStateListOfInitial(vararg values: T): SnapshotStateList<T> =
    mutableStateListOf(*values)

@Composable
private fun SettingsDetailRouter(
    destination: SettingsDestination,
    appState: AppState,
    settingsState: SettingsState,
) {
    // Each destination maps to exactly one view. They receive different state: FirmwareUpgrade
    // gets only appState, and LegalAndRegulatory gets no state at all.
    when (destination) {
        SettingsDestination.NetworkConfig ->
            NetworkConfigView(appState, settingsState)
        SettingsDestination.Battery ->
            BatteryView(appState, settingsState)
        SettingsDestination.FirmwareUpgrade ->
            FirmwareUpgradeView(appState)
        SettingsDestination.About ->
            AboutView(appState, settingsState)
        SettingsDestination.LegalAndRegulatory ->
            LegalAndRegulatoryView()
        SettingsDestination.FeatureFlags ->
            FeatureFlagsView(appState, settingsState)
    }
}
