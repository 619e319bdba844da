/*
 * Models the decoded login reply: success flag, optional error, session, token and user.
 */
package com.elrilia.mobile.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * A missing cookieName falls back to rfcontrol_session. A JSON null there fails decoding because
 * the field is non-null.
 */
@JsonClass(generateAdapter = true)
data class MobileLoginResponse(
    @Json(name = "success") val success: Boolean = false,
    @Json(name = "error") val error: String? = null,
    @Json(name = "session") val session: String? = null,
    @Json(name = "token") val token: String? = null,
    @Json(name = "cookieName") val cookieName: String = "rfcontrol_session",
    @Json(name = "user") val user: MobileUser? = null
)
