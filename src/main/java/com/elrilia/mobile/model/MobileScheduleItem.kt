/*
 * Moshi-decoded schedule entry; a key missing from the JSON takes its default, so an empty object
 * yields an enabled entry with id 0, blank strings and no days.
 */
package com.elrilia.mobile.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MobileScheduleItem(
    @Json(name = "id") val id: Int = 0,
    @Json(name = "enabled") val enabled: Boolean = true,
    @Json(name = "on") val on: String = "",
    @Json(name = "onTime") val onTime: String = "",
    @Json(name = "off") val off: String = "",
    @Json(name = "offTime") val offTime: String = "",
    @Json(name = "days") val days: List<Int> = emptyList()
)
