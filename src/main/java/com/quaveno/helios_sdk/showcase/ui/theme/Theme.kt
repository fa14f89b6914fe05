/*
 * Builds fixed light and dark Material 3 colour schemes from the AppColors tokens, plus one shared
 * corner-radius scale. HeliosSDKTheme picks one scheme from a dark-mode flag and hands it, with
 * the shapes, to MaterialTheme around the caller's content. Both schemes and the shapes are
 * private top-level values, so this function is the only way to use them.
 */
package com.quaveno.helios_sdk.showcase.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

// -- M3 color schemes ----------------------------------------------------------------

// Roles not listed here keep the Material 3 defaults.
private val LightScheme = lightColorScheme(
    primary = AppColors.Accent,
    onPrimary = AppColors.LightSurface,
    primaryContainer = AppColors.LightPrimaryContainer,
    onPrimaryContainer = AppColors.LightOnPrimaryContainer,
    background = AppColors.LightBackground,
    onBackground = AppColors.LightOnSurface,
    surface = AppColors.LightSurface,
    onSurface = AppColors.LightOnSurface,
    surfaceVariant = AppColors.LightBackground,
    onSurfaceVariant = AppColors.LightOnSurfaceVariant,
    error = AppColors.Danger,
)

/**
 * Primary stays AppColors.Accent, the same value as in the light scheme, and surfaceVariant reuses
 * DarkSurface, so variant surfaces draw in the plain surface colour.
 */
private val DarkScheme = darkColorScheme(
    primary = AppColors.Accent,
    onPrimary = AppColors.DarkOnSurface,
    primaryContainer = AppColors.DarkPrimaryContainer,
    onPrimaryContainer = AppColors.DarkOnSurface,
    background = AppColors.DarkBackground,
    onBackground = AppColors.DarkOnSurface,
    surface = AppColors.DarkSurface,
    onSurface = AppColors.DarkOnSurface,
    surfaceVariant = AppColors.DarkSurface,
    onSurfaceVariant = AppColors.DarkOnSurfaceVariant,
    error = AppColors.Danger,
)

// -- Shapes --------------------------------------------------------------------------
// Corner radii: 8 extra-small / 12 small / 16 medium / 24 large / 28 extra-large.
private val AppShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

/**
 * Theme entry point. Wraps Material 3 with the app colour schemes and shapes.
 */
@Composable
fun HeliosSDKTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // darkTheme defaults to the system setting; passing false forces LightScheme whatever the
    // system says, and passing true forces DarkScheme.
    val colorScheme = if (darkTheme) DarkScheme else LightScheme
    // No typography is passed, so the Material 3 default type scale applies. Descendants read
    // these colours and shapes through MaterialTheme.colorScheme and MaterialTheme.shapes.
    MaterialTheme(
        colorScheme = colorScheme,
        shapes = AppShapes,
        content = content,
    )
}
