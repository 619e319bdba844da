/*
 * Wraps content in MaterialTheme using one fixed light color scheme built from the palette.
 */
package com.elrilia.mobile.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles not set here keep the lightColorScheme defaults.
 */
private val LightColorScheme = lightColorScheme(
    primary = BluePrimary,
    onPrimary = White,
    secondary = BlueDeep,
    onSecondary = White,
    background = OffWhite,
    onBackground = TextPrimary,
    surface = White,
    onSurface = TextPrimary,
)

@Composable
fun Control4RelayTheme(content: @Composable () -> Unit) {
    // The same scheme applies even in system dark mode.
    MaterialTheme(
        colorScheme = LightColorScheme,
        content = content
    )
}
