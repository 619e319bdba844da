/*
 * Moshi-mapped Wi-Fi status that holds staState, staIp and apIp as strings and rssi as an integer.
 */
package com.elrilia.mobile.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WifiInfo(
    @Json(name = "staState") val staState: String,
    @Json(name = "staIp") val staIp: String,
    @Json(name = "apIp") val apIp: String,
    @Json(name = "rssi") val rssi: Int
)
