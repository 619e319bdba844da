/*
 * Moshi-mapped pair of a relay index and its boolean state.
 */
package com.elrilia.mobile.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SimpleRelay(
    @Json(name = "index") val index: Int,
    @Json(name = "state") val state: Boolean
)
