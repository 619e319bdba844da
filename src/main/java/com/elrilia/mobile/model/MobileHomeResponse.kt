/*
 * Models the decoded home-screen reply: a success flag, optional error and user, a cache timestamp
 * and the device cards, which default to empty.
 */
package com.elrilia.mobile.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MobileHomeResponse(
    @Json(name = "success") val success: Boolean = false,
    @Json(name = "error") val error: String? = null,
    @Json(name = "cachedAt") val cachedAt: String = "",
    @Json(name = "user") val user: MobileUser? = null,
    @Json(name = "cards") val cards: List<MobileDeviceCard> = emptyList()
)
