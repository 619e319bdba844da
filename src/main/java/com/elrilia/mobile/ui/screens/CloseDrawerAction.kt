/*
 * Callback that closes the navigation drawer by clearing the shared drawerOpen flag.
 */
package com.elrilia.mobile.ui.screens

import androidx.compose.runtime.MutableState

internal class CloseDrawerAction(
    private val drawerOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        drawerOpen.value = false
    }
}
