/*
 * Draws relay controls without holding any state: RelaySwitch is a tappable pill whose thumb
 * slides and whose whole body scales with isOn, and RelayControlItem wraps one switch in a
 * gradient card with a name, a relay number, a status badge and an optional timer button. The
 * caller owns the on state, passes it in as isOn and must flip it in response to the callbacks, or
 * nothing on screen moves. Taps travel from RelaySwitch's onCheckedChange up to RelayControlItem's
 * onToggle, which reports only the index. The enabled flag is checked in both composables.
 */
package com.elrilia.mobile.ui.components

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elrilia.mobile.ui.theme.BluePrimary
import com.elrilia.mobile.ui.theme.RelayOnEnd
import com.elrilia.mobile.ui.theme.RelayOnStart

/**
 * The switch never changes its own look; it only requests the opposite of isOn through
 * onCheckedChange, and the thumb and scale follow whatever isOn the parent recomposes with.
 */
@Composable
fun RelaySwitch(
    isOn: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // ========== ANIMATION ==========
    val scale by animateFloatAsState(
        targetValue = if (isOn) 1f else 0.92f,
        label = "relaySwitchScale",
    )
    // The track is 76 dp wide and the thumb 32 dp, so an offset of 4 leaves a 4 dp left margin,
    // and an offset of 36 puts the thumb's right edge at 68, leaving 8 dp on the right.
    // Vertically, 4 + 32 = 36 of the 40 dp height leaves 4 dp above and below.
    val thumbOffset by animateDpAsState(
        targetValue = if (isOn) 36.dp else 4.dp,
        label = "relaySwitchThumb",
    )

    // The switch shrinks to 92% when off. pointerInput is keyed on enabled and isOn, so the
    // gesture block restarts when either changes and onTap never sends a negation of an outdated
    // isOn.
    Box(
        modifier = modifier
            .scale(scale)
            .pointerInput(enabled, isOn) {
                // When enabled is false, taps are still detected but do nothing.
                detectTapGestures(
                    onTap = {
                        if (enabled) onCheckedChange(!isOn)
                    }
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(width = 76.dp, height = 40.dp)
                .background(Color.White.copy(alpha = if (isOn) 0.94f else 0.36f), RoundedCornerShape(20.dp)),
        ) {
            // This Surface has empty content and only paints the round thumb with its shadow. The
            // offset is applied after size, so it moves the whole 32 dp circle inside the track.
            Surface(
                modifier = Modifier
                    .size(32.dp)
                    .offset(x = thumbOffset, y = 4.dp),
                shape = CircleShape,
                color = if (isOn) BluePrimary else Color(0xFF7F8C96),
                shadowElevation = 6.dp,
            ) {}
        }
    }
}

// ========== RELAY CONTROL ITEM ==========
@Composable
fun RelayControlItem(
    name: String,
    index: Int,
    isOn: Boolean,
    onToggle: (Int) -> Unit,
    onTimer: (Int) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // The gradient, the decorative circle's alpha, the badge dot and the status text all switch on
    // the same isOn value, so they always change together.
    val cardBrush = if (isOn) {
        Brush.linearGradient(listOf(RelayOnStart, RelayOnEnd))
    } else {
        // In the off state, fixed grey colours are used instead of the theme's relay colours.
        Brush.linearGradient(listOf(Color(0xFFCFD8DF), Color(0xFF8D9AA5)))
    }
    val contentColor = Color.White
    val statusText = if (isOn) "ON" else "OFF"

    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(28.dp),
        color = Color.Transparent,
        shadowElevation = 12.dp,
    ) {
        Box(
            modifier = Modifier
                .background(cardBrush)
                .heightIn(min = 160.dp)
                .padding(20.dp),
        ) {
            // This circle is aligned to the bottom-end corner, then pushed 56 dp right and 62 dp
            // down, so most of it lies outside the card. The Surface clips to its 28 dp rounded
            // shape, so only a curved corner shows.
            Box(
                modifier = Modifier
                    .size(170.dp)
                    .align(Alignment.BottomEnd)
                    .offset(x = 56.dp, y = 62.dp)
                    .background(
                        Color.White.copy(alpha = if (isOn) 0.16f else 0.09f),
                        shape = CircleShape,
                    ),
            )
            // The content is declared after the decorative circle, so it draws on top of it.
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(
                            text = name,
                            color = contentColor,
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.Black,
                        )
                        // index is zero-based for callbacks, but shown one-based here, so index 0
                        // reads "Relay 1".
                        Text(
                            text = "Relay ${index + 1}",
                            color = contentColor.copy(alpha = 0.86f),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Surface(
                        shape = RoundedCornerShape(20.dp),
                        color = Color.White,
                        shadowElevation = 4.dp,
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(10.dp)
                                    .background(if (isOn) Color(0xFF16A34A) else Color(0xFF94A3B6), CircleShape),
                            )
                            Text(
                                text = statusText,
                                color = BluePrimary,
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }

                // Between the header row and the control row, the gap is 14 dp from spacedBy, plus
                // this 18 dp spacer, plus another 14 dp, which is 46 dp in all.
                Spacer(modifier = Modifier.height(18.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(
                            text = "Tap switch untuk kontrol",
                            color = contentColor.copy(alpha = 0.82f),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // The Boolean from RelaySwitch is discarded; onToggle receives only the
                        // index, so the caller must work out the new state itself.
                        RelaySwitch(
                            isOn = isOn,
                            onCheckedChange = { onToggle(index) },
                            enabled = enabled,
                        )
                    }

                    // When disabled, the timer button is removed from layout entirely, while the
                    // switch stays visible but inert.
                    if (enabled) {
                        Button(
                            onClick = { onTimer(index) },
                            shape = RoundedCornerShape(18.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color.White.copy(alpha = 0.94f),
                                contentColor = BluePrimary,
                            ),
                        ) {
                            Text("Timer")
                        }
                    }
                }

                // This hint replaces the missing timer button when disabled, explaining why the
                // controls do not respond.
                if (!enabled) {
                    Text(
                        text = "Login diperlukan untuk kontrol relay",
                        color = contentColor.copy(alpha = 0.8f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
