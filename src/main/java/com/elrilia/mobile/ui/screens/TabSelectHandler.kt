/*
 * Switches the main tab and clears both selectedCard and selectedSN. No device selection carries
 * over to the chosen tab, even when the same tab is picked again.
 */
package com.elrilia.mobile.ui.screens

import androidx.compose.runtime.MutableState
import com.elrilia.mobile.model.MobileDeviceCard

internal class TabSelectHandler(

    private val currentTab: MutableState<MainTab>,

    private val selectedCard: MutableState<MobileDeviceCard?>,

    private val selectedSN: MutableState<String?>

) : (MainTab) -> Unit {

    override fun invoke(tab: MainTab) {

        currentTab.value = tab

        selectedCard.value = null

        selectedSN.value = null
    }
}
