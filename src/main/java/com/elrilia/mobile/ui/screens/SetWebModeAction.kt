/*
 * Switches to web view: closes the drawer, saves "web" as the view mode preference, then sets
 * webMode.
 */
package com.elrilia.mobile.ui.screens

import androidx.compose.runtime.MutableState
import com.elrilia.mobile.storage.PreferencesManager

internal class SetWebModeAction(
    private val preferencesManager: PreferencesManager,
    private val drawerOpen: MutableState<Boolean>,
    private val webMode: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        drawerOpen.value = false
        // Persisted before the in-memory flag changes.
        preferencesManager.setViewMode("web")
        webMode.value = true
    }
}
