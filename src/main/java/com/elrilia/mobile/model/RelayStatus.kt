/*
 * Named relay and its on/off state; with no defaults, Moshi rejects any missing or null key.
 */
package com.elrilia.mobile.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RelayStatus(
    @Json(name = "index") val index: Int,
    @Json(name = "name") val name: String,
    @Json(name = "state") val state: Boolean
)
