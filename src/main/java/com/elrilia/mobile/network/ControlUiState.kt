/*
 * Immutable snapshot of the control view; defaults describe an unconnected device with four named
 * relays and no relay status yet.
 */
package com.elrilia.mobile.network

import com.elrilia.mobile.model.RelayStatus

/**
 * Nothing links relayCount to relayNames, so a copy that changes one leaves the other unchanged.
 */
data class ControlUiState(
    val deviceName: String = "",
    val serialNumber: String = "",
    val relayCount: Int = 4,
    val relayNames: List<String> = listOf("Relay 1", "Relay 2", "Relay 3", "Relay 4"),
    val relayStates: Map<Int, RelayStatus> = emptyMap(),
    val deviceTime: String = "--:--",
    val timeValid: Boolean = false,
    val uptime: String = "0d 0h 0m",
    val isWebSocketConnected: Boolean = false,
    val isLoading: Boolean = false,
    val pinError: String? = null,
    val showPinDialog: Boolean = false,
)
