// Stand-in for the access gateway (a server): sign-in service (login with optional one-time code,
// enrolment codes, bearer tokens), the list of remote nodes, the DALI masterdata store and the
// app-update info, over HTTP on 127.0.0.1. State is public so tests can inspect and change it.
package stubs

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class GatewayStub(nodes: List<Pair<String, String>> = emptyList() /* ip to name */) {
    /** role: "admin", "super" or "normal"; a user with [otp] must also send that one-time code. */
    class User(var password: String, var role: String, var otp: String? = null, var otpSentTo: String? = null)

    val users: MutableMap<String, User> = ConcurrentHashMap(mapOf(
        "admin" to User("admin-pass", "admin"),
        "super" to User("super-pass", "super"),
        "tech" to User("tech-pass", "normal"),
        "otp" to User("otp-pass", "admin", otp = "246810", otpSentTo = "o***@example.com"),
    ))
    /** Enrolment code -> role of the user it creates; each code works once. */
    val enrolCodes: MutableMap<String, String> = ConcurrentHashMap(mapOf("ENROL-1" to "super"))
    /** Access token -> username. */
    val tokens: MutableMap<String, String> = ConcurrentHashMap()
    val nodes: MutableList<Pair<String, String>> = CopyOnWriteArrayList(nodes)
    /** "node|uid|ch" -> stored DALI devices. */
    val masterdata: MutableMap<String, MutableList<JSONObject>> = ConcurrentHashMap()
    @Volatile var versionCode = 10
    @Volatile var versionName = "0.1.9"

    private var http: StubHttpServer? = null
    val base: String get() = http!!.base

    fun start(): GatewayStub { http = StubHttpServer(::handle); return this }
    fun close() { http?.stop(); http = null }

    @Synchronized
    private fun handle(ex: HttpExchange) {
        when (val route = "${ex.requestMethod} ${ex.requestURI.path}") {
            "POST /auth/login" -> login(ex, ex.jsonBody())
            "POST /enroll" -> enroll(ex, ex.jsonBody())
            "GET /apkinfo/commissioner" ->
                ex.reply(200, JSONObject().put("versionCode", versionCode).put("versionName", versionName))
            "GET /me", "GET /nodes", "POST /dali/reload", "GET /dali/devices", "POST /dali/adopt" -> {
                val user = tokens[ex.bearer()]?.let { users[it] } ?: return ex.reply(401, errorJson("unauthorized"))
                val allowed = when (route) {
                    "POST /dali/reload" -> user.role == "admin"
                    "GET /dali/devices", "POST /dali/adopt" -> user.role == "admin" || user.role == "super"
                    else -> true
                }
                if (!allowed) return ex.reply(403, errorJson("forbidden"))
                when (route) {
                    "GET /me" -> ex.reply(200, JSONObject().put("role", user.role))
                    "GET /nodes" -> ex.reply(200, JSONArray().apply {
                        nodes.forEach { (ip, name) -> put(JSONObject().put("ip", ip).put("name", name).put("status", "online")) }
                    })
                    "POST /dali/reload" -> reload(ex, ex.jsonBody())
                    "GET /dali/devices" -> {
                        val q = ex.query()
                        val key = listOf("node", "uid", "ch").joinToString("|") { q[it].orEmpty() }
                        ex.reply(200, devicesJson(masterdata[key].orEmpty()))
                    }
                    "POST /dali/adopt" -> adopt(ex, ex.jsonBody())
                }
            }
            else -> ex.reply(404, errorJson("not found"))
        }
    }

    private fun login(ex: HttpExchange, b: JSONObject) {
        val user = users[b.optString("username")]
        if (user == null || user.password != b.optString("password")) return ex.reply(401, errorJson("invalid credentials"))
        val otp = b.optString("otp")
        if (user.otp != null && otp.isEmpty())
            return ex.reply(401, JSONObject().put("otp_required", true).put("sent_to", user.otpSentTo))
        if (user.otp != null && otp != user.otp) return ex.reply(401, errorJson("invalid code"))
        ex.reply(200, issueTokens(b.optString("username"), user.role))
    }

    private fun enroll(ex: HttpExchange, b: JSONObject) {
        val name = b.optString("username")
        val role = enrolCodes[b.optString("code")] ?: return ex.reply(403, errorJson("invalid enrolment code"))
        if (name.isEmpty() || name in users) return ex.reply(409, errorJson("user exists"))
        enrolCodes.remove(b.optString("code"))
        users[name] = User(b.optString("password"), role)
        ex.reply(200, issueTokens(name, role))
    }

    private fun issueTokens(name: String, role: String): JSONObject {
        val access = UUID.randomUUID().toString()
        tokens[access] = name
        return JSONObject().put("access", access).put("refresh", UUID.randomUUID().toString()).put("role", role)
    }

    /** Replaces node|uid|ch; a device keeps the daliUuid of the earlier entry with the same (active) serial. */
    private fun reload(ex: HttpExchange, b: JSONObject) {
        val key = listOf("node", "uid", "ch").joinToString("|") { b.optString(it) }
        val old = masterdata[key].orEmpty()
        val used = mutableSetOf<String>()
        val uploaded = b.optJSONArray("devices") ?: JSONArray()
        val list = MutableList(uploaded.length()) { i ->
            val d = JSONObject(uploaded.getJSONObject(i).toString())
            val serial = d.optString("serial")
            val prev = old.firstOrNull {
                (it.optString("activeSerial") == serial || it.optString("serial") == serial) && it.optString("daliUuid") !in used
            }
            val uuid = prev?.optString("daliUuid") ?: UUID.randomUUID().toString()
            used += uuid
            d.put("daliUuid", uuid).put("activeSerial", serial).put("status", "active").put("label", "")
        }
        masterdata[key] = list
        ex.reply(200, devicesJson(list))
    }

    private fun adopt(ex: HttpExchange, b: JSONObject) {
        val device = masterdata.values.flatten().firstOrNull { it.optString("daliUuid") == b.optString("daliUuid") }
            ?: return ex.reply(404, errorJson("unknown device"))
        device.put("activeSerial", b.optString("serial"))
        ex.reply(200, JSONObject().put("device", device))
    }

    private fun devicesJson(list: List<JSONObject>) =
        JSONObject().put("devices", JSONArray().apply { list.forEach { put(it) } })
}
