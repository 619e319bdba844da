/*
 * Sends an on/off command for one relay of a device and then brings the shared UI state up to
 * date. A client is built from the current server URL and preferences. The call to mobileRelay is
 * suspended on with the card's serial, the relay index and the wanted state. After that the
 * loading flag is cleared. A failure either forces a new login when the session has expired, or it
 * shows the error text. A home refresh is then scheduled on both paths.
 */
package com.elrilia.mobile.ui.screens

import androidx.compose.runtime.MutableState
import com.elrilia.mobile.model.MobileDeviceCard
import com.elrilia.mobile.model.MobileHomeResponse
import com.elrilia.mobile.storage.PreferencesManager
import kotlinx.coroutines.CoroutineScope

internal suspend fun sendRelayCommand(

    card: MobileDeviceCard,

    relayIndex: Int,

    turnOn: Boolean,

    serverUrl: MutableState<String>,

    preferencesManager: PreferencesManager,

    isLoading: MutableState<Boolean>,

    isLoggedIn: MutableState<Boolean>,

    webMode: MutableState<Boolean>,

    localWebUrl: MutableState<String>,

    selectedCard: MutableState<MobileDeviceCard?>,

    selectedSN: MutableState<String?>,

    message: MutableState<String>,

    scope: CoroutineScope,

    home: MutableState<MobileHomeResponse?>

) {

    val api = client(
        serverUrl = serverUrl,
        preferencesManager = preferencesManager
    )

    // relayIndex goes through as given, because this function does no range check.
    val result = api.mobileRelay(
        sn = card.device.sn,
        index = relayIndex,
        state = turnOn
    )

    // Cleared before the result is checked, so the loading flag drops on both outcomes.
    isLoading.value = false

    result.onFailure { error ->

        // An expired session sends the user back to the login screen.
        if (isLoginExpired(result)) {

            forceLogin(
                preferencesManager = preferencesManager,
                isLoggedIn = isLoggedIn,
                webMode = webMode,
                localWebUrl = localWebUrl,
                selectedCard = selectedCard,
                selectedSN = selectedSN,
                message = message
            )

        } else {

            // The fallback text is used only when the error carries no message.
            message.value =
                error.message ?: "Gagal kirim relay"
        }
    }

    // Runs whether or not the call failed, so home data is fetched again after errors too.
    syncHomeSoon(
        scope = scope,
        serverUrl = serverUrl,
        preferencesManager = preferencesManager,
        home = home,
        selectedSN = selectedSN,
        selectedCard = selectedCard
    )
}
