/*
 * Opens the drawer by setting the shared drawerOpen state to true.
 */
package com.elrilia.mobile.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenDrawerAction(
    private val drawerOpen: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        drawerOpen.value = true
    }
}
