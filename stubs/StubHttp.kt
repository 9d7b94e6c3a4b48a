// Shared plumbing for the HTTP stand-ins (GatewayStub, RelayStub), not a stand-in itself: a JDK
// HttpServer on 127.0.0.1 (ephemeral port) whose threads are all daemons, plus JSON helpers.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONException
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class StubHttpServer(handler: (HttpExchange) -> Unit) {
    private val pool: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "stub-http").apply { isDaemon = true } }
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.executor = pool
        server.createContext("/") { ex ->
            try {
                handler(ex)
            } catch (e: JSONException) {
                ex.reply(400, JSONObject().put("error", "bad json"))
            } catch (e: Exception) {
                ex.reply(500, JSONObject().put("error", e.toString()))
            } finally {
                ex.close()
            }
        }
        // The dispatcher thread inherits daemon status from the thread that starts the server.
        pool.submit { server.start() }.get()
    }

    fun stop() {
        pool.shutdownNow()
        server.stop(0)
    }
}

/** Sends [body] (a JSONObject/JSONArray, or null for no body) with status [code]; ignores a second reply. */
internal fun HttpExchange.reply(code: Int, body: Any? = null) {
    if (responseCode != -1) return
    if (body == null) return sendResponseHeaders(code, -1)
    val b = body.toString().toByteArray()
    responseHeaders.set("Content-Type", "application/json")
    sendResponseHeaders(code, b.size.toLong())
    responseBody.write(b)
}

internal fun errorJson(message: String): JSONObject = JSONObject().put("error", message)

internal fun HttpExchange.jsonBody(): JSONObject =
    requestBody.readBytes().toString(Charsets.UTF_8).let { if (it.isBlank()) JSONObject() else JSONObject(it) }

internal fun HttpExchange.bearer(): String =
    requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim() ?: ""

internal fun HttpExchange.query(): Map<String, String> =
    requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
        val kv = it.split("=", limit = 2)
        URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
    }
