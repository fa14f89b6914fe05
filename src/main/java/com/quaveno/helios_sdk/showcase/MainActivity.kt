/*
 * Hosts the showcase UI, built from three view models that are created lazily and kept across
 * configuration changes. Links come in through onCreate, on first creation only, and through
 * onNewIntent. Both pass through handleDeepLink, which stores the resolved mini program on
 * appState. The Compose tree then renders AppShell with all three states. While that tree is
 * composed, a LaunchedEffect passes the current favorites list to QuickActionsManager whenever the
 * list changes.
 */
package com.quaveno.helios_sdk.showcase

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModelProvider
import com.quaveno.helios_sdk.showcase.content.AppShell
import com.quaveno.helios_sdk.showcase.core.QuickActionsManager
import com.quaveno.helios_sdk.showcase.ui.theme.HeliosSDKTheme
import com.quaveno.helios_sdk.showcase.viewmodel.AppState
import com.quaveno.helios_sdk.showcase.viewmodel.InventoryState
import com.quaveno.helios_sdk.showcase.viewmodel.SettingsState
import com.quaveno.helios_sdk.showcase.views.miniprograms.MiniProgram

class MainActivity : ComponentActivity() {

    /**
     * Unlike the other two, AppState is obtained through AndroidViewModelFactory, which supplies
     * the Application to an AndroidViewModel constructor.
     */
    private val appState: AppState by viewModels {
        ViewModelProvider.AndroidViewModelFactory(application)
    }
    private val settingsState: SettingsState by viewModels()
    private val inventoryState: InventoryState by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Handled before setContent so that a launch link is already in appState when the first
        // composition reads it. A recreated activity has handled its link already.
        if (savedInstanceState == null) handleDeepLink(intent)
        setContent {
            HeliosSDKTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // Sync favorites to quick-actions shortcuts whenever
                    // they change.
                    LaunchedEffect(appState.favorites.toList()) {
                        QuickActionsManager.update(
                            this@MainActivity, appState.favorites.toList()
                        )
                    }
                    AppShell(appState, settingsState, inventoryState)
                }
            }
        }
    }

    /**
     * Handles a link delivered to this already running instance, so it replaces
     * launchedMiniProgram without recreating the activity.
     */
    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        handleDeepLink(intent)
    }

    /**
     * Returns early, leaving launchedMiniProgram unchanged, if the intent is null, carries no data
     * URI, or MiniProgram.resolve finds no match. Resolve receives a list snapshot of the current
     * favorites.
     */
    private fun handleDeepLink(intent: android.content.Intent?) {
        val uri = intent?.data ?: return
        val miniProgram = MiniProgram.resolve(uri, appState.favorites.toList())
            ?: return
        appState.launchedMiniProgram = miniProgram
    }
}
