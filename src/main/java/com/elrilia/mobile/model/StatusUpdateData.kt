/*
 * Moshi-mapped status payload that carries a list of SimpleRelay states, a time string and a
 * validity flag for that time.
 */
package com.elrilia.mobile.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class StatusUpdateData(
    @Json(name = "relays") val relays: List<SimpleRelay>,
    @Json(name = "time") val time: String,
    @Json(name = "timeValid") val timeValid: Boolean
)
