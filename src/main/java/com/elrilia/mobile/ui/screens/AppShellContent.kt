/*
 * Lays out the main app shell inside a column: a header bar, then the body of the current tab.
 * Screen state lives in MutableState fields held here. Tabs get plain values to display, plus
 * small action objects that write back to those states, which drives recomposition.
 */
package com.elrilia.mobile.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.elrilia.mobile.model.MobileDeviceCard
import com.elrilia.mobile.model.MobileHomeResponse
import com.elrilia.mobile.storage.PreferencesManager
import kotlinx.coroutines.CoroutineScope

internal class AppShellContent(
    val drawerOpen: MutableState<Boolean>,
    val confirmLogout: MutableState<Boolean>,
    val searchVisible: MutableState<Boolean>,
    val searchQuery: MutableState<String>,
    val selectedSN: MutableState<String?>,
    val selectedCard: MutableState<MobileDeviceCard?>,
    val home: MutableState<MobileHomeResponse?>,
    val currentTab: MutableState<MainTab>,
    val isLoading: MutableState<Boolean>,
    val message: MutableState<String>,
    val preferencesManager: PreferencesManager,
    val scope: CoroutineScope,
    val serverUrl: MutableState<String>,
    val isLoggedIn: MutableState<Boolean>
) {

    /**
     * Must be called with a ColumnScope receiver; emits the header first, then exactly one tab
     * body.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // An empty username gives an empty initial, since the fallback covers only null.
        val homeResponse = home.value
        // Avatar initial: first letter of the user name, "a" when unknown
        val initial = homeResponse?.user?.username?.take(1)?.lowercase() ?: "a"

        // Keying remember on the state objects keeps the same action instances across
        // recompositions.
        HeaderBar(
            "RF SMART CONTROL",
            initial,
            remember(drawerOpen) { OpenDrawerAction(drawerOpen) },
            remember(confirmLogout) { ShowLogoutConfirmAction(confirmLogout) }
        )

        when (currentTab.value) {
            // Unlike the other callbacks, the refresh action is built anew on each recomposition.
            MainTab.Home -> HomeTab(
                homeResponse,
                isLoading.value,
                message.value,
                searchQuery.value,
                searchVisible.value,
                remember(searchVisible) { ToggleSearchAction(searchVisible) },
                remember(searchQuery) { SearchQueryAction(searchQuery) },
                RefreshHomeAction(
                    preferencesManager,
                    scope,
                    isLoading,
                    message,
                    serverUrl,
                    home,
                    selectedSN,
                    selectedCard,
                    isLoggedIn
                ),
                remember(selectedSN, selectedCard) { SelectHomeDeviceAction(selectedSN, selectedCard) }
            )
            // Device and Home selection write the same two states, so a selection made in either
            // tab is shared.
            MainTab.Device -> DeviceCrudTab(
                home.value,
                remember(selectedSN, selectedCard) { SelectCrudDeviceAction(selectedSN, selectedCard) }
            )
            MainTab.Profile -> ProfileTab(home.value)
        }
    }
}
