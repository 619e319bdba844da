/*
 * Describes a device record as Moshi reads it from JSON, with owner, serial, topic, logos and
 * sharing flags; absent keys take the defaults shown.
 */
package com.elrilia.mobile.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * logoUrl, relayLogos and shareRelays become null when the JSON says null; shareRelays otherwise
 * defaults to indexes 0 through 3.
 */
@JsonClass(generateAdapter = true)
data class MobileDevice(
    @Json(name = "id") val id: Long = 0L,
    @Json(name = "userId") val userId: Long = 0L,
    @Json(name = "name") val name: String = "",
    @Json(name = "sn") val sn: String = "",
    @Json(name = "baseTopic") val baseTopic: String = "control4relay",
    @Json(name = "logoUrl") val logoUrl: String? = "",
    @Json(name = "relayLogos") val relayLogos: List<String>? = listOf(),
    @Json(name = "createdAt") val createdAt: String = "",
    @Json(name = "shared") val shared: Boolean = false,
    @Json(name = "canSettings") val canSettings: Boolean = true,
    @Json(name = "shareRelays") val shareRelays: List<Int>? = listOf(0,1,2,3)
)
