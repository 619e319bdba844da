// Stand-in for the relay board (a device on the local network with four relays): its HTTP API
// (PIN login with a session cookie), its WebSocket push channel and its UDP discovery reply.
// All state lives in memory; every answer is computed from it.
package stubs

import com.squareup.moshi.Moshi
import java.io.Closeable
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class RelayBoardStub(
    private val host: String = "127.0.0.1",
    private val httpPort: Int = 80,
    pin: String = "1234",
    private val wsPort: Int = 81,
    private val udpPort: Int? = 4210,
    private val pushIntervalMs: Long = 5000,
    val sn: String = "RB4-000001",
    val moduleName: String = "RELAY4",
    deviceName: String = "Relay Board"
) : Closeable {

    private val json = Moshi.Builder().build().adapter(Any::class.java)
    private val http = MockWebServer()
    private val ws = MockWebServer()
    private var udp: DatagramSocket? = null
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "relay-board-timer").apply { isDaemon = true } }
    private val clients = CopyOnWriteArrayList<WebSocket>()

    // Guarded by this
    private val sessions = mutableSetOf<String>()
    private val states = BooleanArray(RELAYS)
    private val timerGeneration = IntArray(RELAYS)
    private val relayNames = MutableList(RELAYS) { "Relay ${it + 1}" }
    private val schedules = MutableList(RELAYS) { "[]" }
    private var pin = pin
    private var deviceName = deviceName
    private var apSsid = "RelayBoard-Setup"
    private var staSsid = "HomeNetwork"
    private var staPass = "homepass"
    private var buttonMode = 0
    private var startedAt = System.currentTimeMillis()

    val boundHttpPort: Int get() = http.port
    val boundWsPort: Int get() = ws.port
    val boundUdpPort: Int? get() = udp?.localPort
    val baseUrl: String get() = "http://$host:$boundHttpPort"
    val relays: List<Boolean> get() = synchronized(this) { states.toList() }

    fun start() {
        val address = InetAddress.getByName(host)
        http.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                synchronized(this@RelayBoardStub) { handle(request) }
        }
        ws.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (hasSession(request)) MockResponse().withWebSocketUpgrade(wsListener) else error(401, "Unauthorized")
        }
        http.start(address, httpPort)
        ws.start(address, wsPort)
        udpPort?.let { port ->
            val socket = DatagramSocket(port, address)
            udp = socket
            thread(isDaemon = true, name = "relay-board-udp") { answerDiscovery(socket) }
        }
        startedAt = System.currentTimeMillis()
        timer.scheduleAtFixedRate({ pushStatus() }, pushIntervalMs, pushIntervalMs, TimeUnit.MILLISECONDS)
    }

    override fun close() {
        timer.shutdownNow()
        udp?.close()
        clients.forEach { it.close(1001, "Going away") }
        ws.shutdown()
        http.shutdown()
    }

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return error(400, "Bad request")
        val route = "${request.method} ${url.encodedPath}"
        if (route !in ROUTES) return error(404, "Not found")
        if (route !in PUBLIC_ROUTES && !hasSession(request)) return error(401, "Unauthorized")
        val body = request.body.readUtf8()
        val value = runCatching { json.fromJson(body) }.getOrNull()
        val fields = value as? Map<*, *> ?: emptyMap<Any, Any>()
        return when (route) {
            "GET /api/identity" -> ok(mapOf("moduleName" to moduleName, "sn" to sn, "relayCount" to RELAYS, "apiVersion" to 1))
            "POST /api/login" -> {
                if (fields["pin"] != pin) return error(401, "Invalid PIN")
                val session = UUID.randomUUID().toString().replace("-", "")
                sessions += session
                ok(status() + ("success" to true)).addHeader("Set-Cookie", "session=$session; Path=/")
            }
            "POST /api/logout" -> {
                sessions -= sessionsOf(request).toSet()
                success()
            }
            "GET /api/status" -> ok(status())
            "POST /api/relay" -> {
                val index = index(fields["index"]) ?: return error(400, "Invalid relay index")
                val state = fields["state"] as? Boolean ?: return error(400, "Missing state")
                setRelay(index, state)
                success()
            }
            "POST /api/relay/toggle" -> {
                val index = index(fields["index"]) ?: return error(400, "Invalid relay index")
                setRelay(index, !states[index])
                success()
            }
            "POST /api/relay/all" -> {
                val state = fields["state"] as? Boolean ?: return error(400, "Missing state")
                for (i in 0 until RELAYS) setRelay(i, state)
                success()
            }
            "POST /api/relay/temporary" -> {
                val index = index(fields["index"]) ?: return error(400, "Invalid relay index")
                val seconds = (fields["seconds"] as? Number)?.toLong()?.takeIf { it > 0 } ?: return error(400, "Invalid seconds")
                setRelay(index, true)
                val generation = timerGeneration[index]
                timer.schedule(Runnable {
                    synchronized(this@RelayBoardStub) { if (timerGeneration[index] == generation) setRelay(index, false) }
                }, seconds, TimeUnit.SECONDS)
                success()
            }
            "GET /api/config" -> ok(
                mapOf(
                    "deviceName" to deviceName, "apSsid" to apSsid, "staSsid" to staSsid, "pin" to pin,
                    "buttonMode" to buttonMode, "relayNames" to relayNames
                )
            )
            "POST /api/config" -> {
                if (value !is Map<*, *>) return error(400, "Invalid JSON")
                val name = fields["deviceName"] as? String
                // Keeps the discovery reply well under 512 bytes
                if (name != null && (name.isBlank() || name.length > 32)) return error(400, "Invalid device name")
                val newPin = fields["pin"] as? String
                if (newPin != null && newPin.isBlank()) return error(400, "Invalid PIN")
                name?.let { deviceName = it }
                newPin?.let { pin = it }
                (fields["staSsid"] as? String)?.let { staSsid = it }
                (fields["staPass"] as? String)?.let { staPass = it }
                (fields["buttonMode"] as? Number)?.let { buttonMode = it.toInt() }
                (fields["relayNames"] as? List<*>)?.forEachIndexed { i, n -> if (i < RELAYS && n is String) relayNames[i] = n }
                success()
            }
            "GET /api/schedules" -> MockResponse()
                .setHeader("Content-Type", "application/json")
                .setBody("{\"schedules\":[${schedules.joinToString(",")}]}")
            "POST /api/schedules" -> {
                val index = index(url.queryParameter("relay")?.toIntOrNull()) ?: return error(400, "Invalid relay index")
                if (value == null) return error(400, "Invalid JSON")
                schedules[index] = json.toJson(whole(value))
                success()
            }
            "POST /api/schedules/all" -> {
                val all = ((value as? Map<*, *>)?.get("schedules") ?: value) as? List<*>
                if (all == null || all.size != RELAYS || all.any { it == null }) return error(400, "Expected $RELAYS schedules")
                all.forEachIndexed { i, s -> schedules[i] = json.toJson(whole(s)) }
                success()
            }
            "POST /api/restart" -> {
                startedAt = System.currentTimeMillis()
                success()
            }
            else -> error(404, "Not found")
        }
    }

    private fun status(): Map<String, Any> {
        val up = (System.currentTimeMillis() - startedAt) / 1000
        val joined = staSsid.isNotEmpty()
        return mapOf(
            "moduleName" to moduleName,
            "sn" to sn,
            "deviceName" to deviceName,
            "wifi" to mapOf(
                "staState" to if (joined) "connected" else "disconnected",
                "staIp" to if (joined) host else "0.0.0.0",
                "apIp" to AP_IP,
                "rssi" to if (joined) -55 else 0
            ),
            "time" to mapOf("now" to clock(), "epoch" to System.currentTimeMillis() / 1000, "valid" to true),
            "timeValid" to true,
            "uptime" to "%dd %02d:%02d:%02d".format(up / 86400, up / 3600 % 24, up / 60 % 60, up % 60),
            "uptimeSeconds" to up,
            "relays" to (0 until RELAYS).map { mapOf("index" to it, "name" to relayNames[it], "state" to states[it]) }
        )
    }

    // Caller holds the lock. Any explicit switch cancels a pending temporary-off timer.
    private fun setRelay(index: Int, on: Boolean) {
        timerGeneration[index]++
        if (states[index] == on) return
        states[index] = on
        broadcast("relay_change", mapOf("index" to index, "state" to on))
    }

    private fun pushStatus() {
        synchronized(this) {
            val relays = (0 until RELAYS).map { mapOf("index" to it, "state" to states[it]) }
            broadcast("status_update", mapOf("relays" to relays, "time" to clock(), "timeValid" to true))
            broadcast("time_update", mapOf("time" to clock(), "valid" to true))
        }
    }

    private fun broadcast(type: String, data: Any) {
        val text = json.toJson(mapOf("type" to type, "data" to data))
        clients.forEach { it.send(text) }
    }

    private val wsListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@RelayBoardStub) {
                clients += webSocket
                val data = mapOf("time" to clock(), "timeValid" to true) + (0 until RELAYS).associate { "relay$it" to states[it] }
                webSocket.send(json.toJson(mapOf("type" to "init", "data" to data)))
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            clients -= webSocket
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            clients -= webSocket
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            clients -= webSocket
        }
    }

    private fun answerDiscovery(socket: DatagramSocket) {
        val buffer = ByteArray(512)
        while (!socket.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                socket.receive(packet)
            } catch (e: IOException) {
                return
            }
            if (String(packet.data, 0, packet.length, Charsets.US_ASCII).trim() != "RF4CH_DISCOVER") continue
            val reply = synchronized(this) {
                json.toJson(
                    mapOf(
                        "type" to "relay_board", "moduleName" to moduleName, "deviceName" to deviceName, "sn" to sn,
                        "relayCount" to RELAYS, "apiVersion" to 1, "ip" to host,
                        "staIp" to if (staSsid.isNotEmpty()) host else "0.0.0.0", "apIp" to AP_IP,
                        "apiBase" to "$baseUrl/api"
                    )
                )
            }.toByteArray(Charsets.US_ASCII)
            // Only to the asker: its own port and the port the app's discovery listener waits on
            val targets = setOf(packet.socketAddress, InetSocketAddress(packet.address, DISCOVERY_PORT))
            targets.forEach { runCatching { socket.send(DatagramPacket(reply, reply.size, it)) } }
        }
    }

    private fun sessionsOf(request: RecordedRequest): List<String> =
        request.headers.values("Cookie").flatMap { it.split(";") }.map { it.trim() }
            .filter { it.startsWith("session=") }.map { it.removePrefix("session=") }

    private fun hasSession(request: RecordedRequest): Boolean =
        synchronized(this) { sessionsOf(request).any { it in sessions } }

    private fun index(raw: Any?): Int? =
        (raw as? Number)?.toDouble()?.takeIf { it % 1.0 == 0.0 && it >= 0 && it < RELAYS }?.toInt()

    // Moshi reads every JSON number as Double; whole ones are written back without ".0"
    private fun whole(value: Any?): Any? = when (value) {
        is Double -> if (value % 1.0 == 0.0) value.toLong() else value
        is List<*> -> value.map { whole(it) }
        is Map<*, *> -> value.mapValues { whole(it.value) }
        else -> value
    }

    private fun clock(): String = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"))

    private fun ok(body: Any): MockResponse =
        MockResponse().setHeader("Content-Type", "application/json").setBody(json.toJson(body))

    private fun success(): MockResponse = ok(mapOf("success" to true))

    private fun error(code: Int, message: String): MockResponse =
        ok(mapOf("success" to false, "error" to message)).setResponseCode(code)

    companion object {
        const val RELAYS = 4
        const val DISCOVERY_PORT = 4210
        const val AP_IP = "192.168.4.1"
        private val PUBLIC_ROUTES = setOf("GET /api/identity", "POST /api/login", "POST /api/logout")
        private val ROUTES = PUBLIC_ROUTES + setOf(
            "GET /api/status", "POST /api/relay", "POST /api/relay/toggle", "POST /api/relay/all",
            "POST /api/relay/temporary", "GET /api/config", "POST /api/config", "GET /api/schedules",
            "POST /api/schedules", "POST /api/schedules/all", "POST /api/restart"
        )
    }
}

/** Usage: RelayBoardStub [host] [httpPort] [pin]; the WebSocket stays on 81 and UDP discovery on 4210. */
fun main(args: Array<String>) {
    val stub = RelayBoardStub(
        host = args.getOrElse(0) { "127.0.0.1" },
        httpPort = args.getOrNull(1)?.toInt() ?: 80,
        pin = args.getOrElse(2) { "1234" }
    )
    stub.start()
    Runtime.getRuntime().addShutdownHook(Thread { stub.close() })
    println("Relay board stand-in: ${stub.baseUrl}, WebSocket port ${stub.boundWsPort}, UDP port ${stub.boundUdpPort}")
    Thread.currentThread().join()
}
