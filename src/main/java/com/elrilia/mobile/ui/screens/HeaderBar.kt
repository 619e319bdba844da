/*
 * Draws the app's top bar: a menu icon that calls onMenu, the title, and a round badge with the
 * given initial that calls onAvatar. It holds no state, and both actions are left to the caller.
 */
package com.elrilia.mobile.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elrilia.mobile.ui.theme.BluePrimary
import com.elrilia.mobile.ui.theme.White

/**
 * Title row with the menu button and the user's initial; tapping the initial asks for logout.
 */
@Composable
fun HeaderBar(
    title: String,
    initial: String,
    onMenu: () -> Unit,
    onAvatar: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().background(BluePrimary).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onMenu) {
            Icon(Icons.Default.Menu, contentDescription = "Menu", tint = White)
        }
        // weight(1f) gives the title all the width between the two fixed-size ends, which pushes
        // the badge to the right edge.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = White,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold
        )
        // A 36 dp white circle. clickable comes after background, so the whole circle is the tap
        // target. The initial is drawn as passed, and nothing here cuts it to one letter.
        Box(
            modifier = Modifier.size(36.dp).background(White, CircleShape).clickable(onClick = onAvatar),
            contentAlignment = Alignment.Center
        ) {
            Text(initial, color = BluePrimary, fontWeight = FontWeight.Bold)
        }
    }
}
