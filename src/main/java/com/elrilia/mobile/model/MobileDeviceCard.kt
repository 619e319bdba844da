/*
 * Models one device card decoded from JSON by Moshi, grouping device, status, config, relay and
 * schedule data, with defaults filling any absent keys.
 */
package com.elrilia.mobile.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * A missing key takes its Kotlin default, so allowedRelays becomes indices 0 to 3, matching
 * relayTotal 4. An explicit JSON null leaves only the two nullable lists null and fails decoding
 * elsewhere.
 */
@JsonClass(generateAdapter = true)
data class MobileDeviceCard(
    @Json(name = "device") val device: MobileDevice = MobileDevice(),
    @Json(name = "status") val status: MobileStatus = MobileStatus(),
    @Json(name = "config") val config: MobileConfig = MobileConfig(),
    @Json(name = "displayName") val displayName: String = "",
    @Json(name = "relayOnCount") val relayOnCount: Int = 0,
    @Json(name = "relayTotal") val relayTotal: Int = 4,
    @Json(name = "relayRows") val relayRows: List<RelayStatus>? = emptyList(),
    @Json(name = "schedules") val schedules: MobileSchedules = MobileSchedules(),
    @Json(name = "online") val online: Boolean = false,
    @Json(name = "lastSeen") val lastSeen: String = "-",
    @Json(name = "canSettings") val canSettings: Boolean = true,
    @Json(name = "allowedRelays") val allowedRelays: List<Int>? = listOf(0, 1, 2, 3)
)
