/*
 * Describes a device by module name, serial and relay count, with optional type, name and address
 * fields, decoded from JSON by a Moshi-generated adapter.
 */
package com.elrilia.mobile.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Only moduleName, sn and relayCount must be present, apiVersion falls back to 1, and nullable
 * fields become null.
 */
@JsonClass(generateAdapter = true)
data class DiscoveredDevice(
    @Json(name = "type") val type: String? = null,
    @Json(name = "moduleName") val moduleName: String,
    @Json(name = "deviceName") val deviceName: String? = null,
    @Json(name = "sn") val sn: String,
    @Json(name = "relayCount") val relayCount: Int,
    @Json(name = "apiVersion") val apiVersion: Int = 1,
    @Json(name = "ip") val ip: String? = null,
    @Json(name = "staIp") val staIp: String? = null,
    @Json(name = "apIp") val apIp: String? = null,
    @Json(name = "apiBase") val apiBase: String? = null
)
