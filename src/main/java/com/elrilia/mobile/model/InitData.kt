package com.elrilia.mobile.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

// ---- API response models ----
@JsonClass(generateAdapter = true)
data class InitData(
    @Json(name = "time") val time: String,
    @Json(name = "timeValid") val timeValid: Boolean,
    @Json(name = "relay0") val relay0: Boolean? = null,
    @Json(name = "relay1") val relay1: Boolean? = null,
    @Json(name = "relay2") val relay2: Boolean? = null,
    @Json(name = "relay3") val relay3: Boolean? = null
)
