/*
 * Callback that dismisses the logout confirmation by setting its flag back to false.
 */
package com.elrilia.mobile.ui.screens

import androidx.compose.runtime.MutableState

internal class CancelLogoutAction(
    private val confirmLogout: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        confirmLogout.value = false
    }
}
