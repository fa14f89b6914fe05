/*
 * Renders a scrollable help screen with three titled sections stacked in one Column: support,
 * documentation and licenses. The support and documentation buttons pass a URI to the platform's
 * URI handler. The license section is text only. The only state is the remembered scroll position.
 */
package com.quaveno.helios_sdk.showcase.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp

@Composable
fun HelpView(modifier: Modifier = Modifier) {
    // Read here because a composition local can only be read during composition; the click lambdas
    // capture the value and use it later.
    val uriHandler = LocalUriHandler.current

    // verticalScroll sits before padding, so the 24dp inset is inside the scrolled content and
    // moves with it instead of framing the viewport.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Support", style = MaterialTheme.typography.titleMedium)
        Text(
            "Questions, integration trouble, or a reader that is not behaving as expected? We’re here to help.",
            style = MaterialTheme.typography.bodyMedium
        )
        // The mailto subject is percent-encoded, with %20 for each space, as URI syntax requires.
        OutlinedButton(
            onClick = {
                uriHandler.openUri("mailto:support@helpdesk.example?subject=RFIDReaderConnect%20support")
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Email Support")
        }

        // The Spacer counts as a Column item, so sections sit 40dp apart (12 + 16 + 12), while
        // items within a section stay 12dp apart.
        Spacer(modifier = Modifier.height(16.dp))

        Text("Reader Documentation", style = MaterialTheme.typography.titleMedium)
        Text(
            "Browse the Mark3 firmware, wire-protocol reference, and SDK documentation.",
            style = MaterialTheme.typography.bodyMedium
        )
        OutlinedButton(
            onClick = {
                uriHandler.openUri("https://github.com/example-org")
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Open Documentation Repository")
        }

        Spacer(modifier = Modifier.height(16.dp))

        // spacedBy adds gaps only between items, so no space follows this last section.
        Text("Third-Party Licenses", style = MaterialTheme.typography.titleMedium)
        Text(
            "This app uses AndroidX Compose, Material 3, Kotlinx Coroutines, and Kotlinx Serialization under the Apache 2.0 License.",
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
