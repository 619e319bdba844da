/*
 * Holds schedule entries as nested lists; a missing key decodes to an empty outer list.
 */
package com.elrilia.mobile.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MobileSchedules(
    @Json(name = "schedules") val schedules: List<List<MobileScheduleItem>> = emptyList()
)
