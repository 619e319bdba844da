/*
 * Each subclass wraps exactly one payload type, and because the class is sealed, a when over these
 * four kinds needs no else branch.
 */
package com.elrilia.mobile.model

/**
 * Обёртки для WebSocket сообщений.
 */
sealed class WebSocketMessage {
    data class Init(val data: InitData) : WebSocketMessage()
    data class RelayChange(val data: RelayChangeData) : WebSocketMessage()
    data class TimeUpdate(val data: TimeUpdateData) : WebSocketMessage()
    data class StatusUpdate(val data: StatusUpdateData) : WebSocketMessage()
}
