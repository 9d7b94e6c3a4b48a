package dk.mo2.commissioner.net

import dk.mo2.commissioner.protocol.ArtNet
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Art-Net over UDP. Nodes answer to port 6454 of the sender, so the socket is bound to
 * [ArtNet.PORT] on this device's IPv4 address. That port can be bound once, so every instance
 * shares one socket, opened on first use.
 */
class ArtNetTransport : Transport {
    private fun socket(): DatagramSocket = synchronized(ArtNetTransport) {
        socket?.takeUnless { it.isClosed } ?: DatagramSocket(null).also {
            it.reuseAddress = true
            it.broadcast = true
            it.bind(InetSocketAddress(localIPv4()?.let(InetAddress::getByName), ArtNet.PORT))
            socket = it
        }
    }

    override suspend fun send(bytes: ByteArray, ip: String) = withContext(Dispatchers.IO) {
        socket().send(DatagramPacket(bytes, bytes.size, InetAddress.getByName(ip), ArtNet.PORT))
    }

    override suspend fun receive(timeoutSeconds: Double): Transport.Received = withContext(Dispatchers.IO) {
        val s = socket()
        val ms = (timeoutSeconds * 1000).toInt()
        if (ms <= 0) throw Transport.TimeoutException()
        s.soTimeout = ms
        val packet = DatagramPacket(ByteArray(1500), 1500)
        try {
            s.receive(packet)
        } catch (e: SocketTimeoutException) {
            throw Transport.TimeoutException()
        }
        Transport.Received(packet.data.copyOf(packet.length), packet.address.hostAddress ?: "")
    }

    override suspend fun drain() = withContext(Dispatchers.IO) {
        val s = socket()
        s.soTimeout = 1
        val packet = DatagramPacket(ByteArray(1500), 1500)
        try {
            while (true) s.receive(packet)
        } catch (_: SocketTimeoutException) {
        }
    }

    override fun close() {
        synchronized(ArtNetTransport) { socket?.close(); socket = null }
    }

    companion object {
        private var socket: DatagramSocket? = null

        /** This device's IPv4 address; the setting commissioner.localIPv4 overrides it. */
        fun localIPv4(): String? = System.getProperty("commissioner.localIPv4")
            ?: NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }
                .firstOrNull { it is Inet4Address }?.hostAddress
    }
}
