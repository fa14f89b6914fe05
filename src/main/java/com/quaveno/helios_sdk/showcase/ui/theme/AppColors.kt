package com.quaveno.helios_sdk.showcase.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Raw brand colour tokens.
 *
 * Every value is an ARGB hex literal (`0xAARRGGBB`).
 */
object AppColors {
    // Brand accent, shared across both schemes.
    val Accent = Color(0xFF315DA8)

    val AccentDark = Color(0xFFB2C5FF)

    // Primary container tints.
    val LightPrimaryContainer = Color(0xFFD9E2FF)
    val LightOnPrimaryContainer = Color(0xFF001A43)

    val DarkPrimaryContainer = Color(0xFF174487)

    // Surface roles.
    val LightBackground = Color(0xFFF7F8FC)
    /**
     * Also the light scheme's onPrimary, so changing it recolours content drawn on the accent.
     */
    val LightSurface = Color.White
    val LightOnSurface = Color(0xFF191C20)
    val LightOnSurfaceVariant = Color(0xFF5C6068)

    val DarkBackground = Color(0xFF111318)
    val DarkSurface = Color(0xFF191C22)
    val DarkOnSurface = Color(0xFFE2E2E9)
    val DarkOnSurfaceVariant = Color(0xFFC4C6D0)

    // Status tints (success / warning / danger).
    val Success = Color(0xFF34C759)
    val Warning = Color(0xFFFF9500)
    /**
     * Serves as the error role in both light and dark schemes.
     */
    val Danger = Color(0xFFFF3B30)
}
