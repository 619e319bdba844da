package com.elrilia.mobile.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

// API response
@JsonClass(generateAdapter = true)
data class ApiResponse(
    @Json(name = "success") val success: Boolean,
    @Json(name = "error") val error: String? = null,
    @Json(name = "message") val message: String? = null
)
