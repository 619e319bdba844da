package com.elrilia.mobile

import android.webkit.CookieManager
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.elrilia.mobile.model.MobileDeviceCard
import com.elrilia.mobile.model.MobileHomeResponse
import com.elrilia.mobile.network.ApiClient
import com.elrilia.mobile.network.ControlViewModel
import com.elrilia.mobile.storage.PreferencesManager
import com.elrilia.mobile.ui.components.RelaySwitch
import com.elrilia.mobile.ui.screens.AppShellContent
import com.elrilia.mobile.ui.screens.CancelLogoutAction
import com.elrilia.mobile.ui.screens.CloseDrawerAction
import com.elrilia.mobile.ui.screens.LogoutAction
import com.elrilia.mobile.ui.screens.MainTab
import com.elrilia.mobile.ui.screens.RefreshHomeAction
import com.elrilia.mobile.ui.screens.SetNativeModeAction
import com.elrilia.mobile.ui.screens.SetWebModeAction
import com.elrilia.mobile.ui.screens.TabSelectHandler
import com.elrilia.mobile.ui.screens.WebModeViewClient
import com.elrilia.mobile.ui.screens.forceLogin
import com.elrilia.mobile.ui.screens.sendAllRelayCommand
import com.elrilia.mobile.ui.screens.sendRelayCommand
import com.elrilia.mobile.ui.theme.BluePrimary
import com.elrilia.mobile.ui.theme.Red
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The app's root: the cloud client (sign-in, native shell or web mode) and, on request, the local
 * client's navigation graph.
 */
@Composable
fun MainScreen(preferencesManager: PreferencesManager) {
    val state = remember { MainState(preferencesManager) }
    val scope = rememberCoroutineScope()
    when {
        state.localMode.value -> LocalClient(preferencesManager) { state.localMode.value = false }
        !state.isLoggedIn.value -> SignInForm(state, scope)
        state.webMode.value -> WebMode(state)
        else -> NativeShell(state, scope)
    }
}

/** The state that AppShellContent, the actions and the relay commands share. */
private class MainState(val preferencesManager: PreferencesManager) {
    val drawerOpen = mutableStateOf(false)
    val confirmLogout = mutableStateOf(false)
    val searchVisible = mutableStateOf(false)
    val searchQuery = mutableStateOf("")
    val selectedSN = mutableStateOf<String?>(null)
    val selectedCard = mutableStateOf<MobileDeviceCard?>(null)
    val home = mutableStateOf<MobileHomeResponse?>(preferencesManager.getCachedHome())
    val currentTab = mutableStateOf(MainTab.Home)
    val isLoading = mutableStateOf(false)
    val message = mutableStateOf("")
    val serverUrl = mutableStateOf(preferencesManager.getServerUrl())
    val isLoggedIn = mutableStateOf(
        preferencesManager.getSessionCookie() != null || preferencesManager.getMobileToken() != null
    )
    val webMode = mutableStateOf(preferencesManager.getViewMode() == "web")
    val localWebUrl = mutableStateOf(serverUrl.value)
    val localMode = mutableStateOf(false)
}

@Composable
private fun LocalClient(preferencesManager: PreferencesManager, onBack: () -> Unit) {
    val navController = rememberNavController()
    val viewModel: ControlViewModel = viewModel()
    // Composed before the NavHost, so the NavHost's own back handling wins while it can pop.
    BackHandler(onBack = onBack)
    NavHost(navController = navController, startDestination = Screen.DeviceList.route) {
        mainNavGraph(preferencesManager, viewModel, navController)
    }
}

@Composable
private fun SignInForm(state: MainState, scope: CoroutineScope) {
    val prefs = state.preferencesManager
    val url = remember { mutableStateOf(state.serverUrl.value) }
    val username = remember { mutableStateOf(prefs.getSavedUsername().orEmpty()) }
    val password = remember { mutableStateOf(prefs.getSavedPassword().orEmpty()) }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium, color = BluePrimary)
        OutlinedTextField(url.value, { url.value = it }, label = { Text("Server URL") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(username.value, { username.value = it }, label = { Text("Username") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(
            password.value, { password.value = it },
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth()
        )
        if (state.isLoading.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        if (state.message.value.isNotBlank()) Text(state.message.value, color = Red)
        Button(
            onClick = { signIn(state, scope, url.value, username.value, password.value) },
            enabled = !state.isLoading.value,
            modifier = Modifier.fillMaxWidth()
        ) { Text("Sign in") }
        OutlinedButton(onClick = { state.localMode.value = true }, modifier = Modifier.fillMaxWidth()) {
            Text("Local devices")
        }
    }
}

private fun signIn(state: MainState, scope: CoroutineScope, url: String, username: String, password: String) {
    if (url.isBlank() || username.isBlank() || password.isBlank()) {
        state.message.value = "Enter the server URL, username and password"
        return
    }
    val prefs = state.preferencesManager
    prefs.setServerUrl(url)
    state.serverUrl.value = prefs.getServerUrl()
    state.isLoading.value = true
    scope.launch {
        ApiClient(state.serverUrl.value).mobileLogin(username, password)
            .onSuccess { login ->
                prefs.setSessionCookie(login.session)
                prefs.setMobileToken(login.token)
                prefs.setSavedLogin(username)
                state.message.value = ""
                state.localWebUrl.value = state.serverUrl.value
                // Logging in opens the shell, which loads the home.
                state.isLoggedIn.value = true
            }
            .onFailure { state.message.value = it.message ?: "Login failed" }
        state.isLoading.value = false
    }
}

@Composable
private fun NativeShell(state: MainState, scope: CoroutineScope) {
    val shell = remember {
        AppShellContent(
            state.drawerOpen, state.confirmLogout, state.searchVisible, state.searchQuery,
            state.selectedSN, state.selectedCard, state.home, state.currentTab, state.isLoading,
            state.message, state.preferencesManager, scope, state.serverUrl, state.isLoggedIn
        )
    }
    val selectTab = remember { TabSelectHandler(state.currentTab, state.selectedCard, state.selectedSN) }
    LaunchedEffect(Unit) {
        RefreshHomeAction(
            state.preferencesManager, scope, state.isLoading, state.message, state.serverUrl,
            state.home, state.selectedSN, state.selectedCard, state.isLoggedIn
        )()
    }
    Box(modifier = Modifier.fillMaxSize()) {
        Scaffold(
            bottomBar = {
                NavigationBar {
                    MainTab.entries.forEach { tab ->
                        NavigationBarItem(
                            selected = state.currentTab.value == tab,
                            onClick = { selectTab(tab) },
                            icon = {
                                val icon = when (tab) {
                                    MainTab.Home -> Icons.Default.Home
                                    MainTab.Device -> Icons.AutoMirrored.Filled.List
                                    MainTab.Profile -> Icons.Default.Person
                                }
                                Icon(icon, contentDescription = null)
                            },
                            label = { Text(tab.name) }
                        )
                    }
                }
            }
        ) { padding ->
            Column(modifier = Modifier.padding(padding)) {
                val card = state.selectedCard.value
                if (card != null) {
                    DeviceRelays(state, scope, card)
                } else {
                    with(shell) { invoke() }
                }
            }
        }
        if (state.drawerOpen.value) Drawer(state)
    }
    if (state.confirmLogout.value) {
        AlertDialog(
            onDismissRequest = CancelLogoutAction(state.confirmLogout),
            title = { Text("Logout") },
            text = { Text("Sign out of ${state.serverUrl.value}?") },
            confirmButton = {
                Button(onClick = LogoutAction(state.preferencesManager, state.confirmLogout, state.isLoggedIn)) {
                    Text("Logout")
                }
            },
            dismissButton = { TextButton(onClick = CancelLogoutAction(state.confirmLogout)) { Text("Cancel") } }
        )
    }
}

@Composable
private fun Drawer(state: MainState) {
    val prefs = state.preferencesManager
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.32f))
            .clickable(onClick = CloseDrawerAction(state.drawerOpen))
    ) {
        ModalDrawerSheet(modifier = Modifier.width(280.dp)) {
            Text("Menu", modifier = Modifier.padding(16.dp), style = MaterialTheme.typography.titleLarge)
            NavigationDrawerItem(
                label = { Text("Web mode") },
                selected = state.webMode.value,
                onClick = SetWebModeAction(prefs, state.drawerOpen, state.webMode)
            )
            NavigationDrawerItem(
                label = { Text("Native mode") },
                selected = !state.webMode.value,
                onClick = SetNativeModeAction(prefs, state.drawerOpen, state.webMode)
            )
            NavigationDrawerItem(
                label = { Text("Local devices") },
                selected = false,
                onClick = {
                    state.drawerOpen.value = false
                    state.localMode.value = true
                }
            )
            NavigationDrawerItem(label = { Text("Close") }, selected = false, onClick = CloseDrawerAction(state.drawerOpen))
        }
    }
}

/** The relays of the selected card, each switched through the server. */
@Composable
private fun DeviceRelays(state: MainState, scope: CoroutineScope, card: MobileDeviceCard) {
    fun command(block: suspend () -> Unit) {
        state.isLoading.value = true
        scope.launch { block() }
    }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = {
                state.selectedCard.value = null
                state.selectedSN.value = null
            }) { Text("Back") }
            Text(card.displayName.ifBlank { card.device.name }, style = MaterialTheme.typography.titleLarge)
        }
        if (state.isLoading.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        if (state.message.value.isNotBlank()) Text(state.message.value, color = Red)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(true to R.string.all_on, false to R.string.all_off).forEach { (on, label) ->
                Button(onClick = {
                    command {
                        sendAllRelayCommand(
                            card, on, state.serverUrl, state.preferencesManager, state.isLoading,
                            state.isLoggedIn, state.webMode, state.localWebUrl, state.selectedCard,
                            state.selectedSN, state.message, scope, state.home
                        )
                    }
                }) { Text(stringResource(label)) }
            }
        }
        (card.relayRows ?: card.status.relays.orEmpty()).forEach { relay ->
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(relay.name, fontWeight = FontWeight.Bold)
                    Text(if (relay.state) "ON" else "OFF")
                }
                Box(modifier = Modifier.background(BluePrimary, MaterialTheme.shapes.large).padding(4.dp)) {
                    RelaySwitch(isOn = relay.state, onCheckedChange = { on ->
                        command {
                            sendRelayCommand(
                                card, relay.index, on, state.serverUrl, state.preferencesManager,
                                state.isLoading, state.isLoggedIn, state.webMode, state.localWebUrl,
                                state.selectedCard, state.selectedSN, state.message, scope, state.home
                            )
                        }
                    })
                }
            }
        }
    }
}

/** The server's own pages in a WebView, signed in with the kept session cookie. */
@Composable
private fun WebMode(state: MainState) {
    val loading = remember { mutableStateOf(true) }
    val loadError = remember { mutableStateOf(false) }
    val url = state.localWebUrl.value.ifBlank { state.serverUrl.value }
    Column(modifier = Modifier.fillMaxSize()) {
        Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Web mode", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            TextButton(onClick = SetNativeModeAction(state.preferencesManager, state.drawerOpen, state.webMode)) {
                Text("Native mode")
            }
        }
        if (loading.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        if (loadError.value) Text("The page could not be loaded", color = Red, modifier = Modifier.padding(8.dp))
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->
                WebView(context).apply {
                    settings.javaScriptEnabled = true
                    webViewClient = WebModeViewClient(
                        onSessionExpired = {
                            forceLogin(
                                state.preferencesManager, state.isLoggedIn, state.webMode, state.localWebUrl,
                                state.selectedCard, state.selectedSN, state.message
                            )
                        },
                        loading = loading,
                        loadError = loadError
                    )
                    state.preferencesManager.getSessionCookie()?.let { CookieManager.getInstance().setCookie(url, it) }
                    loadUrl(url)
                }
            }
        )
    }
}
