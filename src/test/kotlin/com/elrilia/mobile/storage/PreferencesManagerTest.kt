/*
 * Runs PreferencesManager on Robolectric's application context and checks how saved devices,
 * session values, the server URL and the view mode are stored and read back. Each test writes
 * values and then reads them through the getters.
 */
package com.elrilia.mobile.storage

import androidx.test.core.app.ApplicationProvider
import com.elrilia.mobile.model.SavedDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferencesManagerTest {
    private val prefs = PreferencesManager(ApplicationProvider.getApplicationContext())

    @Test
    fun `a saved device replaces the one at its IP and only a non-empty PIN is kept`() {
        prefs.saveDevice(SavedDevice("Old", "10.0.0.2", 80, "1234"))
        prefs.saveDevice(SavedDevice("Garage", "10.0.0.3"))
        // Same IP as "Old", so this save replaces it, and the replacement ends up after Garage in
        // the list.
        prefs.saveDevice(SavedDevice("New", "10.0.0.2", 8080, "4321"))
        assertEquals(listOf("Garage", "New"), prefs.getDevices().map { it.name })
        assertEquals("4321", prefs.getSavedPin("10.0.0.2"))
        // A device saved without a PIN has no stored PIN.
        assertNull(prefs.getSavedPin("10.0.0.3"))
        prefs.deleteDevice("10.0.0.2")
        assertEquals(listOf("10.0.0.3"), prefs.getDevices().map { it.ip })
    }

    @Test
    fun `clearing the session keeps the devices and the server, and the view mode is web or native`() {
        prefs.saveDevice(SavedDevice("Garage", "10.0.0.3"))
        // The surrounding spaces and the trailing slash are removed, as the read below shows.
        prefs.setServerUrl(" http://127.0.0.1:8080/ ")
        prefs.setSessionCookie("rfcontrol_session=s")
        // A blank token is stored as no token.
        prefs.setMobileToken("  ")
        assertNull(prefs.getMobileToken())
        prefs.setMobileToken("t")
        prefs.setSavedLogin("demo")
        // Clears the cookie, the token and the saved username, and leaves the server URL and the
        // devices.
        prefs.clearSession()
        assertNull(prefs.getSessionCookie())
        assertNull(prefs.getMobileToken())
        assertNull(prefs.getSavedUsername())
        assertEquals("http://127.0.0.1:8080", prefs.getServerUrl())
        assertEquals(1, prefs.getDevices().size)

        // The view mode defaults to "native".
        assertEquals("native", prefs.getViewMode())
        prefs.setViewMode("web")
        assertEquals("web", prefs.getViewMode())
        // Only exactly "web" is kept, so "WEB" reads back as "native".
        prefs.setViewMode("WEB")
        assertEquals("native", prefs.getViewMode())
    }
}
