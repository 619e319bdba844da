package com.elrilia.mobile.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

// Device identity data model
@JsonClass(generateAdapter = true)
data class DeviceIdentity(
    @Json(name = "moduleName") val moduleName: String,
    @Json(name = "sn") val sn: String, // Serial number
    @Json(name = "relayCount") val relayCount: Int,
    @Json(name = "apiVersion") val apiVersion: Int
)
