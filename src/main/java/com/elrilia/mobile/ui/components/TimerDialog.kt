/*
 * Shows a modal dialog where the user picks one of six preset durations for a named relay, then
 * passes the chosen number of seconds to the caller. A single remembered integer holds the choice.
 * Each preset button writes to it, and on every recomposition each button recomputes its colors
 * from it, so the button whose value matches appears filled. The caller hears nothing until the
 * confirm button is pressed, which passes the current value to onConfirm; Cancel and outside
 * dismissal both call onDismiss. The dialog stays on screen while it is composed, so the caller
 * must stop composing it in response to either callback.
 */
package com.elrilia.mobile.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.elrilia.mobile.ui.theme.BluePrimary

/**
 * relayName is used only in the title. onConfirm receives a duration in seconds, and with the
 * current presets that value is one of 30, 60, 300, 900, 1800 or 3600.
 */
@Composable
fun TimerDialog(
    onDismiss: () -> Unit,
    onConfirm: (Int) -> Unit,
    relayName: String
) {
    // Starting at 60 means the "1 min" button is highlighted when the dialog opens. Because the
    // state lives in remember, it resets to 60 each time the dialog enters composition again.
    var selectedSeconds by remember { mutableIntStateOf(60) } // Default: 1 minute
    
    // onDismissRequest fires on a back press or a tap outside the dialog, and it goes to the same
    // callback as Cancel.
    Dialog(onDismissRequest = onDismiss) {
        // The outer 16dp padding keeps the card away from the dialog window edges, and the inner
        // Column adds its own 24dp of padding.
        Surface(
            modifier = Modifier.padding(16.dp),
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 8.dp
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // The relay name is inserted verbatim, so an empty name leaves the title ending in
                // "Set Timer - ".
                Text(
                    text = "Set Timer - $relayName",
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                    color = BluePrimary
                )
                
                Text(
                    text = "Select duration:",
                    style = MaterialTheme.typography.bodyMedium
                )
                
                // Timer options in 2 rows
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // First row
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Every preset follows the same pattern: when selected it is filled with
                        // BluePrimary and uses onPrimary text, otherwise it has a surface
                        // background with BluePrimary text. Adding or changing a preset means
                        // editing its value in onClick and in both color comparisons, plus its
                        // label. weight(1f) gives the three buttons equal thirds of the row.
                        Button(
                            onClick = { selectedSeconds = 30 },
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (selectedSeconds == 30) BluePrimary else MaterialTheme.colorScheme.surface,
                                contentColor = if (selectedSeconds == 30) MaterialTheme.colorScheme.onPrimary else BluePrimary
                            )
                        ) {
                            // maxLines = 1 stops the label wrapping inside a narrow third of the
                            // row.
                            Text("30 sec", maxLines = 1)
                        }
                        Button(
                            onClick = { selectedSeconds = 60 },
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (selectedSeconds == 60) BluePrimary else MaterialTheme.colorScheme.surface,
                                contentColor = if (selectedSeconds == 60) MaterialTheme.colorScheme.onPrimary else BluePrimary
                            )
                        ) {
                            Text("1 min", maxLines = 1)
                        }
                        Button(
                            onClick = { selectedSeconds = 300 },
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (selectedSeconds == 300) BluePrimary else MaterialTheme.colorScheme.surface,
                                contentColor = if (selectedSeconds == 300) MaterialTheme.colorScheme.onPrimary else BluePrimary
                            )
                        ) {
                            Text("5 min", maxLines = 1)
                        }
                    }
                    
                    // Second row
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // These values are in seconds, as in the first row; for example, 900 is 15
                        // × 60 and 1800 is 30 × 60.
                        Button(
                            onClick = { selectedSeconds = 900 },
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (selectedSeconds == 900) BluePrimary else MaterialTheme.colorScheme.surface,
                                contentColor = if (selectedSeconds == 900) MaterialTheme.colorScheme.onPrimary else BluePrimary
                            )
                        ) {
                            Text("15 min", maxLines = 1)
                        }
                        Button(
                            onClick = { selectedSeconds = 1800 },
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (selectedSeconds == 1800) BluePrimary else MaterialTheme.colorScheme.surface,
                                contentColor = if (selectedSeconds == 1800) MaterialTheme.colorScheme.onPrimary else BluePrimary
                            )
                        ) {
                            Text("30 min", maxLines = 1)
                        }
                        Button(
                            onClick = { selectedSeconds = 3600 },
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (selectedSeconds == 3600) BluePrimary else MaterialTheme.colorScheme.surface,
                                contentColor = if (selectedSeconds == 3600) MaterialTheme.colorScheme.onPrimary else BluePrimary
                            )
                        ) {
                            // 3600 is 60 × 60 and equals the upper limit of the confirm button's
                            // enabled range.
                            Text("60 min", maxLines = 1)
                        }
                    }
                }
                
                // Selected time display
                Text(
                    text = "Selected: $selectedSeconds seconds",
                    style = MaterialTheme.typography.bodyLarge,
                    color = BluePrimary,
                    fontWeight = FontWeight.Bold
                )
                
                // Action buttons
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End
                ) {
                    // Cancel never reads selectedSeconds, so the choice is discarded.
                    TextButton(onClick = onDismiss) {
                        Text("Cancel")
                    }
                    // The fixed 8dp gap separates the two actions, which the row pushes to its
                    // end.
                    Spacer(modifier = Modifier.width(8.dp))
                    // The enabled check accepts 1 to 3600 inclusive. Every preset lies inside that
                    // range, so the button can only become disabled if a preset outside it is
                    // added, such as 7200 or 0.
                    Button(
                        onClick = { onConfirm(selectedSeconds) },
                        enabled = selectedSeconds in 1..3600
                    ) {
                        // Pressing it sends the value exactly as it is shown in the "Selected:"
                        // line, for example 300 after tapping "5 min".
                        Text("Set Timer")
                    }
                }
            }
        }
    }
}
