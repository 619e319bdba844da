package com.elrilia.mobile.ui.screens

import androidx.compose.runtime.MutableState
import com.elrilia.mobile.model.MobileDeviceCard
import com.elrilia.mobile.model.MobileHomeResponse
import com.elrilia.mobile.network.ApiClient
import com.elrilia.mobile.storage.PreferencesManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val SESSION_EXPIRED = "Session expired, please sign in again"

/**
 * An ApiClient for the server URL that carries the kept session cookie and mobile token.
 */
internal fun client(
    serverUrl: MutableState<String>,
    preferencesManager: PreferencesManager
): ApiClient = ApiClient(serverUrl.value).apply {
    sessionCookie = preferencesManager.getSessionCookie()
    mobileToken = preferencesManager.getMobileToken()
}

/**
 * True for the failure ApiClient reports for HTTP 302 and 401.
 */
internal fun isLoginExpired(result: Result<*>): Boolean =
    result.exceptionOrNull()?.message == "Login required"

/**
 * Clears the session, leaves web mode and the selection, and returns to the sign-in form.
 */
internal fun forceLogin(
    preferencesManager: PreferencesManager,
    isLoggedIn: MutableState<Boolean>,
    webMode: MutableState<Boolean>,
    localWebUrl: MutableState<String>,
    selectedCard: MutableState<MobileDeviceCard?>,
    selectedSN: MutableState<String?>,
    message: MutableState<String>
) {
    preferencesManager.clearSession()
    webMode.value = false
    localWebUrl.value = ""
    selectedCard.value = null
    selectedSN.value = null
    isLoggedIn.value = false
    message.value = SESSION_EXPIRED
}

/**
 * Loads the home; an expired login signs out, any other failure shows its message.
 */
internal fun refreshHome(
    preferencesManager: PreferencesManager,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    message: MutableState<String>,
    serverUrl: MutableState<String>,
    home: MutableState<MobileHomeResponse?>,
    selectedSN: MutableState<String?>,
    selectedCard: MutableState<MobileDeviceCard?>,
    isLoggedIn: MutableState<Boolean>
) {
    isLoading.value = true
    scope.launch {
        val result = client(serverUrl, preferencesManager).mobileHome()
        isLoading.value = false
        result.onSuccess { response ->
            message.value = ""
            showHome(response, preferencesManager, home, selectedSN, selectedCard)
        }
        result.onFailure { error ->
            if (isLoginExpired(result)) {
                preferencesManager.clearSession()
                isLoggedIn.value = false
                message.value = SESSION_EXPIRED
            } else {
                message.value = error.message ?: "Failed to load devices"
            }
        }
    }
}

/**
 * Shortly after a command, reloads the home so the cards show the states the server now holds.
 */
internal fun syncHomeSoon(
    scope: CoroutineScope,
    serverUrl: MutableState<String>,
    preferencesManager: PreferencesManager,
    home: MutableState<MobileHomeResponse?>,
    selectedSN: MutableState<String?>,
    selectedCard: MutableState<MobileDeviceCard?>
) {
    scope.launch {
        delay(1000)
        client(serverUrl, preferencesManager).mobileHome().onSuccess { response ->
            showHome(response, preferencesManager, home, selectedSN, selectedCard)
        }
    }
}

/** Shows and caches the home, and renews the selected card from the selected serial. */
private fun showHome(
    response: MobileHomeResponse,
    preferencesManager: PreferencesManager,
    home: MutableState<MobileHomeResponse?>,
    selectedSN: MutableState<String?>,
    selectedCard: MutableState<MobileDeviceCard?>
) {
    home.value = response
    preferencesManager.setCachedHome(response)
    selectedSN.value?.let { sn -> selectedCard.value = response.cards.firstOrNull { it.device.sn == sn } }
}
