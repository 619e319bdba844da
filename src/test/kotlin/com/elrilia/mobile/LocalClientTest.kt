/*
 * Drives the local-board client through MainActivity against RelayBoardStub instances. Each
 * instance serves HTTP and a WebSocket, can answer UDP on a given port, and pushes state every 300
 * ms. Tests add boards by IP and port in the UI, log in with PIN 1234, then check both the screen
 * text and the board's relays or config. Some steps call ControlViewModel or a separate ApiClient
 * directly. tearDown closes every board made through board(), even one a test already closed.
 */
package com.elrilia.mobile

import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.elrilia.mobile.model.DiscoveredDevice
import com.elrilia.mobile.model.SavedDevice
import com.elrilia.mobile.network.ApiClient
import com.elrilia.mobile.network.ControlViewModel
import com.elrilia.mobile.storage.PreferencesManager
import com.elrilia.mobile.ui.components.DeviceCard
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.RelayBoardStub

/** The local client's jobs, run from MainActivity's "Local devices" against the board stand-in. */
@RunWith(RobolectricTestRunner::class)
// Default width: wider windows freeze dialogs holding a text field under Robolectric
@Config(qualifiers = "h2000dp")
class LocalClientTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val prefs = PreferencesManager(ApplicationProvider.getApplicationContext())
    /**
     * Every board made by board() lands here, so tearDown can close it. runCatching ignores a
     * board that fails on a second close.
     */
    private val boards = mutableListOf<RelayBoardStub>()

    @After
    fun tearDown() = boards.forEach { runCatching { it.close() } }

    /**
     * httpPort 0 lets the board pick a free port, read back through boundHttpPort. A null udpPort
     * leaves UDP off.
     */
    private fun board(httpPort: Int = 0, udpPort: Int? = null) =
        RelayBoardStub(httpPort = httpPort, udpPort = udpPort, pushIntervalMs = 300).also { boards += it; it.start() }

    private fun has(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Waits up to 10 s by default, unless ms is given.
     */
    private fun wait(text: String, ms: Long = 10_000) = rule.waitUntil(ms) { has(text) }
    private fun until(check: () -> Boolean) = rule.waitUntil(10_000, check)
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun icon(description: String) = rule.onNodeWithContentDescription(description).performClick()
    /**
     * Counts nodes whose whole text is "ON", one per relay shown as on.
     */
    private fun ons(count: Int) = until { rule.onAllNodesWithText("ON").fetchSemanticsNodes().size == count }
    /**
     * Returns the full text of the first node containing prefix, for example the "Time: " line, so
     * tests can compare it across pushes.
     */
    private fun textOf(prefix: String) = rule.onNodeWithText(prefix, substring = true).fetchSemanticsNode()
        .config[SemanticsProperties.Text].first().text
    /**
     * The provider is scoped to the activity, so this is the same ControlViewModel the screens
     * use.
     */
    private fun vm() = ViewModelProvider(rule.activity)[ControlViewModel::class.java]
    /**
     * Sends back through the dispatcher on the UI thread, as the system back key does.
     */
    private fun systemBack() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
    /**
     * A second client logged in with PIN 1234 that acts on or reads the board outside the UI.
     * getOrThrow fails the test on a refused login.
     */
    private fun boardApi(b: RelayBoardStub) = ApiClient(b.baseUrl).also { runBlocking { it.login("1234").getOrThrow() } }

    private fun add(name: String, port: Int, pin: String = "") {
        icon("Save Device")
        rule.onNodeWithText("Device Name").performTextInput(name)
        rule.onNodeWithText("IP address").performTextInput("127.0.0.1")
        rule.onNodeWithText("Port").performTextInput("$port")
        // An empty pin leaves the PIN field untouched.
        if (pin.isNotEmpty()) rule.onNodeWithText("PIN").performTextInput(pin)
        click("Save")
        wait("127.0.0.1:$port")
    }

    /**
     * Replacement, so a retry overwrites the wrong PIN left in the field.
     */
    private fun enterPin(pin: String) {
        wait("Enter PIN")
        rule.onNodeWithText("PIN").performTextReplacement(pin)
        click("Login")
    }

    /** Opens the local client, saves [b] without a PIN, connects and logs in. */
    private fun login(b: RelayBoardStub) {
        click("Local devices")
        add("Garage", b.boundHttpPort)
        click("Connect")
        enterPin("1234")
        wait("Live: connected")
    }

    /** Taps the RelaySwitch of relay [i]: it has no semantics, so by its place under its hint. */
    private fun tapSwitch(i: Int) {
        // Index i picks relay i's hint. The tap lands 38 dp right of the hint's left edge and 26
        // dp below its bottom.
        val hint = rule.onAllNodesWithText("Tap switch untuk kontrol")[i].fetchSemanticsNode().boundsInRoot
        rule.onRoot().performTouchInput { click(Offset(hint.left + 38.dp.toPx(), hint.bottom + 26.dp.toPx())) }
    }

    @Test
    fun `a board added with name, IP, port and PIN is listed again on return and deleted`() {
        click("Local devices")
        add("Garage", 8080, "4321")
        // All four values must be kept exactly as typed.
        assertEquals(listOf(SavedDevice("Garage", "127.0.0.1", 8080, "4321")), prefs.getDevices())
        // Leaving and reopening the list reads the saved boards back from prefs.
        systemBack()
        click("Local devices")
        wait("Garage")
        icon("Delete Garage")
        until { !has("Garage") }
        assertEquals(emptyList<SavedDevice>(), prefs.getDevices())
    }

    @Test
    fun `a board the listener hears is connected from its card and a scanned one saved`() {
        val a = board(httpPort = 80)
        click("Local devices")
        val json = """{"moduleName":"RELAY4","sn":"RB4-000001","relayCount":4,"ip":"127.0.0.1"}""".toByteArray()
        // Resends until the card shows the serial, since the listener may not be bound when the
        // first packet goes out.
        DatagramSocket().use { s ->
            until { s.send(DatagramPacket(json, json.size, InetSocketAddress("127.0.0.1", 4210))); has("SN: RB4-000001") }
        }
        click("Conectar")
        // Connecting must leave the list for the PIN screen, with the board's serial shown.
        until { has("Enter PIN") && has("SN: RB4-000001") && !has("Device List") }
        a.close()
        // Binds 127.0.0.1:4210, free only if leaving the list stopped its listener
        board(udpPort = 4210)
        click("Cancel")
        click("Discover")
        // Discovery gets 20 s instead of the default 10 s.
        wait("Salvar", 20_000)
        click("Salvar")
        // The first Salvar is on the scanned card and opens a dialog, and this one confirms inside
        // that dialog.
        rule.onNode(hasText("Salvar") and hasAnyAncestor(isDialog())).performClick()
        wait("127.0.0.1:80")
        assertTrue(has("Salvo"))
        // A scanned board is saved under its serial as the name, with the default port and no PIN.
        assertEquals(listOf(SavedDevice("RB4-000001", "127.0.0.1")), prefs.getDevices())
    }

    @Test
    fun `a card given another board connects with that board's serial`() {
        val device = mutableStateOf(DiscoveredDevice(moduleName = "RELAY4", sn = "A", relayCount = 4))
        var connected = ""
        // Replaces the activity content with a single DeviceCard, so only the card is tested.
        rule.runOnUiThread { rule.activity.setContent { DeviceCard(device.value, false, { connected = it }, {}) } }
        // The serial changes after the first composition, and the click must report the current
        // "B", not the "A" first composed.
        rule.runOnIdle { device.value = device.value.copy(sn = "B") }
        click("Conectar")
        assertEquals("B", connected)
    }

    @Test
    fun `connect shows the identity, a wrong PIN its error, the right one logs in and a saved PIN logs in by itself`() {
        val b = board()
        click("Local devices")
        add("Garage", b.boundHttpPort)
        click("Connect")
        enterPin("0000")
        // A wrong PIN keeps the PIN screen up with the board's identity and shows the error.
        wait("Invalid PIN")
        assertTrue(has("SN: RB4-000001"))
        enterPin("1234")
        // The board opens its WebSocket only to the session cookie of that login
        wait("Live: connected")
        assertFalse(has("Enter PIN"))
        assertFalse(has("Invalid PIN"))
        icon("Back")
        // Adds the board again, now with PIN 1234, so Connect logs in without asking.
        add("Garage", b.boundHttpPort, "1234")
        click("Connect")
        wait("Live: connected")
        assertFalse(has("Enter PIN"))
    }

    @Test
    fun `the board's pushes show a relay switched elsewhere, its ticking time and the live mark`() {
        val b = board()
        login(b)
        val time = textOf("Time: ")
        // The clock line must be synced, then change as pushes arrive.
        assertFalse(time.endsWith("(not synced)"))
        until { textOf("Time: ") != time }
        // Switches relay index 2 through the second client, so the UI can learn of it only from
        // the board's pushes.
        runBlocking { boardApi(b).setRelay(2, true).getOrThrow() }
        ons(1)
        b.close()
        // Closing the board ends the live link, and the mark must say so.
        wait("Live: disconnected")
    }

    @Test
    fun `toggle, set, all on and off and refresh reach the board and a failure is shown`() {
        val b = board()
        login(b)
        val uptime = textOf("Uptime: ")
        tapSwitch(0)
        until { b.relays == listOf(true, false, false, false) }
        ons(1)
        // Index 3 is the fourth relay, as the board's list below confirms.
        vm().setRelay(3, true)
        until { b.relays == listOf(true, false, false, true) }
        ons(2)
        click("All ON")
        until { b.relays.all { it } }
        ons(4)
        click("All OFF")
        until { b.relays.none { it } }
        ons(0)
        // Lets the board's uptime, kept in seconds, move on before Refresh reads it again.
        Thread.sleep(1_000)
        icon("Refresh")
        until { textOf("Uptime: ") != uptime }
        b.close()
        // With the board gone, All ON fails and shows a toast.
        click("All ON")
        until { rule.runOnIdle { ShadowToast.getTextOfLatestToast() } == "Failed to set all relays" }
        val shown = ShadowToast.shownToastCount()
        click("All ON")
        // A second identical failure must show another toast, not be suppressed.
        until { rule.runOnIdle { ShadowToast.shownToastCount() } == shown + 1 }
    }

    @Test
    fun `a timer switches the relay on for the chosen time`() {
        val b = board()
        login(b)
        // Index 1 is the second Timer button, which belongs to relay 2.
        rule.onAllNodesWithText("Timer")[1].performClick()
        wait("Set Timer - Relay 2")
        click("30 sec")
        click("Set Timer")
        until { b.relays == listOf(false, true, false, false) }
        ons(1)
        assertFalse(has("Set Timer - Relay 2"))
        // The 30 sec timer must turn the relay off again, so the wait runs up to 45 s.
        rule.waitUntil(45_000) { !b.relays[1] }
        ons(0)
    }

    @Test
    fun `settings send only the fields changed, the names come back from the board, and restart`() {
        val b = board()
        login(b)
        icon("Device Settings")
        // Only relay 2's name and the SSID change. The asserts below check that name, PIN and
        // button mode stay as the board had them.
        rule.onNodeWithText("Relay 2 name").performTextReplacement("Pump")
        rule.onNodeWithText("Wi-Fi SSID").performTextInput("Shed")
        click("Save")
        wait("Settings saved")
        val api = boardApi(b)
        val config = runBlocking { api.getConfig() }.getOrThrow()
        assertEquals(listOf("Relay 1", "Pump", "Relay 3", "Relay 4"), config.relayNames)
        assertEquals(listOf("Relay Board", "Shed", "1234", "0"), listOf(config.deviceName, config.staSsid, config.pin, "${config.buttonMode}"))
        // Waits for a non-zero uptime so that a reset by the restart can be seen.
        until { runBlocking { api.getStatus() }.getOrThrow().uptimeSeconds > 0 }
        val uptime = runBlocking { api.getStatus() }.getOrThrow().uptimeSeconds
        click("Restart device")
        // An uptime lower than before shows the board rebooted.
        until { runBlocking { api.getStatus() }.getOrThrow().uptimeSeconds < uptime }
        icon("Back")
        // The control screen shows the name "Pump" as read back from the board.
        until { has("Pump") && !has("Wi-Fi SSID") }
    }

    @Test
    fun `back disconnects, logout ends the board session and home leaves no way back to the board`() {
        val b = board()
        login(b)
        icon("Back")
        wait("Device List")
        // Back alone must close the live WebSocket.
        assertFalse(vm().uiState.value.isWebSocketConnected)
        click("Connect")
        enterPin("1234")
        wait("Live: connected")
        // Reflection reads the private apiClient to capture the session cookie before logout.
        val field = ControlViewModel::class.java.getDeclaredField("apiClient").apply { isAccessible = true }
        val cookie = (field.get(vm()) as ApiClient).sessionCookie
        icon("Logout")
        wait("Device List")
        assertFalse(vm().uiState.value.isWebSocketConnected)
        // After logout the board must refuse the old cookie.
        assertTrue(runBlocking { ApiClient(b.baseUrl).apply { sessionCookie = cookie }.getStatus() }.isFailure)
        // Back from the device list returns to the start screen, not to the board.
        systemBack()
        wait("Local devices")
    }

    @Test
    fun `schedules get, set and set all, and isReachable, work against the board`() = runBlocking {
        val b = board()
        // Calls the API directly, with no UI involved.
        val api = ApiClient(b.baseUrl)
        assertTrue(api.isReachable())
        api.login("1234").getOrThrow()
        api.setSchedules(1, """[{"on":"07:00","off":"08:00","days":127}]""").getOrThrow()
        // setSchedules(1, ...) fills only the second of the four per-relay lists.
        assertEquals("""{"schedules":[[],[{"on":"07:00","off":"08:00","days":127}],[],[]]}""", api.getSchedules().getOrThrow())
        api.setAllSchedules("""[[],[],[{"on":"18:00"}],[]]""").getOrThrow()
        assertEquals("""{"schedules":[[],[],[{"on":"18:00"}],[]]}""", api.getSchedules().getOrThrow())
        b.close()
        // A closed board must report not reachable.
        assertFalse(api.isReachable())
    }
}
