/*
 * Finds devices on the local network over UDP. startDiscovery takes a Wi-Fi multicast lock and
 * launches two coroutines: one receives on the discovery port, and the other sends a probe to each
 * broadcast address every five seconds. stopDiscovery cancels both coroutines, closes the
 * listening socket and releases the lock. Replies are parsed as JSON into DiscoveredDevice and
 * kept in one synchronized map that is shared with manualScan, which does a one-shot probe on its
 * own socket. The listener keys that map by sender address and port, while manualScan keys it by
 * serial number.
 */
package com.elrilia.mobile.network

import android.content.Context
import android.net.wifi.WifiManager
import com.elrilia.mobile.model.DiscoveredDevice
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DiscoveryService(private val context: Context) {

    companion object {
        private const val DISCOVERY_PORT = 4210
        const val ADDRESS_PROPERTY = "elrilia.discovery.address"
    }

    /**
     * SupervisorJob keeps a failure in one launched coroutine from cancelling the other or the
     * scope; IO suits the blocking socket calls.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var discoveryJob: Job? = null
    private var listeningJob: Job? = null
    private var multicastLock: WifiManager.MulticastLock? = null
    /**
     * Volatile because the listening coroutine sets it on an IO thread, while stopDiscovery reads
     * and closes it from the caller's thread.
     */
    @Volatile private var listeningSocket: DatagramSocket? = null

    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val deviceAdapter = moshi.adapter(DiscoveredDevice::class.java)

    /**
     * Written by the listening coroutine and manualScan and cleared by stopDiscovery, which can
     * run on different threads.
     */
    private val discoveredDevices = Collections.synchronizedMap(mutableMapOf<String, DiscoveredDevice>())

    fun startDiscovery(onDeviceFound: (DiscoveredDevice) -> Unit) {
        // A second call while discovery runs returns before its callback is added; stopDiscovery
        // nulls discoveryJob so a later call starts again.
        if (discoveryJob != null) return

        deviceListeners.add(onDeviceFound)

        // Acquire multicast lock
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        multicastLock = wifiManager.createMulticastLock("CONTROL4RELAY_Discovery")
        // With reference counting, each acquire needs one release; stopDiscovery releases once and
        // then drops the lock.
        multicastLock?.setReferenceCounted(true)
        multicastLock?.acquire()

        // Listen for responses
        listeningJob = scope.launch {
            listenForResponses()
        }

        // Periodic broadcast (every 5 seconds)
        startPeriodicBroadcast()
    }

    fun stopDiscovery() {
        discoveryJob?.cancel()
        discoveryJob = null
        listeningJob?.cancel()
        // receive() ignores cancellation: closing the socket ends it now and frees the port.
        listeningSocket?.close()
        multicastLock?.release()
        multicastLock = null
        discoveredDevices.clear()
    }

    private val deviceListeners = mutableListOf<(DiscoveredDevice) -> Unit>()

    private fun startPeriodicBroadcast() {
        discoveryJob = scope.launch {
            // The probe goes out at once and then every 5000 ms; cancellation during delay ends
            // the loop.
            while (isActive) {
                broadcastDiscovery()
                delay(5000)
            }
        }
    }

    private suspend fun broadcastDiscovery() = withContext(Dispatchers.IO) {
        try {
            // Closed also when a send fails.
            DatagramSocket().use { socket ->
                socket.broadcast = true
                socket.soTimeout = 2000

                val message = "RF4CH_DISCOVER".toByteArray(Charsets.US_ASCII)

                for (broadcastAddr in getBroadcastAddresses()) {
                    val packet = DatagramPacket(message, message.size, broadcastAddr, DISCOVERY_PORT)
                    socket.send(packet)
                }
            }
        } catch (_: Exception) {}
    }

    private suspend fun listenForResponses() = withContext(Dispatchers.IO) {
        try {
            // Bound to the same port the probes are sent to, so any datagram arriving there is
            // read, and whatever is not valid JSON is dropped by the inner catch.
            // Closed also when receive fails with anything but a timeout.
            DatagramSocket(DISCOVERY_PORT).use { socket ->
                listeningSocket = socket
                // The timeout wakes receive at least every 30 s, so the loop can recheck isActive
                // even when no traffic arrives; the timeout itself is swallowed below.
                socket.soTimeout = 30000

                // A reply longer than 512 bytes is cut off by receive, so its JSON fails to parse
                // and it is dropped.
                val buffer = ByteArray(512)
                val packet = DatagramPacket(buffer, buffer.size)

                while (isActive) {
                    try {
                        socket.receive(packet)
                        val json = String(packet.data, 0, packet.length, Charsets.US_ASCII)
                        try {
                            val device = deviceAdapter.fromJson(json)
                            if (device != null) {
                                val senderIp = packet.address.hostAddress
                                if (senderIp != null) {
                                    val key = "$senderIp:${packet.port}"
                                    if (!discoveredDevices.containsKey(key)) {
                                        discoveredDevices[key] = device
                                        // Listeners run on the main thread, so they can touch UI
                                        // state directly.
                                        withContext(Dispatchers.Main) {
                                            deviceListeners.forEach { it(device) }
                                        }
                                    }
                                }
                            }
                        } catch (_: Exception) {}
                    } catch (_: SocketTimeoutException) {
                        // Continue listening
                    }
                }
            }
        } catch (e: Exception) {
            // This is reached when binding fails (for example, the port is in use) or when
            // stopDiscovery closes the socket. Listening is not restarted afterwards.
            delay(2000)
        }
    }

    suspend fun manualScan(): List<DiscoveredDevice> = withContext(Dispatchers.IO) {
        // An ephemeral port, so replies must be addressed back to this socket's port; the finally
        // block closes it.
        val socket = DatagramSocket()
        socket.broadcast = true
        socket.soTimeout = 5000

        try {
            val message = "RF4CH_DISCOVER".toByteArray(Charsets.US_ASCII)
            for (broadcastAddr in getBroadcastAddresses()) {
                val packet = DatagramPacket(message, message.size, broadcastAddr, DISCOVERY_PORT)
                socket.send(packet)
            }

            val buffer = ByteArray(512)
            val packet = DatagramPacket(buffer, buffer.size)
            // The scan ends after 5 s of silence (timeout) or once the deadline passes, which is
            // checked after each reply.
            val deadline = System.currentTimeMillis() + 5000

            while (System.currentTimeMillis() < deadline) {
                try {
                    socket.receive(packet)
                    val json = String(packet.data, 0, packet.length, Charsets.US_ASCII)
                    // A malformed reply is skipped and the scan goes on.
                    val device = runCatching { deviceAdapter.fromJson(json) }.getOrNull()
                    if (device != null) {
                        val senderIp = packet.address.hostAddress ?: ""
                        // Prefer broadcast-provided IP, then STA/AP IP, then UDP sender
                        val bestIp = device.ip?.takeIf { it.isNotBlank() && it != "0.0.0.0" }
                            ?: device.staIp?.takeIf { it.isNotBlank() && it != "0.0.0.0" }
                            ?: device.apIp?.takeIf { it.isNotBlank() && it != "0.0.0.0" }
                            ?: senderIp
                        // A later reply with the same sn replaces the earlier entry.
                        discoveredDevices[device.sn] = device.copy(ip = bestIp)
                    }
                } catch (_: SocketTimeoutException) {
                    break
                }
            }
        } catch (_: Exception) {
        } finally {
            socket.close()
        }

        // Also returns entries that the background listener stored, and still runs after a send
        // failure.
        discoveredDevices.values.toList()
    }

    private fun getBroadcastAddresses(): List<InetAddress> {
        // The setting for runs and tests: probes go to this one address instead of broadcasting.
        System.getProperty(ADDRESS_PROPERTY)?.takeIf { it.isNotBlank() }?.let {
            return listOf(InetAddress.getByName(it))
        }

        // The set means an address reported twice, such as the global one, is probed once.
        val addresses = mutableSetOf<InetAddress>()

        // Global broadcast
        addresses.add(InetAddress.getByName("255.255.255.255"))

        // Interface-specific broadcasts
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val iface = interfaces.nextElement()
                // Down and loopback interfaces are skipped; addresses without a broadcast, such as
                // IPv6 ones, yield null and are ignored.
                if (iface.isUp && !iface.isLoopback) {
                    for (ifAddr in iface.interfaceAddresses) {
                        ifAddr.broadcast?.let { addresses.add(it) }
                    }
                }
            }
        } catch (_: Exception) {}

        return addresses.toList()
    }
}
