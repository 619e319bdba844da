/*
 * Tests DiscoveryService over real UDP on loopback port 4210, with the test acting as the board.
 * The listening test sends announcements repeatedly and runs the main looper's tasks until the
 * callback has run. The scan test binds port 4210 itself and answers the probe from a helper
 * thread. The broadcast list comes from a private method called by reflection.
 */
package com.elrilia.mobile.network

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DiscoveryServiceTest {
    private val service = DiscoveryService(ApplicationProvider.getApplicationContext())

    /**
     * Reflection calls the private getBroadcastAddresses, so renaming it or adding parameters
     * breaks this helper.
     */
    @Suppress("UNCHECKED_CAST")
    private fun broadcastAddresses() = DiscoveryService::class.java.getDeclaredMethod("getBroadcastAddresses")
        .apply { isAccessible = true }.invoke(service) as List<InetAddress>

    @Test
    fun `the setting replaces every broadcast address`() {
        assertEquals(listOf(InetAddress.getByName("127.0.0.1")), broadcastAddresses())
        // clearProperty returns the old value, which finally puts back so the other tests keep
        // sending to loopback.
        val setting = System.clearProperty(DiscoveryService.ADDRESS_PROPERTY)
        try {
            // With the setting gone, the first address is the limited broadcast address.
            assertEquals(InetAddress.getByName("255.255.255.255"), broadcastAddresses().first())
        } finally {
            System.setProperty(DiscoveryService.ADDRESS_PROPERTY, setting)
        }
    }

    @Test
    fun `discovery hears boards again after it is stopped and started`() {
        val found = mutableListOf<String>()
        val json = """{"moduleName":"M","sn":"A","relayCount":4}""".toByteArray()
        // Sends up to 250 times, 40 ms apart, because the listener may not be bound when the first
        // packet goes out.
        fun hear() = DatagramSocket().use { board ->
            repeat(250) {
                board.send(DatagramPacket(json, json.size, InetSocketAddress("127.0.0.1", 4210)))
                shadowOf(Looper.getMainLooper()).idle()
                if (found.isNotEmpty()) return@use
                Thread.sleep(40)
            }
            throw AssertionError("No board heard")
        }
        try {
            service.startDiscovery { found += it.sn }
            hear()
            service.stopDiscovery()
            // Clearing found means the second hear passes only if the restarted listener hears the
            // board.
            found.clear()
            service.startDiscovery { found += it.sn }
            hear()
        } finally {
            // Stopping in finally releases port 4210 for the other tests.
            service.stopDiscovery()
        }
    }

    @Test
    fun `a scan takes the board's ip, else staIp, else apIp, else the sender`() {
        // Binding before the scan starts means the probe cannot arrive before the board socket
        // exists.
        val board = DatagramSocket(InetSocketAddress("127.0.0.1", 4210))
        val replies = thread {
            val probe = DatagramPacket(ByteArray(64), 64)
            board.receive(probe)
            assertEquals("RF4CH_DISCOVER", String(probe.data, 0, probe.length))
            listOf(
                """{"moduleName":"M","sn":"A","relayCount":4,"ip":"10.0.0.5","staIp":"10.0.0.6"}""",
                """{"moduleName":"M","sn":"B","relayCount":4,"ip":"0.0.0.0","staIp":"10.0.0.7","apIp":"192.168.4.1"}""",
                """{"moduleName":"M","sn":"C","relayCount":4,"staIp":"","apIp":"192.168.4.1"}""",
                """{"moduleName":"M","sn":"D","relayCount":4}"""
            ).forEach { json ->
                board.send(DatagramPacket(json.toByteArray(), json.length, probe.socketAddress))
            }
        }
        try {
            val found = runBlocking { service.manualScan() }.associate { it.sn to it.ip }
            assertEquals(mapOf("A" to "10.0.0.5", "B" to "10.0.0.7", "C" to "192.168.4.1", "D" to "127.0.0.1"), found)
        } finally {
            // Joins before closing so the reply thread is not cut off while it is still sending.
            replies.join()
            board.close()
        }
    }
}
