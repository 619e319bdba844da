/*
 * Device status report decoded by Moshi; every field has a default, so absent keys read as zero,
 * false or blank.
 */
package com.elrilia.mobile.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Only relays is nullable: a JSON null yields null but an absent key yields an empty list, so
 * callers must handle both.
 */
@JsonClass(generateAdapter = true)
data class MobileStatus(
    @Json(name = "moduleName") val moduleName: String = "",
    @Json(name = "sn") val sn: String = "",
    @Json(name = "deviceName") val deviceName: String = "",
    @Json(name = "ip") val ip: String = "",
    @Json(name = "rssi") val rssi: Int = 0,
    @Json(name = "uptimeSeconds") val uptimeSeconds: Long = 0,
    @Json(name = "time") val time: String = "",
    @Json(name = "timeValid") val timeValid: Boolean = false,
    @Json(name = "relays") val relays: List<RelayStatus>? = emptyList(),
    @Json(name = "online") val online: Boolean = false,
    @Json(name = "lastSeen") val lastSeen: String = ""
)
