/*
 * Moshi-mapped schedule entry with an id, an enabled flag, a list of day numbers, and on and off
 * times each split into hour and minute.
 */
package com.elrilia.mobile.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ScheduleItem(
    @Json(name = "id") val id: Int,
    @Json(name = "enabled") val enabled: Boolean,
    @Json(name = "days") val days: List<Int>,
    @Json(name = "onHour") val onHour: Int,
    @Json(name = "onMinute") val onMinute: Int,
    @Json(name = "offHour") val offHour: Int,
    @Json(name = "offMinute") val offMinute: Int
)
