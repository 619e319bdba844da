/*
 * Declares fixed ARGB colors: a blue palette, text and status colors, and start/end pairs for
 * gradients.
 */
package com.elrilia.mobile.ui.theme

import androidx.compose.ui.graphics.Color

// Paleta azul con acentos blancos
val BluePrimary = Color(0xFF0879C9)
val BlueDeep = Color(0xFF18AEEA)
val BlueLight = Color(0xFFE3F2FD)
val BlueGradientStart = Color(0xFF22BEF2)
/**
 * Aliases BluePrimary, so changing the primary blue also moves this gradient's end.
 */
val BlueGradientEnd = BluePrimary

val White = Color(0xFFFFFFFF)
val OffWhite = Color(0xFFF7FCFF)
val TextPrimary = Color(0xFF15324A)
val TextSecondary = Color(0xFF0FF668)
val Red = Color(0xFFF44336)
val Green = Color(0xFF37B24D)

/**
 * Start/end pairs for the on and off relay gradients.
 */
val RelayOnStart = Color(0xFF39C7F4)
val RelayOnEnd = Color(0xFF0A75C2)
val RelayOffStart = Color(0xFFE0E0E0)
val RelayOffEnd = Color(0xFFBDBDBD)

val Online = Color(0xFF4CAF50)
val Offline = Color(0xFF9E9E9E)
