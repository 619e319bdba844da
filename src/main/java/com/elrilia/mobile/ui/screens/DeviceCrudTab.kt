package com.elrilia.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elrilia.mobile.model.MobileDeviceCard
import com.elrilia.mobile.model.MobileHomeResponse

/**
 * One row per device of the home; a row's button opens that device.
 */
@Composable
fun DeviceCrudTab(
    home: MobileHomeResponse?,
    onOpen: (MobileDeviceCard) -> Unit
) {
    val cards = home?.cards.orEmpty()
    val itemContent = remember(cards, onOpen) { DeviceCrudItemContent(cards, onOpen) }
    LazyColumn(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        items(cards.size, contentType = ItemContentTypeLookup(DefaultItemKey(), cards)) { index ->
            itemContent(this, index)
        }
    }
}

@Composable
fun CrudRow(
    title: String,
    subtitle: String,
    icon: ImageVector,
    button: String,
    onClick: () -> Unit
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null)
        Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(title, fontWeight = FontWeight.Bold)
            Text(subtitle, style = MaterialTheme.typography.bodySmall)
        }
        Button(onClick = onClick) { Text(button) }
    }
}

/** A card is online when either the card or its status says so. */
fun isActuallyOnline(card: MobileDeviceCard): Boolean = card.online || card.status.online
