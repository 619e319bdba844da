/*
 * Relay index and target state; with no defaults, Moshi fails if either key is missing.
 */
package com.elrilia.mobile.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RelayChangeData(
    @Json(name = "index") val index: Int,
    @Json(name = "state") val state: Boolean
)
