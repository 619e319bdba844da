/*
 * Runs MainActivity under Robolectric against CloudServerStub, a local HTTP server seeded with one
 * user who owns two devices. Each test signs in through the form, then checks screens by their
 * text and the kept session through PreferencesManager. Cached-home checks restart the activity
 * with recreate after pointing the stored URL at a slow or closed server. The relay test restarts
 * the server on the same port to drop the session. Helpers find the relay switch by position and
 * the WebView through the view tree.
 */
package com.elrilia.mobile

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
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
import androidx.test.core.app.ApplicationProvider
import com.elrilia.mobile.storage.PreferencesManager
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.CloudDevice
import stubs.CloudServerStub
import stubs.CloudUser

/** The cloud client's jobs, each driven through MainActivity against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1600dp")
class CloudClientTest {
    /**
     * The rule gives both node lookup and rule.activity and activityRule, which the tests use to
     * recreate the activity.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * The CloudDevice objects are shared with the server, so a test can change a relay directly,
     * as with garage.states[0] = true, and the app sees the change only after a reload.
     */
    private val living = CloudDevice(1, "CS-DEMO-0001", "Living room")
    private val garage = CloudDevice(2, "CS-DEMO-0002", "Garage")
    /**
     * The only account: user demo, password demo123, display name "Demo User", owning both
     * devices. signIn's default password matches it.
     */
    private val users = listOf(CloudUser(1, "demo", "demo123", "Demo User", listOf(living, garage)))
    // A free port picked here rather than by the stand-in, which could not bind it again (the relay test restarts it).
    private var server = CloudServerStub(port = ServerSocket(0).use { it.localPort }, users = users).apply { start() }
    // Seeded before the rule starts the activity: the form's URL then never leaves this machine.
    private val prefs = PreferencesManager(ApplicationProvider.getApplicationContext()).apply { setServerUrl("http://127.0.0.1:1") }
    /**
     * The same text the app shows when it drops an expired session.
     */
    private val expired = "Session expired, please sign in again"

    @After
    fun tearDown() = server.close()

    /**
     * Waits up to 10 s for a node with exactly this text. On timeout it fails with every text then
     * on screen, so the report shows what appeared instead.
     */
    private fun waitFor(text: String) = try {
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        // An empty substring matches every node that carries text.
        val shown = rule.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
            .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }
        throw AssertionError("\"$text\" not shown in 10 s; the screen shows $shown", e)
    }

    /**
     * Replaces whatever each field holds, including the seeded URL, so it can be called again
     * after a failed attempt.
     */
    private fun signIn(password: String = "demo123") {
        rule.onNodeWithText("Server URL").performTextReplacement(server.url)
        rule.onNodeWithText("Username").performTextReplacement("demo")
        rule.onNodeWithText("Password").performTextReplacement(password)
        rule.onNodeWithText("Sign in").performClick()
    }

    private fun home() {
        signIn()
        // "Garage" is the second card, so its appearance means the home has loaded.
        waitFor("Garage")
    }

    /** RelaySwitch has no semantics: tap the middle of the switch at the right end of the relay's row. */
    private fun tapSwitch(relay: String) {
        // The y is the bottom of the relay's label. The x is (16 + 42) dp in from the root's right
        // edge.
        val name = rule.onNodeWithText(relay).fetchSemanticsNode().boundsInRoot
        rule.onRoot().performTouchInput { click(Offset(width - (16 + 42).dp.toPx(), name.bottom)) }
    }

    private fun webView(): WebView {
        // Lets a mode switch finish composing before the view tree is searched.
        rule.waitForIdle()
        // Depth-first search that returns the first WebView found. The !! fails the test if web
        // mode put none on screen.
        fun find(view: View): WebView? = view as? WebView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return find(rule.activity.window.decorView)!!
    }

    @Test
    fun `sign in asks for every field, shows the server's refusal, then keeps the session`() {
        // The URL is seeded but username and password are empty, so the prompt naming all three
        // fields must appear.
        rule.onNodeWithText("Sign in").performClick()
        rule.onNodeWithText("Enter the server URL, username and password").assertExists()
        signIn(password = "wrong")
        waitFor("Invalid username or password")
        // A refused login must keep no cookie.
        assertNull(prefs.getSessionCookie())
        signIn()
        waitFor("Garage")
        // After success the URL, the cookie named by CloudServerStub.COOKIE, the token and the
        // username are kept, but the password is not.
        assertEquals(server.url, prefs.getServerUrl())
        assertTrue(prefs.getSessionCookie()!!.startsWith("${CloudServerStub.COOKIE}="))
        assertNotNull(prefs.getMobileToken())
        assertEquals("demo", prefs.getSavedUsername())
        assertNull(prefs.getSavedPassword())
    }

    @Test
    fun `home lists the cards, filters by search, refreshes, and starts from the cached home`() {
        home()
        // Both seeded devices start with all four relays off.
        rule.onAllNodesWithText("0/4 relays on").assertCountEquals(2)
        rule.onNodeWithContentDescription("Search").performClick()
        rule.onNodeWithText("Search").performTextInput("gar")
        // Filtering happens on the phone, so the living room card disappears without a reload.
        rule.onNodeWithText("Living room").assertDoesNotExist()
        garage.states[0] = true
        rule.onNodeWithContentDescription("Refresh").performClick()
        waitFor("1/4 relays on")
        // A second tap hides the field, and every card shows again although "gar" is still stored.
        rule.onNodeWithContentDescription("Search").performClick()
        rule.onNodeWithText("Living room").assertExists()

        // The next start shows the cached home and loads while the server is slow, then its failure.
        val gate = CountDownLatch(1)
        // Every request waits on gate before getting a 500, which keeps the app's load in flight
        // while the loading state is checked.
        val slow = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                // await blocks the server's dispatch thread, not the test thread, so the
                // assertions below still run.
                override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(500).also { gate.await() }
            }
            start(InetAddress.getByName("127.0.0.1"), 0)
        }
        // use closes the server even if an assertion fails.
        slow.use {
            prefs.setServerUrl(slow.url("/").toString())
            // The new activity reads the stored URL and the cached home on start.
            rule.activityRule.scenario.recreate()
            // LinearProgressIndicator exposes ProgressBarRangeInfo, so this matcher finds the bar
            // without any text.
            val loading = SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)
            rule.onNode(loading).assertExists()
            // The home cached after the refresh shows before the slow load answers.
            rule.onNodeWithText("1/4 relays on").assertExists()
            rule.onNodeWithText("Living room").assertExists()
            gate.countDown()
            // Only after the gate opens does the 500 arrive. Its message replaces the bar, and the
            // cached cards stay.
            waitFor("HTTP 500")
            rule.onNode(loading).assertDoesNotExist()
            rule.onNodeWithText("1/4 relays on").assertExists()
        }
    }

    @Test
    fun `a relay switch reaches the server, the card syncs, and an expired session signs out`() {
        home()
        rule.onNodeWithText("Living room").performClick()
        tapSwitch("Relay 2")
        // Relay 2 is index 1 of the server's state list.
        rule.waitUntil(10_000) { living.states[1] }
        waitFor("ON")
        // Exactly one "ON" means only the tapped relay shows as on.
        rule.onAllNodesWithText("ON").assertCountEquals(1)
        assertEquals(listOf(false, true, false, false), living.states.toList())

        // A restarted server has forgotten the session.
        val port = server.port
        server.close()
        server = CloudServerStub(port = port, users = users).apply { start() }
        // This tap is refused as login required, so the app must sign out and clear the cookie and
        // token.
        tapSwitch("Relay 2")
        waitFor(expired)
        rule.onNodeWithText("Sign in").assertExists()
        assertNull(prefs.getSessionCookie())
        assertNull(prefs.getMobileToken())
        // The refused command left the server's relay as it was.
        assertTrue(living.states[1])
    }

    @Test
    fun `all on and all off switch every relay of the card`() {
        home()
        rule.onNodeWithText("Garage").performClick()
        rule.onNodeWithText("All ON").performClick()
        // Four "ON" labels mean every relay of the card shows as on. The next check confirms the
        // other device was not touched.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("ON").fetchSemanticsNodes().size == 4 }
        assertTrue(garage.states.all { it })
        assertTrue(living.states.none { it })
        rule.onNodeWithText("All OFF").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("ON").fetchSemanticsNodes().isEmpty() }
        assertTrue(garage.states.none { it })
    }

    @Test
    fun `the Device tab has a row per device with its state, and View opens that device`() {
        home()
        // Started again from a cached home where the garage is offline and the server is gone.
        server.close()
        // Every card's own online flag becomes false, and status.online stays true only for the
        // living room. The labels checked below are expected to follow status.online.
        val cached = prefs.getCachedHome()!!
        prefs.setCachedHome(cached.copy(cards = cached.cards.map {
            it.copy(online = false, status = it.status.copy(online = it.device.sn == living.sn))
        }))
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("Device").performClick()
        rule.onNodeWithText("SN CS-DEMO-0001 • Online").assertExists()
        rule.onNodeWithText("SN CS-DEMO-0002 • Offline").assertExists()
        // Index 1 is the second View button, the garage row, and only that device must open.
        rule.onAllNodesWithText("View")[1].performClick()
        rule.onNodeWithText("All ON").assertExists()
        rule.onNodeWithText("Garage").assertExists()
        rule.onNodeWithText("Living room").assertDoesNotExist()
    }

    @Test
    fun `the Profile tab shows the signed-in user`() {
        home()
        rule.onNodeWithText("Profile").performClick()
        // All four values come from the demo account.
        listOf("Demo User", "Username: demo", "Role: user", "Verified").forEach { rule.onNodeWithText(it).assertExists() }
    }

    @Test
    fun `switching tabs clears the selected device`() {
        home()
        rule.onNodeWithText("Living room").performClick()
        rule.onNodeWithText("All ON").assertExists()
        rule.onNodeWithText("Profile").performClick()
        // Changing tab drops the open device, so coming back to Home shows the list, not the
        // device screen.
        rule.onNodeWithText("All ON").assertDoesNotExist()
        rule.onNodeWithText("Demo User").assertExists()
        rule.onNodeWithText("Home").performClick()
        rule.onNodeWithText("Living room").assertExists()
        rule.onNodeWithText("All ON").assertDoesNotExist()
    }

    @Test
    fun `the drawer switches web and native mode, kept, and a web login page signs out`() {
        home()
        rule.onNodeWithContentDescription("Menu").performClick()
        // Close shuts the drawer without switching mode.
        rule.onNodeWithText("Close").performClick()
        rule.onNodeWithText("Web mode").assertDoesNotExist()
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.onNodeWithText("Web mode").performClick()
        assertEquals("web", prefs.getViewMode())
        // shadowOf exposes the last URL the WebView loaded, which must be the server root.
        assertEquals(server.url, shadowOf(webView()).lastLoadedUrl)
        rule.onNodeWithText("Native mode").performClick()
        rule.onNodeWithText("Garage").assertExists()
        assertEquals("native", prefs.getViewMode())

        rule.onNodeWithContentDescription("Menu").performClick()
        rule.onNodeWithText("Web mode").performClick()
        // With view mode "web" stored, the recreated activity must start in web mode.
        rule.activityRule.scenario.recreate()
        val web = webView()
        assertEquals(server.url, shadowOf(web).lastLoadedUrl)
        val client = shadowOf(web).webViewClient
        // The WebViewClient callbacks are called by hand on the UI thread. An error during a load
        // must still show its text after onPageFinished.
        rule.runOnUiThread {
            client.onPageStarted(web, server.url, null)
            client.onReceivedError(web, null, null)
            client.onPageFinished(web, server.url)
        }
        rule.onNodeWithText("The page could not be loaded").assertExists()
        // A page finishing on a /login URL is treated as an expired session.
        rule.runOnUiThread { shadowOf(web).webViewClient.onPageFinished(web, server.url + "/login") }
        waitFor(expired)
        rule.onNodeWithText("Sign in").assertExists()
        assertNull(prefs.getSessionCookie())
    }

    @Test
    fun `sign out is asked first, can be cancelled, then clears the session`() {
        home()
        val question = "Sign out of ${server.url}?"
        // The header badge shows "d" for this user.
        rule.onNodeWithText("d").performClick()
        rule.onNodeWithText(question).assertExists()
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText(question).assertDoesNotExist()
        assertNotNull(prefs.getSessionCookie())
        rule.onNodeWithText("d").performClick()
        // More than one node can read "Logout", so hasClickAction picks the button.
        rule.onNode(hasText("Logout") and hasClickAction()).performClick()
        rule.onNodeWithText("Sign in").assertExists()
        assertNull(prefs.getSessionCookie())
        assertNull(prefs.getMobileToken())
    }
}
