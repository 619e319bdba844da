/*
 * Callback for the device tab that records a tapped card as the current selection.
 */
package com.elrilia.mobile.ui.screens

import androidx.compose.runtime.MutableState
import com.elrilia.mobile.model.MobileDeviceCard

internal class SelectCrudDeviceAction(
    private val selectedSN: MutableState<String?>,
    private val selectedCard: MutableState<MobileDeviceCard?>
) : (MobileDeviceCard) -> Unit {
    override fun invoke(card: MobileDeviceCard) {
        // Serial number and card are written together so the two stay in step.
        selectedSN.value = card.device.sn
        selectedCard.value = card
    }
}
