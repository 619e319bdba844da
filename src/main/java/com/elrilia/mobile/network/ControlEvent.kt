package com.elrilia.mobile.network

/**
 * Sealed, so a when over these events needs no else branch.
 */
sealed class ControlEvent {
    data class ShowError(val message: String) : ControlEvent()
    object ShowTimer : ControlEvent()
}
