package com.elrilia.mobile.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

// Device configuration data model
@JsonClass(generateAdapter = true)
data class DeviceConfig(
    @Json(name = "deviceName") val deviceName: String,
    @Json(name = "apSsid") val apSsid: String,
    @Json(name = "staSsid") val staSsid: String,
    @Json(name = "pin") val pin: String,
    @Json(name = "buttonMode") val buttonMode: Int,
    @Json(name = "relayNames") val relayNames: List<String> // Array of relay names
)
