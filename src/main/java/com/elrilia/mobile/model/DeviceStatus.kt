/*
 * Holds a device's identity, Wi-Fi and time details, uptime and relay states, as decoded from JSON
 * by a Moshi-generated adapter.
 */
package com.elrilia.mobile.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * timeValid falls back to false when absent from the JSON, and any other missing field makes
 * decoding fail.
 */
@JsonClass(generateAdapter = true)
data class DeviceStatus(
    @Json(name = "moduleName") val moduleName: String,
    @Json(name = "sn") val sn: String,
    @Json(name = "deviceName") val deviceName: String,
    @Json(name = "wifi") val wifi: WifiInfo,
    @Json(name = "time") val time: TimeInfo,
    @Json(name = "uptime") val uptime: String,
    @Json(name = "uptimeSeconds") val uptimeSeconds: Long,
    @Json(name = "relays") val relays: List<RelayStatus>,
    @Json(name = "timeValid") val timeValid: Boolean = false
)
