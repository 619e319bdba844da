/*
 * Flips the shared searchVisible flag on each call, so two calls restore the starting visibility.
 */
package com.elrilia.mobile.ui.screens

import androidx.compose.runtime.MutableState

internal class ToggleSearchAction(
    private val searchVisible: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        searchVisible.value = !searchVisible.value
    }
}
