package com.elrilia.mobile.network

import com.elrilia.mobile.model.InitData
import com.elrilia.mobile.model.RelayChangeData
import com.elrilia.mobile.model.StatusUpdateData
import com.elrilia.mobile.model.TimeUpdateData
import com.elrilia.mobile.model.WebSocketMessage
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * WebSocket client for real-time relay control on a device reachable on the local network.
 */
class WebSocketClient(
    private val deviceIp: String,
    private val port: Int = 81
) {
    private var webSocket: WebSocket? = null
    /**
     * Set true only in onOpen, so it stays false while a connection is still being opened.
     */
    @Volatile private var isConnected = false
    /**
     * Removal matches by reference, so callers must pass the same lambda instance they added.
     */
    private val listeners = CopyOnWriteArrayList<(WebSocketMessage) -> Unit>()
    private val connectionListeners = CopyOnWriteArrayList<(Boolean) -> Unit>()

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS) // No timeout for WebSocket
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

    private val moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    fun addListener(listener: (WebSocketMessage) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (WebSocketMessage) -> Unit) {
        listeners.remove(listener)
    }

    fun addConnectionListener(listener: (Boolean) -> Unit) {
        connectionListeners.add(listener)
    }

    fun removeConnectionListener(listener: (Boolean) -> Unit) {
        connectionListeners.remove(listener)
    }

    fun connect(cookie: String? = null) {
        if (isConnected) return

        val url = "ws://$deviceIp:$port"

        val requestBuilder = Request.Builder()
            .url(url)

        // Add session cookie for authentication
        cookie?.let {
            requestBuilder.addHeader("Cookie", it)
        }

        val request = requestBuilder.build()

        // OkHttp invokes these callbacks on its own background thread, so listeners run off the
        // main thread.
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                isConnected = true
                connectionListeners.forEach { it(true) }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                parseMessage(text)?.let { message ->
                    listeners.forEach { it(message) }
                }
            }

            // onClosing and onClosed both report false, so a close started by the other side can
            // notify connection listeners twice.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                isConnected = false
                connectionListeners.forEach { it(false) }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                isConnected = false
                connectionListeners.forEach { it(false) }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                isConnected = false
                connectionListeners.forEach { it(false) }
            }
        })
    }

    /**
     * Notifies false even when no socket was open; clearing the reference lets a later connect
     * start a new socket.
     */
    fun disconnect() {
        webSocket?.close(1000, "Normal closure")
        webSocket = null
        isConnected = false
        connectionListeners.forEach { it(false) }
    }

    fun isConnected(): Boolean = isConnected

    /**
     * Returns null, so the frame is silently dropped, for non-JSON text, a missing or unrecognised
     * type, data that does not fit the target class, or any exception thrown while parsing.
     */
    private fun parseMessage(text: String): WebSocketMessage? {
        return try {
            val mapAdapter = moshi.adapter(Map::class.java)
            val json = mapAdapter.fromJson(text) ?: return null

            // "type" is either a plain string or an object carrying the name in "event"
            val type = when (val rawType = json["type"]) {
                is String -> rawType
                is Map<*, *> -> rawType["event"] as? String
                else -> null
            } ?: return null

            // Each type name selects the data class that json["data"] is converted into; for
            // example {"type":{"event":"time_update"},"data":{...}} becomes a TimeUpdate, while
            // "type":"ping" falls to else and yields null.
            when (type) {
                "status_update" -> {
                    val adapter = moshi.adapter(StatusUpdateData::class.java)
                    adapter.fromJsonValue(json["data"])?.let {
                        WebSocketMessage.StatusUpdate(it)
                    }
                }
                "relay_change" -> {
                    val adapter = moshi.adapter(RelayChangeData::class.java)
                    adapter.fromJsonValue(json["data"])?.let {
                        WebSocketMessage.RelayChange(it)
                    }
                }
                "init" -> {
                    val adapter = moshi.adapter(InitData::class.java)
                    adapter.fromJsonValue(json["data"])?.let {
                        WebSocketMessage.Init(it)
                    }
                }
                "time_update" -> {
                    val adapter = moshi.adapter(TimeUpdateData::class.java)
                    adapter.fromJsonValue(json["data"])?.let {
                        WebSocketMessage.TimeUpdate(it)
                    }
                }
                else -> null
            }
        } catch (e: Exception) {
            null
        }
    }
}
