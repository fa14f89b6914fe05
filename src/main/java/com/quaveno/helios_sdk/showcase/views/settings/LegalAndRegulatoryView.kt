/*
 * Renders a scrollable settings screen of static legal and regulatory rows, grouped into a device
 * section and a certification section separated by a divider.
 */
package com.quaveno.helios_sdk.showcase.views.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LegalAndRegulatoryView(modifier: Modifier = Modifier) {
    // Because padding comes after verticalScroll, the 8dp vertical padding belongs to the scrolled
    // content, so it scrolls away with the rows instead of staying fixed at the viewport edges.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SectionHeader("Device")

        val deviceItems = listOf(
            "Legal Notices",
            "License",
            "Warranty",
            "RF Exposure",
        )
        // Each string becomes one headline-only row in list order, so adding an entry to
        // deviceItems adds a row without other changes.
        deviceItems.forEach { item ->
            ListItem(
                headlineContent = {
                    Text(item)
                }
            )
        }

        HorizontalDivider()

        SectionHeader("Regulatory Certification")

        // The embedded newline puts the abbreviation on its own second line of the headline.
        ListItem(
            headlineContent = {
                Text(
                    "CE in Vitro Device Regulation\n" +
                            "(IVDR)"
                )
            },
        )
    }
}
