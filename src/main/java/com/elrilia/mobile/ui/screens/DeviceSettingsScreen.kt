/*
 * Edits a connected board's configuration through ControlViewModel and sends only what the user
 * touched. The device name and relay names start from uiState and are re-seeded whenever the view
 * model reports new values. Wi-Fi SSID, password, PIN and button mode always start empty and count
 * as unset until typed. Save passes each field to updateConfig, or null when it is blank or
 * unchanged, and the callback writes a status line shown under the buttons. Restart calls restart
 * on its own and changes nothing on this screen.
 */
package com.elrilia.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.elrilia.mobile.R
import com.elrilia.mobile.network.ControlViewModel
import com.elrilia.mobile.ui.theme.BluePrimary

/**
 * The board's names, Wi-Fi, PIN and button mode; Save sends only the fields filled or changed.
 */
@Composable
fun DeviceSettingsScreen(
    viewModel: ControlViewModel,
    onNavigateBack: () -> Unit
) {
    // collectAsState recomposes the screen on every new uiState, which is how the remember keys
    // below see changed names.
    val state by viewModel.uiState.collectAsState()
    // Keyed on state.deviceName: when the board reports a new name, the local edit is dropped and
    // the field resets to it; otherwise typing survives recomposition.
    var deviceName by remember(state.deviceName) { mutableStateOf(state.deviceName) }
    // A snapshot copy lets each relay field edit its own slot. A new state.relayNames list
    // discards pending edits, and an empty list shows no relay fields.
    val relayNames = remember(state.relayNames) { state.relayNames.toMutableStateList() }
    var ssid by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    var buttonMode by remember { mutableStateOf("") }
    // Empty means nothing to show, so the status line at the bottom stays hidden until the first
    // save answers.
    var result by remember { mutableStateOf("") }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onNavigateBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
            Text(stringResource(R.string.device_settings), style = MaterialTheme.typography.titleLarge, color = BluePrimary)
        }
        OutlinedTextField(deviceName, { deviceName = it }, label = { Text(stringResource(R.string.device_name)) }, singleLine = true, modifier = Modifier.fillMaxWidth())
        relayNames.forEachIndexed { index, name ->
            OutlinedTextField(name, { relayNames[index] = it }, label = { Text("Relay ${index + 1} name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        }
        OutlinedTextField(ssid, { ssid = it }, label = { Text("Wi-Fi SSID") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(
            password, { password = it },
            label = { Text("Wi-Fi password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(pin, { pin = it }, label = { Text("PIN") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(buttonMode, { buttonMode = it }, label = { Text("Button mode") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        // Null means leave as is. The name is sent only when it differs from state. SSID, password
        // and PIN are sent when not blank, untrimmed, so " x" keeps its space. Button mode is sent
        // only if the trimmed text parses as an Int: " 2 " gives 2, "two" gives null. Relay names
        // are sent when the list differs from state in any entry or in length. Both comparisons
        // use state as it stands at the click.
        Button(onClick = {
            viewModel.updateConfig(
                deviceName = deviceName.takeIf { it != state.deviceName },
                staSsid = ssid.ifBlank { null },
                staPass = password.ifBlank { null },
                pin = pin.ifBlank { null },
                buttonMode = buttonMode.trim().toIntOrNull(),
                relayNames = relayNames.toList().takeIf { it != state.relayNames }
            ) { ok -> result = if (ok) "Settings saved" else "Failed to save settings" }
        }, modifier = Modifier.fillMaxWidth()) { Text("Save") }
        // The restart outcome is not written to result, so any earlier save message stays on
        // screen.
        OutlinedButton(onClick = { viewModel.restart() }, modifier = Modifier.fillMaxWidth()) { Text("Restart device") }
        if (result.isNotBlank()) Text(result)
    }
}
