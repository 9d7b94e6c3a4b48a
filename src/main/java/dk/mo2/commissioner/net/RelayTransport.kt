package dk.mo2.commissioner.net

import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Art-Net to remote nodes through the relay, over HTTP with the gateway's bearer token:
 * POST base/relay/send {ip, data}, GET base/relay/receive?timeout=s ({ip, data}, or 204 when
 * nothing came), POST base/relay/drain. Packet bytes travel base64-encoded.
 */
class RelayTransport(private val base: String, private val token: String) : Transport {
    private val client = OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS).build()
    private val json = "application/json".toMediaType()

    private fun call(path: String, body: JSONObject?): Pair<Int, String> {
        val req = Request.Builder().url(base + path).header("Authorization", "Bearer $token")
        if (body != null) req.post(body.toString().toRequestBody(json))
        return client.newCall(req.build()).execute().use { r ->
            if (r.code != 200 && r.code != 204) throw java.io.IOException("relay $path: ${r.code}")
            Pair(r.code, r.body?.string().orEmpty())
        }
    }

    override suspend fun send(bytes: ByteArray, ip: String) = withContext(Dispatchers.IO) {
        call("/relay/send", JSONObject().put("ip", ip).put("data", Base64.getEncoder().encodeToString(bytes)))
        Unit
    }

    override suspend fun receive(timeoutSeconds: Double): Transport.Received = withContext(Dispatchers.IO) {
        if (timeoutSeconds <= 0) throw Transport.TimeoutException()
        val (code, text) = call("/relay/receive?timeout=$timeoutSeconds", null)
        if (code == 204) throw Transport.TimeoutException()
        val o = JSONObject(text)
        Transport.Received(Base64.getDecoder().decode(o.getString("data")), o.getString("ip"))
    }

    /** A failed drain leaves nothing worse behind than stale packets, so it is not reported. */
    override suspend fun drain() = withContext(Dispatchers.IO) {
        runCatching { call("/relay/drain", JSONObject()) }
        Unit
    }

    override fun close() {
        client.dispatcher.executorService.shutdown()
        client.connectionPool.evictAll()
    }
}
