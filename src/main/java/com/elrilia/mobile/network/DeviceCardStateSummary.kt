/*
 * Renders a card's sn, online flag, relays-on over total count and last-seen value as one line.
 */
package com.elrilia.mobile.network

import com.elrilia.mobile.model.MobileDeviceCard

internal object DeviceCardStateSummary {
  operator fun invoke(card: MobileDeviceCard): String = "${card.device.sn}:online=${card.online},on=${card.relayOnCount}/${card.relayTotal},last=${card.lastSeen}"
}
