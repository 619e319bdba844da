/*
 * Lists the home's device cards under a header with search and refresh buttons. Filtering is
 * redone from searchQuery and searchVisible on each recomposition. Loading, the error message and
 * the selection come in through the parameters and go out through the callbacks, so the caller
 * owns all the state. Each card's Online or Offline label comes from isActuallyOnline, not from
 * one field of the card.
 */
package com.elrilia.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elrilia.mobile.model.MobileDeviceCard
import com.elrilia.mobile.model.MobileHomeResponse
import com.elrilia.mobile.ui.theme.Offline
import com.elrilia.mobile.ui.theme.Online
import com.elrilia.mobile.ui.theme.Red

/**
 * The device cards of the home; while search is shown, only the cards matching the query.
 */
@Composable
fun HomeTab(
    home: MobileHomeResponse?,
    isLoading: Boolean,
    message: String,
    searchQuery: String,
    searchVisible: Boolean,
    onToggleSearch: () -> Unit,
    onSearchQuery: (String) -> Unit,
    onRefresh: () -> Unit,
    onSelect: (MobileDeviceCard) -> Unit
) {
    // A null home gives no cards. A card passes when search is hidden, the query is blank, or the
    // trimmed query appears, ignoring case, in its display name, device name or serial: "gar"
    // matches "Garage". Hiding the search shows every card again without clearing the query.
    val cards = home?.cards.orEmpty().filter { card ->
        !searchVisible || searchQuery.isBlank() ||
            listOf(card.displayName, card.device.name, card.device.sn).any { it.contains(searchQuery.trim(), ignoreCase = true) }
    }
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("My devices", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            IconButton(onClick = onToggleSearch) { Icon(Icons.Default.Search, contentDescription = "Search") }
            IconButton(onClick = onRefresh) { Icon(Icons.Default.Refresh, contentDescription = "Refresh") }
        }
        if (searchVisible) {
            OutlinedTextField(
                value = searchQuery,
                onValueChange = onSearchQuery,
                label = { Text("Search") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )
        }
        // The bar and the message sit above the list, so cards already held stay visible during a
        // load and after a failure.
        if (isLoading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        if (message.isNotBlank()) Text(message, color = Red)
        // The list sits inside a padded Column, so it scrolls on its own while the header stays
        // fixed.
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(cards) { card ->
                val online = isActuallyOnline(card)
                Card(onClick = { onSelect(card) }, modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        // A blank display name falls back to the device name.
                        Text(card.displayName.ifBlank { card.device.name }, fontWeight = FontWeight.Bold)
                        Text(if (online) "Online" else "Offline", color = if (online) Online else Offline)
                        // Both counts are shown as the card gives them, for example "1/4 relays
                        // on".
                        Text("${card.relayOnCount}/${card.relayTotal} relays on")
                        Text("Last seen: ${card.lastSeen}", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}
