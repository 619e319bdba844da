package com.elrilia.mobile.model

/**
 * Сохранённое устройство.
 */
data class SavedDevice(
    val name: String,
    val ip: String,
    val port: Int = 80,
    val pin: String = ""
)
