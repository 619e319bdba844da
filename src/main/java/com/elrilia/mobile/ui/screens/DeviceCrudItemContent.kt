/*
 * Renders one row of a lazy device list. The invoke operator takes an index, reads the card at
 * that position and shows it as a CrudRow with a View button that hands the card to onOpen.
 */
package com.elrilia.mobile.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Memory
import androidx.compose.runtime.Composable
import com.elrilia.mobile.model.MobileDeviceCard

internal class DeviceCrudItemContent(

    private val items: List<MobileDeviceCard>,

    private val onOpen: (MobileDeviceCard) -> Unit

) {

    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {

        // Throws IndexOutOfBoundsException unless index lies in 0 until items.size, so the list's
        // item count must match items.
        val card = items[index]

        // A card with serial 123 that isActuallyOnline accepts gets the subtitle "SN 123 •
        // Online"; otherwise it reads "SN 123 • Offline".
        CrudRow(
            title = card.device.name,
            subtitle =
            "SN ${card.device.sn} • " +
                    if (isActuallyOnline(card)) {
                        "Online"
                    } else {
                        "Offline"
                    },
            icon = Icons.Default.Memory,
            button = "View",
            onClick = {
                onOpen(card)
            }
        )
    }
}
