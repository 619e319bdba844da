/*
 * Checks ApiClient against a MockWebServer that hands out canned replies in the order they were
 * queued. Each test queues responses with reply, calls a client method, then checks the failure
 * message of the Result or the requests the server recorded. The order of reply calls must match
 * the order of requests a call makes. A board login whose reply lacks a status makes two requests,
 * so it takes two replies.
 */
package com.elrilia.mobile.network

import com.elrilia.mobile.ui.screens.isLoginExpired
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules of ApiClient and of the board login it runs through ApiClientLoginAction. */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    /**
     * The server starts when the test instance is built. JUnit builds a new instance for each
     * test, so every test gets its own server, port and reply queue.
     */
    private val server = MockWebServer().apply { start() }
    /**
     * server.url("/") ends in a slash, which trimEnd removes, so the base URL passed to ApiClient
     * has no trailing slash.
     */
    private val api = ApiClient(server.url("/").toString().trimEnd('/'))

    @After
    fun tearDown() = server.shutdown()

    /**
     * Status defaults to 200 and the body to empty. A Set-Cookie header is added only when cookie
     * is non-null.
     */
    private fun reply(code: Int = 200, body: String = "", cookie: String? = null) = server.enqueue(
        MockResponse().setResponseCode(code).setBody(body).apply { cookie?.let { addHeader("Set-Cookie", it) } }
    )

    /**
     * Null for a success, otherwise the message of the failure.
     */
    private fun message(result: Result<*>) = result.exceptionOrNull()?.message

    @Test
    fun `302 and 401 mean login required and requests carry the session and token`() = runBlocking {
        api.sessionCookie = "abc"
        // The padded token shows that the client trims it: both X-Mobile-Token and Authorization
        // below carry "tok".
        api.mobileToken = " tok "
        reply(401)
        val expired = api.mobileHome()
        assertEquals("Login required", message(expired))
        assertTrue(isLoginExpired(expired))
        val request = server.takeRequest()
        // The bare cookie value "abc" goes out with the name session= in front.
        assertEquals("session=abc", request.getHeader("Cookie"))
        assertEquals("tok", request.getHeader("X-Mobile-Token"))
        assertEquals("Bearer tok", request.getHeader("Authorization"))

        reply(302)
        // A 302 counts as an expired login just as a 401 does.
        assertTrue(isLoginExpired(api.mobileRelay("SN1", 0, true)))
        reply(500)
        val failed = api.mobileHome()
        // Other error codes become "HTTP <code>" and are not read as an expired login.
        assertEquals("HTTP 500", message(failed))
        assertTrue(!isLoginExpired(failed))
    }

    @Test
    fun `success false fails with its error or the status and an empty body is read by kind`() = runBlocking {
        reply(body = """{"success":false,"error":"Device offline"}""")
        // When success is false, the error text is the message if there is one; otherwise the
        // message is the HTTP status, even for a 200.
        assertEquals("Device offline", message(api.setRelay(0, true)))
        reply(body = """{"success":false}""")
        assertEquals("HTTP 200", message(api.toggleRelay(0)))
        reply()
        // Both of the next replies are an empty 200. The relay command accepts it, but getStatus
        // fails with "Empty body".
        assertTrue(api.setAllRelays(true).isSuccess)
        reply()
        assertEquals("Empty body", message(api.getStatus()))
    }

    @Test
    fun `mobile login takes the cookie from Set-Cookie else from the body`() = runBlocking {
        // Set-Cookie wins over the body's session field, and the attributes after the first
        // semicolon are dropped.
        reply(body = """{"success":true,"session":"other","token":"t1"}""", cookie = "rfcontrol_session=s1; Path=/")
        val first = api.mobileLogin("demo", "pw").getOrThrow()
        assertEquals("rfcontrol_session=s1", first.session)
        assertEquals("t1", first.token)
        assertEquals("""{"username":"demo","password":"pw"}""", server.takeRequest().body.readUtf8())

        // With no Set-Cookie, the body's session "s2" is stored under the rfcontrol_session name,
        // and an empty token becomes null.
        reply(body = """{"success":true,"session":"s2","token":""}""")
        val second = api.mobileLogin("demo", "pw").getOrThrow()
        assertEquals("rfcontrol_session=s2", api.sessionCookie)
        assertNull(second.token)

        // A 401 that carries error text gives that text here, not "Login required".
        reply(401, """{"success":false,"error":"Wrong password"}""")
        assertEquals("Wrong password", message(api.mobileLogin("demo", "bad")))
        reply(500)
        assertEquals("HTTP 500", message(api.mobileLogin("demo", "bad")))
    }

    @Test
    fun `board login fails on a wrong PIN or without a session cookie`() = runBlocking {
        // The failed PIN check below also clears this earlier cookie.
        api.sessionCookie = "session=old"
        reply(401, """{"success":false,"error":"Wrong PIN"}""")
        assertEquals("Wrong PIN", message(api.login("1111")))
        assertNull(api.sessionCookie)
        // A false success without error text gives "Invalid PIN", even when a cookie is set.
        reply(body = """{"success":false}""", cookie = "session=x")
        assertEquals("Invalid PIN", message(api.login("1111")))
        // A true success without a session cookie is also a failure, and the cookie stays cleared.
        reply(body = """{"success":true}""")
        assertEquals("Invalid PIN", message(api.login("1234")))
        assertNull(api.sessionCookie)
    }

    @Test
    fun `board login reads the status from its body or else from api status`() = runBlocking {
        // This reply carries the full status, so no second request is made. The cookie is cut from
        // the attribute list to "session=s1".
        reply(body = STATUS, cookie = "session=s1; Path=/; HttpOnly")
        assertEquals("Board", api.login("1234").getOrThrow().deviceName)
        assertEquals("session=s1", api.sessionCookie)
        assertEquals("""{"pin":"1234"}""", server.takeRequest().body.readUtf8())

        // The session pair is found even after other attributes. This body has no status, so the
        // next reply serves /api/status.
        reply(body = """{"success":true}""", cookie = "Path=/; session=s2")
        reply(body = STATUS)
        assertEquals("SN9", api.login("1234").getOrThrow().sn)
        // Discards the login request so that the next one taken is the status request.
        server.takeRequest()
        val status = server.takeRequest()
        assertEquals("/api/status", status.path)
        assertEquals("session=s2", status.getHeader("Cookie"))

        reply(body = """{"success":true}""", cookie = "session=s3")
        reply(500)
        // When the status fallback fails, the login fails with the prefix "Login failed: " and the
        // cookie is cleared.
        assertEquals("Login failed: HTTP 500", message(api.login("1234")))
        assertNull(api.sessionCookie)
    }

    companion object {
        /**
         * Also served as the /api/login body in ControlViewModelTest.
         */
        const val STATUS = """{"moduleName":"M","sn":"SN9","deviceName":"Board",
            "wifi":{"staState":"connected","staIp":"10.0.0.2","apIp":"192.168.4.1","rssi":-50},
            "time":{"now":"12:00:00","epoch":1,"valid":true},"uptime":"0d 0h 1m","uptimeSeconds":60,
            "relays":[{"index":0,"name":"Pump","state":true}]}"""
    }
}
