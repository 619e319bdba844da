/*
 * Runs ControlViewModel against a MockWebServer that plays the board. A dispatcher answers
 * identity, login and config by path and upgrades every other request to a WebSocket. The server
 * end of that socket is kept in socket so tests can push frames. Robolectric keeps the main looper
 * paused, so await runs its queued tasks and polls uiState, for about ten seconds at most (500
 * rounds of 20 ms). Each test must connect and wait for socket to be set before calling send.
 */
package com.elrilia.mobile.network

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import java.net.InetAddress
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** How ControlViewModel applies each WebSocket message from a board that it is logged in to. */
@RunWith(RobolectricTestRunner::class)
class ControlViewModelTest {
    @Volatile private var socket: WebSocket? = null
    /**
     * Set when the client's close frame reaches the board.
     */
    @Volatile private var closed = false
    private val board = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            // Any path not listed, including the WebSocket path "/", gets an upgrade response, not
            // a 404.
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/api/identity" -> json("""{"moduleName":"M","sn":"SN9","relayCount":4,"apiVersion":1}""")
                "/api/login" -> json(ApiClientTest.STATUS).addHeader("Set-Cookie", "session=s1")
                "/api/config" -> json("""{"deviceName":"Board","apSsid":"ap","staSsid":"","pin":"1234","buttonMode":0,"relayNames":["Pump","Light"]}""")
                else -> MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        socket = webSocket
                    }

                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        closed = true
                        // Answers the close with the same code so the closing handshake can
                        // finish.
                        webSocket.close(code, null)
                    }
                })
            }
        }
        // The board's WebSocket port, which WebSocketClient fixes; the HTTP API shares it here.
        start(InetAddress.getByName("127.0.0.1"), 81)
    }
    /**
     * The test owns the store, so store.clear() can clear the view model as its owner would.
     */
    private val store = ViewModelStore()
    /**
     * NewInstanceFactory builds ControlViewModel through its no-argument constructor.
     */
    private val viewModel = ViewModelProvider(store, ViewModelProvider.NewInstanceFactory())[ControlViewModel::class.java]

    private fun json(body: String) = MockResponse().setBody(body)

    /**
     * Each round first runs the main looper's queued tasks, so updates posted to uiState are
     * applied before the check.
     */
    private fun await(condition: (ControlUiState) -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition(viewModel.uiState.value)) return
            Thread.sleep(20)
        }
        throw AssertionError("Timed out in state ${viewModel.uiState.value}")
    }

    private fun send(message: String, condition: (ControlUiState) -> Boolean) {
        // Throws if socket is still null, which is why tests wait for socket != null before
        // sending.
        socket!!.send(message)
        await(condition)
    }

    @After
    fun tearDown() {
        // The view model disconnects before the board server shuts down.
        viewModel.disconnect()
        board.shutdown()
    }

    @Test
    fun `each message updates only the relays and time it may`() {
        viewModel.connect("127.0.0.1", 81, null, "1234")
        // The expected names are the two in /api/config, although /api/identity reports a
        // relayCount of 4.
        await { it.isWebSocketConnected && it.relayNames == listOf("Pump", "Light") && socket != null }
        // Skips the identity, login and config requests to reach the upgrade at "/". That request
        // must carry the cookie from the login reply.
        assertEquals("session=s1", board.takeRequestWith("/").getHeader("Cookie"))

        send("""{"type":"init","data":{"time":"07:00:00","timeValid":true,"relay0":true,"relay1":false,"relay2":true,"relay3":true}}""") {
            it.deviceTime == "07:00:00"
        }
        // init sets relay0 to relay3, but only indexes 0 and 1, the named relays, are kept, with
        // names from config.
        assertEquals(mapOf(0 to true, 1 to false), viewModel.uiState.value.relayStates.mapValues { it.value.state })
        assertEquals("Light", viewModel.uiState.value.relayStates[1]?.name)

        // The index-3 change waits on nothing. The awaited index-1 change follows it, and the key
        // check then shows that index 3 was not added.
        send("""{"type":"relay_change","data":{"index":3,"state":true}}""") { true }
        send("""{"type":"relay_change","data":{"index":1,"state":true}}""") { it.relayStates[1]?.state == true }
        assertEquals(setOf(0, 1), viewModel.uiState.value.relayStates.keys)

        // The entry for index 2 is again dropped. Relay 1 keeps the true it got from the change
        // above, and timeValid follows the message's false.
        send("""{"type":"status_update","data":{"relays":[{"index":0,"state":false},{"index":2,"state":true}],"time":"07:00:05","timeValid":false}}""") {
            it.deviceTime == "07:00:05"
        }
        val state = viewModel.uiState.value
        assertEquals(mapOf(0 to false, 1 to true), state.relayStates.mapValues { it.value.state })
        assertTrue(!state.timeValid)

        // time_update carries its flag as "valid", not "timeValid".
        send("""{"type":"time_update","data":{"time":"07:00:06","valid":true}}""") { it.deviceTime == "07:00:06" }
        assertTrue(viewModel.uiState.value.timeValid)
    }

    @Test
    fun `clearing the view model closes the board's socket`() {
        viewModel.connect("127.0.0.1", 81, null, "1234")
        await { it.isWebSocketConnected && socket != null }
        // Clearing the store clears the view model. Waiting for closed shows that the board
        // received a close frame.
        store.clear()
        await { closed }
    }

    private fun MockWebServer.takeRequestWith(path: String): RecordedRequest {
        // Blocks in takeRequest whenever no recorded request matches yet.
        while (true) takeRequest().let { if (it.path == path) return it }
    }
}
