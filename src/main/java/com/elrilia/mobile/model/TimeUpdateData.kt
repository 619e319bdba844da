/*
 * Moshi-mapped time payload with only a time string and its validity flag.
 */
package com.elrilia.mobile.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TimeUpdateData(
    @Json(name = "time") val time: String,
    @Json(name = "valid") val valid: Boolean
)
