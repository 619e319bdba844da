package com.elrilia.mobile.network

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

@RunWith(RobolectricTestRunner::class)
class DiscoveryServiceTest {
    private val service = DiscoveryService(ApplicationProvider.getApplicationContext())

    @Suppress("UNCHECKED_CAST")
    private fun broadcastAddresses() = DiscoveryService::class.java.getDeclaredMethod("getBroadcastAddresses")
        .apply { isAccessible = true }.invoke(service) as List<InetAddress>

    @Test
    fun `the setting replaces every broadcast address`() {
        assertEquals(listOf(InetAddress.getByName("127.0.0.1")), broadcastAddresses())
        val setting = System.clearProperty(DiscoveryService.ADDRESS_PROPERTY)
        try {
            assertEquals(InetAddress.getByName("255.255.255.255"), broadcastAddresses().first())
        } finally {
            System.setProperty(DiscoveryService.ADDRESS_PROPERTY, setting)
        }
    }

    @Test
    fun `a scan takes the board's ip, else staIp, else apIp, else the sender`() {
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
            replies.join()
            board.close()
        }
    }
}
