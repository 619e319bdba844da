/*
 * Drives WebSocketClient against a MockWebServer whose listener sends seven frames as soon as the
 * socket opens. This is plain JUnit, without Robolectric. Messages and connection flags arrive on
 * OkHttp threads and are handed over through blocking queues. The test polls those queues with
 * 5-second timeouts, so a missing event fails the test rather than hanging it.
 */
package com.elrilia.mobile.network

import com.elrilia.mobile.model.WebSocketMessage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class WebSocketClientTest {
    @Test
    fun `parses both type forms and skips unknown types and bad JSON`() {
        val server = MockWebServer()
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send("""{"type":"init","data":{"time":"08:00:00","timeValid":true,"relay0":true}}""")
                webSocket.send("""{"type":"mystery","data":{}}""")
                webSocket.send("not json")
                // The type is given as an object with an event field instead of a plain string.
                webSocket.send("""{"type":{"event":"relay_change"},"data":{"index":2,"state":true}}""")
                // Same index as the frame above, but without a state field.
                webSocket.send("""{"type":"relay_change","data":{"index":2}}""")
                webSocket.send("""{"type":"status_update","data":{"relays":[{"index":0,"state":false}],"time":"08:00:05","timeValid":true}}""")
                webSocket.send("""{"type":"time_update","data":{"time":"08:00:06","valid":false}}""")
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, null)
            }
        }))
        server.start()
        val messages = LinkedBlockingQueue<WebSocketMessage>()
        val connected = LinkedBlockingQueue<Boolean>()
        val client = WebSocketClient("127.0.0.1", server.port)
        client.addListener { messages.add(it) }
        client.addConnectionListener { connected.add(it) }
        // The cookie given to connect is expected as the Cookie header of the upgrade request.
        client.connect("session=abc")

        assertEquals(true, connected.poll(5, TimeUnit.SECONDS))
        assertEquals("session=abc", server.takeRequest().getHeader("Cookie"))
        // Four messages are expected, in order, from the seven frames. The unknown type and the
        // non-JSON frame yield nothing, and only one of the two index-2 relay changes counts.
        val received = List(4) { messages.poll(5, TimeUnit.SECONDS) }
        assertEquals(true, (received[0] as WebSocketMessage.Init).data.relay0)
        assertEquals(2, (received[1] as WebSocketMessage.RelayChange).data.index)
        assertEquals("08:00:05", (received[2] as WebSocketMessage.StatusUpdate).data.time)
        assertEquals(false, (received[3] as WebSocketMessage.TimeUpdate).data.valid)
        // Checks that no fifth message has been queued by the time the four above were read.
        assertTrue(messages.isEmpty())

        client.disconnect()
        // disconnect is expected to report false to the connection listener.
        assertEquals(false, connected.poll(5, TimeUnit.SECONDS))
        server.shutdown()
    }
}
