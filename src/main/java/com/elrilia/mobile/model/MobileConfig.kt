/*
 * Holds one device's settings for Moshi JSON: identity, Wi-Fi SSIDs, PIN, button mode and MQTT
 * broker details, each JSON key named the same as its property.
 */
package com.elrilia.mobile.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The generated adapter fills any absent key with the default shown; only relayNames may also
 * arrive as an explicit null.
 */
@JsonClass(generateAdapter = true)
data class MobileConfig(
    @Json(name = "sn") val sn: String = "",
    @Json(name = "deviceName") val deviceName: String = "",
    @Json(name = "apSsid") val apSsid: String = "",
    @Json(name = "staSsid") val staSsid: String = "",
    @Json(name = "pin") val pin: String = "",
    @Json(name = "buttonMode") val buttonMode: Int = 0,
    @Json(name = "mqttEnabled") val mqttEnabled: Boolean = true,
    @Json(name = "mqttHost") val mqttHost: String = "",
    @Json(name = "mqttPort") val mqttPort: Int = 1883,
    @Json(name = "mqttUsername") val mqttUsername: String = "",
    @Json(name = "mqttPassword") val mqttPassword: String = "",
    @Json(name = "mqttBaseTopic") val mqttBaseTopic: String = "control4relay",
    @Json(name = "relayNames") val relayNames: List<String>? = listOf()
)
