/*
 * Sets the shared confirmLogout flag to true; this action never resets it.
 */
package com.elrilia.mobile.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowLogoutConfirmAction(
    private val confirmLogout: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        confirmLogout.value = true
    }
}
