// Stand-in for the cloud server the app signs in to: the mobile JSON API (login, home cards,
// relay switching) and the small web pages the app's web mode loads in a WebView.
// Users, their devices and relay states live in memory; every answer is computed from them.
package stubs

import com.squareup.moshi.Moshi
import java.io.Closeable
import java.net.InetAddress
import java.net.URLDecoder
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class CloudDevice(
    val id: Long,
    val sn: String,
    val name: String,
    val relayNames: List<String> = List(4) { "Relay ${it + 1}" }
) {
    val states = BooleanArray(relayNames.size)
}

class CloudUser(
    val id: Long,
    val username: String,
    val password: String,
    val fullName: String,
    val devices: List<CloudDevice>
)

class CloudServerStub(
    port: Int = 8080,
    private val users: List<CloudUser> = listOf(
        CloudUser(
            1, "demo", "demo123", "Demo User",
            listOf(CloudDevice(1, "CS-DEMO-0001", "Living room"), CloudDevice(2, "CS-DEMO-0002", "Garage"))
        )
    )
) : Closeable {

    private val requestedPort = port
    private val json = Moshi.Builder().build().adapter(Any::class.java)
    private val server = MockWebServer()
    private val sessions = mutableMapOf<String, CloudUser>() // session ids and tokens; guarded by this
    private val startedAt = System.currentTimeMillis()
    private val createdAt = LocalDateTime.now().format(STAMP)

    val port: Int get() = server.port
    val url: String get() = "http://127.0.0.1:$port"

    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                synchronized(this@CloudServerStub) { handle(request) }
        }
        server.start(InetAddress.getByName("127.0.0.1"), requestedPort)
    }

    override fun close() {
        server.shutdown()
    }

    private fun handle(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath ?: "/"
        val body = request.body.readUtf8()
        val user = userOf(request)
        return when ("${request.method} $path") {
            "POST /api/mobile/login" -> {
                val fields = runCatching { json.fromJson(body) }.getOrNull() as? Map<*, *> ?: emptyMap<Any, Any>()
                val found = check(fields["username"] as? String, fields["password"] as? String)
                    ?: return error(401, "Invalid username or password")
                val session = newId()
                val token = newId()
                sessions[session] = found
                sessions[token] = found
                val reply = mapOf(
                    "success" to true, "session" to session, "token" to token,
                    "cookieName" to COOKIE, "user" to userJson(found)
                )
                ok(reply).addHeader("Set-Cookie", "$COOKIE=$session; Path=/")
            }
            "GET /api/mobile/home" -> {
                if (user == null) return unauthorized()
                ok(
                    mapOf(
                        "success" to true,
                        "cachedAt" to LocalDateTime.now().format(STAMP),
                        "user" to userJson(user),
                        "cards" to user.devices.map { card(user, it) }
                    )
                )
            }
            "POST /api/mobile/relay", "POST /api/mobile/relay/all" -> {
                if (user == null) return unauthorized()
                val fields = runCatching { json.fromJson(body) }.getOrNull() as? Map<*, *> ?: return error(400, "Invalid JSON")
                val device = user.devices.firstOrNull { it.sn == fields["sn"] } ?: return error(404, "Device not found")
                val state = fields["state"] as? Boolean ?: return error(400, "Missing state")
                if (path.endsWith("/all")) {
                    device.states.fill(state)
                } else {
                    val index = (fields["index"] as? Number)?.toDouble()
                        ?.takeIf { it % 1.0 == 0.0 && it >= 0 && it < device.states.size }?.toInt()
                        ?: return error(400, "Invalid relay index")
                    device.states[index] = state
                }
                ok(mapOf("success" to true))
            }
            "GET /" -> if (user == null) redirect("/login") else html(homePage(user))
            "GET /login" -> html(loginPage(null))
            "POST /login" -> {
                val form = body.split("&").filter { it.isNotEmpty() }.associate {
                    decode(it.substringBefore("=")) to decode(it.substringAfter("=", ""))
                }
                val found = check(form["username"], form["password"]) ?: return html(loginPage("Invalid username or password"))
                val session = newId()
                sessions[session] = found
                redirect("/").addHeader("Set-Cookie", "$COOKIE=$session; Path=/")
            }
            else -> error(404, "Not found")
        }
    }

    private fun check(username: String?, password: String?): CloudUser? =
        users.firstOrNull { it.username == username?.trim() && it.password == password }

    // Cookie rfcontrol_session first, then X-Mobile-Token, then Authorization: Bearer
    private fun userOf(request: RecordedRequest): CloudUser? {
        val cookie = request.headers.values("Cookie").flatMap { it.split(";") }.map { it.trim() }
            .firstOrNull { it.startsWith("$COOKIE=") }?.removePrefix("$COOKIE=")
        val token = request.getHeader("X-Mobile-Token")
        val bearer = request.getHeader("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")
        return listOfNotNull(cookie, token, bearer).firstNotNullOfOrNull { sessions[it.trim()] }
    }

    private fun userJson(user: CloudUser): Map<String, Any> = mapOf(
        "id" to user.id, "username" to user.username, "role" to "user",
        "fullName" to user.fullName, "photoUrl" to "", "verified" to true
    )

    private fun card(user: CloudUser, device: CloudDevice): Map<String, Any> {
        val rows = device.relayNames.indices.map {
            mapOf("index" to it, "name" to device.relayNames[it], "state" to device.states[it])
        }
        val seen = LocalDateTime.now().format(STAMP)
        return mapOf(
            "device" to mapOf(
                "id" to device.id, "userId" to user.id, "name" to device.name, "sn" to device.sn,
                "createdAt" to createdAt, "shared" to false, "canSettings" to true
            ),
            "status" to mapOf(
                "moduleName" to "RELAY4", "sn" to device.sn, "deviceName" to device.name,
                "uptimeSeconds" to (System.currentTimeMillis() - startedAt) / 1000,
                "time" to LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")), "timeValid" to true,
                "relays" to rows, "online" to true, "lastSeen" to seen
            ),
            "config" to mapOf("sn" to device.sn, "deviceName" to device.name, "relayNames" to device.relayNames),
            "displayName" to device.name,
            "relayOnCount" to device.states.count { it },
            "relayTotal" to device.states.size,
            "relayRows" to rows,
            "online" to true,
            "lastSeen" to seen
        )
    }

    private fun homePage(user: CloudUser): String {
        val devices = user.devices.joinToString("") { device ->
            val relays = device.relayNames.indices.joinToString("") {
                "<li>${escape(device.relayNames[it])}: ${if (device.states[it]) "ON" else "OFF"}</li>"
            }
            "<h2>${escape(device.name)} (${escape(device.sn)})</h2><ul>$relays</ul>"
        }
        return page("Devices", "<p>Signed in as ${escape(user.fullName)}</p>$devices")
    }

    private fun loginPage(message: String?): String = page(
        "Sign in",
        (message?.let { "<p class=\"error\">${escape(it)}</p>" } ?: "") +
            "<form method=\"post\" action=\"/login\">" +
            "<p><input name=\"username\" placeholder=\"Username\"></p>" +
            "<p><input name=\"password\" type=\"password\" placeholder=\"Password\"></p>" +
            "<p><button type=\"submit\">Sign in</button></p></form>"
    )

    private fun page(title: String, content: String): String =
        "<!DOCTYPE html><html><head><meta charset=\"utf-8\">" +
            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
            "<title>$title</title></head><body><h1>$title</h1>$content</body></html>"

    private fun escape(text: String): String =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun decode(text: String): String = URLDecoder.decode(text, Charsets.UTF_8)

    private fun newId(): String = UUID.randomUUID().toString().replace("-", "")

    private fun redirect(location: String): MockResponse =
        MockResponse().setResponseCode(302).setHeader("Location", location)

    private fun html(text: String): MockResponse =
        MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(text)

    private fun ok(body: Any): MockResponse =
        MockResponse().setHeader("Content-Type", "application/json").setBody(json.toJson(body))

    private fun error(code: Int, message: String): MockResponse =
        ok(mapOf("success" to false, "error" to message)).setResponseCode(code)

    // No error text: the app reads a bare 401 as "Login required"
    private fun unauthorized(): MockResponse = ok(mapOf("success" to false)).setResponseCode(401)

    companion object {
        const val COOKIE = "rfcontrol_session"
        private val STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    }
}

/** Usage: CloudServerStub [port]; listens on 127.0.0.1. */
fun main(args: Array<String>) {
    val stub = CloudServerStub(port = args.getOrNull(0)?.toInt() ?: 8080)
    stub.start()
    Runtime.getRuntime().addShutdownHook(Thread { stub.close() })
    println("Cloud server stand-in: ${stub.url} (user demo / demo123)")
    Thread.currentThread().join()
}
