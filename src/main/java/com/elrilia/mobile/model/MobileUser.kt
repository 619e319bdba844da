/*
 * User profile decoded by Moshi with defaults for absent keys; photoUrl alone is nullable, so an
 * explicit JSON null reaches callers as null rather than blank.
 */
package com.elrilia.mobile.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MobileUser(
    @Json(name = "id") val id: Long = 0,
    @Json(name = "username") val username: String = "",
    @Json(name = "role") val role: String = "",
    @Json(name = "fullName") val fullName: String = "",
    @Json(name = "photoUrl") val photoUrl: String? = "",
    @Json(name = "verified") val verified: Boolean = false
)
