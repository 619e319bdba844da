/*
 * Switches to native view: closes the drawer, saves "native" as the view mode preference, then
 * clears webMode.
 */
package com.elrilia.mobile.ui.screens

import androidx.compose.runtime.MutableState
import com.elrilia.mobile.storage.PreferencesManager

internal class SetNativeModeAction(
    private val preferencesManager: PreferencesManager,
    private val drawerOpen: MutableState<Boolean>,
    private val webMode: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        drawerOpen.value = false
        // Persisted before the in-memory flag changes.
        preferencesManager.setViewMode("native")
        webMode.value = false
    }
}
