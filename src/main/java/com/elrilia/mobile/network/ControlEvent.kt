package com.elrilia.mobile.network

/**
 * Sealed, so a when over these events needs no else branch.
 */
sealed class ControlEvent {
    /** Not a data class: each error is a new value, so eventFlow delivers a repeated one too. */
    class ShowError(val message: String) : ControlEvent()
    object ShowTimer : ControlEvent()
}
