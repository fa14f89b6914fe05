package com.quaveno.helios_sdk.showcase.views.miniprograms

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun CloseIcon() = Icon(Icons.Filled.Close, contentDescription = "Close")

@Composable
fun BackIcon() = Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")

@Composable
fun ForwardIcon() = Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = "Forward")

@Composable
fun ReloadIcon() = Icon(Icons.Filled.Refresh, contentDescription = "Reload")

@Composable
fun dialogTitle() = Text("Leave mini program?")

@Composable
fun confirmLabel() = Text("Leave")

@Composable
fun dismissLabel() = Text("Stay")
