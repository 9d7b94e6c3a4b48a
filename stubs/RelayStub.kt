// Stand-in for the relay server (a server): carries the app's Art-Net traffic to nodes for remote
// access. HTTP on 127.0.0.1: /relay/send puts bytes on UDP from [udpIp]:6454 (loopback targets only),
// /relay/receive hands back datagrams that arrived at [udpIp]:6454, /relay/drain drops them.
// Every call needs "Authorization: Bearer <token>" accepted by [tokenValid], else 401.
package stubs

import com.sun.net.httpserver.HttpExchange
import org.json.JSONObject
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

class RelayStub(val udpIp: String, private val tokenValid: (String) -> Boolean = { it.isNotEmpty() }) {
    private val queue = LinkedBlockingQueue<Pair<String, ByteArray>>()   // (from ip, datagram)
    private val sentCount = AtomicInteger()
    /** Datagrams forwarded by /relay/send. */
    val sent: Int get() = sentCount.get()

    private var socket: DatagramSocket? = null
    private var http: StubHttpServer? = null
    val base: String get() = http!!.base

    init {
        require(InetAddress.getByName(udpIp).isLoopbackAddress) { "RelayStub binds only to loopback, not $udpIp" }
    }

    fun start(): RelayStub {
        val s = DatagramSocket(null).apply { reuseAddress = true; bind(InetSocketAddress(udpIp, 6454)) }
        socket = s
        thread(isDaemon = true, name = "RelayStub $udpIp") {
            val buf = ByteArray(2048)
            while (true) {
                val p = DatagramPacket(buf, buf.size)
                try { s.receive(p) } catch (e: IOException) { break }
                queue.add(p.address.hostAddress to p.data.copyOf(p.length))
            }
        }
        http = StubHttpServer(::handle)
        return this
    }

    fun close() {
        http?.stop(); http = null
        socket?.close(); socket = null
    }

    private fun handle(ex: HttpExchange) {
        val route = "${ex.requestMethod} ${ex.requestURI.path}"
        if (route !in setOf("POST /relay/send", "GET /relay/receive", "POST /relay/drain")) return ex.reply(404, errorJson("not found"))
        if (!tokenValid(ex.bearer())) return ex.reply(401, errorJson("unauthorized"))
        when (route) {
            "POST /relay/send" -> {
                val b = ex.jsonBody()
                val ip = b.optString("ip")
                if (!ip.matches(Regex("""127(\.\d{1,3}){3}"""))) return ex.reply(400, errorJson("only loopback targets"))
                val data = try { Base64.getDecoder().decode(b.optString("data")) } catch (e: IllegalArgumentException) {
                    return ex.reply(400, errorJson("bad base64"))
                }
                val s = socket ?: return ex.reply(503, errorJson("closed"))
                s.send(DatagramPacket(data, data.size, InetAddress.getByName(ip), 6454))
                sentCount.incrementAndGet()
                ex.reply(200, JSONObject())
            }
            "GET /relay/receive" -> {
                val seconds = ex.query()["timeout"]?.toDoubleOrNull()?.coerceIn(0.0, 60.0) ?: 0.0
                val got = queue.poll((seconds * 1000).toLong(), TimeUnit.MILLISECONDS) ?: return ex.reply(204)
                ex.reply(200, JSONObject().put("ip", got.first).put("data", Base64.getEncoder().encodeToString(got.second)))
            }
            "POST /relay/drain" -> { queue.clear(); ex.reply(200, JSONObject()) }
        }
    }
}
