package com.elrilia.mobile.ui.screens

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.elrilia.mobile.R
import com.elrilia.mobile.network.ControlEvent
import com.elrilia.mobile.network.ControlViewModel
import com.elrilia.mobile.ui.components.RelayControlItem
import com.elrilia.mobile.ui.components.TimerDialog
import com.elrilia.mobile.ui.theme.BluePrimary
import com.elrilia.mobile.ui.theme.Offline
import com.elrilia.mobile.ui.theme.Online
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterIsInstance

/**
 * Live relays of the connected board, with the PIN dialog until login succeeds.
 */
@Composable
fun DeviceControlScreen(
    viewModel: ControlViewModel,
    onNavigateBack: () -> Unit,
    onNavigateSettings: () -> Unit,
    onNavigateHome: () -> Unit
) {
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    var timerIndex by remember { mutableStateOf<Int?>(null) }
    val loggedIn = !state.showPinDialog

    BackHandler(onBack = onNavigateBack)
    // The flow hands a new collector its last error again, so only errors that come later are shown
    LaunchedEffect(viewModel) {
        viewModel.eventFlow.drop(1).filterIsInstance<ControlEvent.ShowError>()
            .collect { Toast.makeText(context, it.message, Toast.LENGTH_SHORT).show() }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onNavigateBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
            Text(
                state.deviceName.ifBlank { stringResource(R.string.device_control) },
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge,
                color = BluePrimary
            )
            IconButton(onClick = { viewModel.fetchRelayStates() }) {
                Icon(Icons.Default.Refresh, contentDescription = "Refresh")
            }
            IconButton(onClick = onNavigateSettings) {
                Icon(Icons.Default.Settings, contentDescription = stringResource(R.string.device_settings))
            }
            IconButton(onClick = { viewModel.logout(onNavigateHome) }) {
                Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = "Logout")
            }
        }
        if (state.isLoading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        Text("SN: ${state.serialNumber}")
        Text("Time: ${state.deviceTime}" + if (state.timeValid) "" else " (not synced)")
        Text("Uptime: ${state.uptime}")
        Text(
            if (state.isWebSocketConnected) "Live: connected" else "Live: disconnected",
            color = if (state.isWebSocketConnected) Online else Offline
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { viewModel.setAllRelays(true) }, enabled = loggedIn) { Text(stringResource(R.string.all_on)) }
            Button(onClick = { viewModel.setAllRelays(false) }, enabled = loggedIn) { Text(stringResource(R.string.all_off)) }
        }
        state.relayStates.toSortedMap().forEach { (index, relay) ->
            RelayControlItem(
                name = state.relayNames.getOrNull(index) ?: relay.name,
                index = index,
                isOn = relay.state,
                onToggle = { viewModel.toggleRelay(it) },
                onTimer = { timerIndex = it },
                enabled = loggedIn
            )
        }
    }

    timerIndex?.let { index ->
        TimerDialog(
            onDismiss = { timerIndex = null },
            onConfirm = { seconds ->
                viewModel.setTemporaryRelay(index, seconds)
                timerIndex = null
            },
            relayName = state.relayNames.getOrNull(index) ?: state.relayStates[index]?.name.orEmpty()
        )
    }

    if (state.showPinDialog) {
        var pin by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = onNavigateBack,
            title = { Text(stringResource(R.string.enter_pin)) },
            text = {
                OutlinedTextField(
                    value = pin,
                    onValueChange = { pin = it },
                    label = { Text("PIN") },
                    singleLine = true,
                    isError = state.pinError != null,
                    supportingText = state.pinError?.let { error -> { Text(error) } },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
                )
            },
            confirmButton = {
                Button(onClick = { if (pin.isNotBlank()) viewModel.login(pin) }, enabled = !state.isLoading) {
                    Text(stringResource(R.string.login))
                }
            },
            dismissButton = { TextButton(onClick = onNavigateBack) { Text("Cancel") } }
        )
    }
}
