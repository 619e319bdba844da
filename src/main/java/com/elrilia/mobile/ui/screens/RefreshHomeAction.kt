/*
 * Wraps refreshHome as a no-argument callback so a composable can trigger a reload of the home
 * data. It captures the preferences manager, the coroutine scope and every state refreshHome
 * takes, and passes them through unchanged in the same order.
 */
package com.elrilia.mobile.ui.screens

import androidx.compose.runtime.MutableState
import com.elrilia.mobile.model.MobileDeviceCard
import com.elrilia.mobile.model.MobileHomeResponse
import com.elrilia.mobile.storage.PreferencesManager
import kotlinx.coroutines.CoroutineScope

internal class RefreshHomeAction(
    private val preferencesManager: PreferencesManager,
    private val scope: CoroutineScope,
    private val isLoading: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val serverUrl: MutableState<String>,
    private val home: MutableState<MobileHomeResponse?>,
    private val selectedSN: MutableState<String?>,
    private val selectedCard: MutableState<MobileDeviceCard?>,
    private val isLoggedIn: MutableState<Boolean>
) : () -> Unit {
    /**
     * Forwards on each call; nothing runs at construction.
     */
    override fun invoke() {
        refreshHome(
            preferencesManager,
            scope,
            isLoading,
            message,
            serverUrl,
            home,
            selectedSN,
            selectedCard,
            isLoggedIn
        )
    }
}
