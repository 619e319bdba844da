/*
 * Logout callback: hides the confirmation dialog, clears the stored session, then marks the user
 * logged out.
 */
package com.elrilia.mobile.ui.screens

import androidx.compose.runtime.MutableState
import com.elrilia.mobile.storage.PreferencesManager

internal class LogoutAction(
    private val preferencesManager: PreferencesManager,
    private val confirmLogout: MutableState<Boolean>,
    private val isLoggedIn: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        confirmLogout.value = false
        preferencesManager.clearSession()
        // Set last, after the stored session is cleared.
        isLoggedIn.value = false
    }
}
