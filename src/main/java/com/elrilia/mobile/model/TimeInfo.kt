/*
 * Moshi-mapped time report with a time string, a Long epoch value and a validity flag.
 */
package com.elrilia.mobile.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TimeInfo(
    @Json(name = "now") val now: String,
    @Json(name = "epoch") val epoch: Long,
    @Json(name = "valid") val valid: Boolean
)
