/*
 * Shows one discovered device as a tappable card and owns a small dialog for naming it before
 * saving. Two local states are kept across recompositions: whether the dialog is open, and an
 * editable name. The dialog writes that name. Both the card tap and the connect button pass it to
 * onConnect, and the dialog's confirm button passes it to onSave. The saved flag changes the
 * card's tint and elevation, adds a "Salvo" chip and hides the action row, so tapping the card is
 * then the only way to connect.
 */
package com.elrilia.mobile.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.elrilia.mobile.model.DiscoveredDevice
import com.elrilia.mobile.ui.theme.BluePrimary

/**
 * Both callbacks receive only the current name string, not the device itself. That string is the
 * serial number unless the user has typed something else in the dialog.
 */
@Composable
fun DeviceCard(
    device: DiscoveredDevice,
    saved: Boolean,
    onConnect: (String) -> Unit,
    onSave: (String) -> Unit
) {
    // Set to true only by the save button in the action row. It is set back to false by dismissing
    // the dialog, by cancelling, or by confirming.
    var showSaveDialog by remember { mutableStateOf(false) }
    // Starts as the serial number, so onConnect gets device.sn until the user edits the name in
    // the dialog. Keyed by the serial number, so a different device passed in later starts anew.
    var deviceName by remember(device.sn) { mutableStateOf(device.sn) }

    // Save Device Dialog
    if (showSaveDialog) {
        // Each keystroke goes straight into deviceName, and neither cancel nor dismiss resets it.
        // A later tap on the card or on the connect button therefore sends the edited text, and
        // reopening the dialog shows it again.
        AlertDialog(
            onDismissRequest = { showSaveDialog = false },
            title = { Text("Salvar Dispositivo") },
            text = {
                OutlinedTextField(
                    value = deviceName,
                    onValueChange = { deviceName = it },
                    label = { Text("Nome do Dispositivo") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        if (deviceName.isNotBlank()) {
                            // A blank or whitespace-only name, such as "   ", skips onSave, but
                            // the line after this block still closes the dialog.
                            onSave(deviceName)
                        }
                        showSaveDialog = false
                    }
                ) {
                    Text("Salvar")
                }
            },
            dismissButton = {
                TextButton(onClick = { showSaveDialog = false }) {
                    Text("Cancelar")
                }
            }
        )
    }

    // A saved card is tinted with BluePrimary at 10% alpha and drawn at 2.dp elevation; an unsaved
    // card uses the surface colour at 4.dp. A tap anywhere on the card calls onConnect with
    // deviceName.
    Card(
        onClick = { onConnect(deviceName) },
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = if (saved) BluePrimary.copy(alpha = 0.1f) else MaterialTheme.colorScheme.surface
        ),
        elevation = CardDefaults.cardElevation(
            defaultElevation = if (saved) 2.dp else 4.dp
        )
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // This shows moduleName, while the card's connect paths send deviceName, so the
                // title and the value sent can differ.
                Text(
                    text = device.moduleName,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = BluePrimary
                )
                if (saved) {
                    // Its onClick does nothing, so the chip only marks the card as saved and has
                    // no action of its own.
                    AssistChip(
                        onClick = {},
                        label = { Text("Salvo") },
                        colors = AssistChipDefaults.assistChipColors(
                            containerColor = BluePrimary.copy(alpha = 0.2f)
                        )
                    )
                }
            }

            Spacer(modifier = Modifier.height(4.dp))

            // Serial Number
            Text(
                text = "SN: ${device.sn}",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            // Relay count and API version
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = "Relays: ${device.relayCount}",
                    style = MaterialTheme.typography.bodySmall
                )
                // The version is printed with a "v" prefix, so an apiVersion of 2 reads "API: v2".
                Text(
                    text = "API: v${device.apiVersion}",
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // IP address if available
            if (device.staIp != null || device.apIp != null) {
                Spacer(modifier = Modifier.height(8.dp))
                // The enclosing check ensures at least one address exists, so "null" is never
                // printed. When both addresses are set, only staIp is shown, and apIp appears only
                // when staIp is null.
                Text(
                    text = "IP: ${device.staIp ?: device.apIp}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary
                )
            }

            // Action buttons (only for discovered devices, not saved)
            if (!saved) {
                Spacer(modifier = Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    // Opens the dialog with the current deviceName already filled in, which may be
                    // an earlier edit rather than the serial number.
                    TextButton(
                        onClick = { showSaveDialog = true }
                    ) {
                        Text("Salvar")
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    // Does the same as tapping the card and sends the same deviceName.
                    Button(
                        onClick = { onConnect(deviceName) }
                    ) {
                        Text("Conectar")
                    }
                }
            }
        }
    }
}
