package dk.mo2.commissioner.net

import android.content.Context
import android.os.Build
import dk.mo2.commissioner.model.MasterDevice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Talks to the access gateway. Holds the bearer tokens; they persist in
 * preferences so the user stays logged in across app restarts.
 */
class AccessClient(context: Context) {
    /**
     * The base URL is read from the "commissioner.gateway" system property on each access, with a
     * fixed default as fallback; every request path is appended to it directly, e.g. BASE + "/me".
     */
    companion object { val BASE: String get() = System.getProperty("commissioner.gateway", "https://gateway.example") }

    /**
     * All persisted state, meaning both tokens and deviceId, lives in the private "relay_auth"
     * preferences file, reached through the application context rather than the caller's context.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences("relay_auth", Context.MODE_PRIVATE)
    private val client = OkHttpClient()
    private val JSON = "application/json".toMediaType()

    /**
     * There is no in-memory copy: each read goes to SharedPreferences. Writes use apply(), so
     * later reads see the new value at once while it is saved in the background. Assigning null
     * removes the key.
     */
    private var access: String?
        get() = prefs.getString("access", null)
        set(v) { prefs.edit().putString("access", v).apply() }
    private var refresh: String?
        get() = prefs.getString("refresh", null)
        set(v) { prefs.edit().putString("refresh", v).apply() }

    /** Stable per-install device identifier, generated once and persisted. */
    val deviceId: String
        get() = prefs.getString("deviceId", null) ?: run {
            // Built only when no id is stored, then saved and read back on later calls. It
            // combines the device model (or "android" when the model is null) with the first 8
            // characters of a random UUID, e.g. "<model>-1a2b3c4d".
            val id = "${Build.MODEL ?: "android"}-${UUID.randomUUID().toString().take(8)}"
            prefs.edit().putString("deviceId", id).apply(); id
        }

    /**
     * This only means an access token is stored; me() is what asks the gateway whether that token
     * is still accepted.
     */
    val isLoggedIn: Boolean get() = access != null
    fun currentToken(): String? = access
    /**
     * Clears both tokens but keeps deviceId and otpSentTo.
     */
    fun logout() { prefs.edit().remove("access").remove("refresh").apply() }

    /**
     * The message is either the gateway's "error" text or a fixed marker such as "otp_required".
     * It is thrown by login, enroll and the DALI calls.
     */
    class AuthError(val msg: String) : Exception(msg)

    /** Holds the OTP destination hint when 2FA is awaited. */
    var otpSentTo: String? = null
        /**
         * Set only by login on the OTP-required branch and never cleared afterwards.
         */
        private set

    /**
     * Runs the blocking OkHttp call on the IO dispatcher. The bearer header is added only when
     * auth is true and a token is stored. A missing or non-JSON body becomes an empty JSONObject,
     * so callers fall back to their optString defaults.
     */
    private suspend fun post(path: String, body: JSONObject, auth: Boolean = false): Pair<Int, JSONObject> =
        withContext(Dispatchers.IO) {
            val req = Request.Builder().url(BASE + path)
                .post(body.toString().toRequestBody(JSON))
            if (auth) access?.let { req.header("Authorization", "Bearer $it") }
            // use() closes the response once the body has been read inside the block.
            client.newCall(req.build()).execute().use { r ->
                val txt = r.body?.string() ?: "{}"
                Pair(r.code, runCatching { JSONObject(txt) }.getOrDefault(JSONObject()))
            }
        }

    /**
     * Unlike post, this attaches the token whenever one is stored. A reply that is not a JSON
     * object is kept as raw text under "_array". Only me() calls it.
     */
    private suspend fun get(path: String): Pair<Int, JSONObject> = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(BASE + path)
            .also { rb -> access?.let { rb.header("Authorization", "Bearer $it") } }
        client.newCall(req.build()).execute().use { r ->
            val txt = r.body?.string() ?: "{}"
            Pair(r.code, runCatching { JSONObject(txt) }.getOrElse { JSONObject().put("_array", txt) })
        }
    }

    /** Fetch the node inventory the gateway knows about. */
    suspend fun nodes(): List<RemoteNode> = withContext(Dispatchers.IO) {
        // This builds its own request because the reply is a JSON array, not an object.
        val req = Request.Builder().url("$BASE/nodes")
            .also { rb -> access?.let { rb.header("Authorization", "Bearer $it") } }
        client.newCall(req.build()).execute().use { r ->
            if (r.code != 200) return@withContext emptyList()
            val txt = r.body?.string() ?: "[]"
            val arr = runCatching { JSONArray(txt) }.getOrNull() ?: return@withContext emptyList()
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // Missing fields become empty strings, and a node counts as online only when
                // status is exactly "online".
                RemoteNode(ip = o.optString("ip"), name = o.optString("name", ""),
                    online = o.optString("status", "") == "online")
            }
        }
    }

    /**
     * Log in. Returns the role on success; throws AuthError("otp_required")
     * when the gateway asks for 2FA, in which case [otpSentTo] holds the
     * destination the code was sent to.
     */
    suspend fun login(username: String, password: String, otp: String?): String {
        val body = JSONObject().put("username", username).put("password", password)
            .put("deviceId", deviceId)
            .put("deviceName", Build.MODEL ?: "Android")
        // The OTP is sent only when non-empty: a first attempt passes null, and the retry after
        // "otp_required" passes the code.
        if (!otp.isNullOrEmpty()) body.put("otp", otp)
        val (code, json) = post("/auth/login", body)
        // Only a 401 that carries otp_required is treated as a 2FA request. Any other 401 falls
        // through to the generic failure below.
        if (code == 401 && json.optBoolean("otp_required")) {
            otpSentTo = json.optString("sent_to", null)
            throw AuthError("otp_required")
        }
        // Success needs both status 200 and an "access" field. Otherwise the gateway's "error"
        // text is used, or "login failed".
        if (code != 200 || !json.has("access")) throw AuthError(json.optString("error", "login failed"))
        // Tokens are stored only after success. A missing refresh token stores null, which removes
        // any older one.
        access = json.optString("access"); refresh = json.optString("refresh", null)
        return json.optString("role", "normal")
    }

    /** Enroll this device with an enrollment code. */
    suspend fun enroll(username: String, code: String, password: String): String {
        // Sends the same device fields as login, but with an enrollment code in place of an OTP;
        // there is no 2FA branch.
        val body = JSONObject().put("username", username).put("code", code)
            .put("password", password).put("deviceId", deviceId)
            .put("deviceName", Build.MODEL ?: "Android")
        val (status, json) = post("/enroll", body)
        // Follows the same success rule as login: status 200 and an "access" field.
        if (status != 200 || !json.has("access")) throw AuthError(json.optString("error", "enrollment failed"))
        access = json.optString("access"); refresh = json.optString("refresh", null)
        return json.optString("role", "normal")
    }

    /** Returns the current role, or null if the stored session is no longer valid. */
    suspend fun me(): String? {
        val (code, json) = get("/me")
        // Any non-200 status gives null. Network errors from execute() are not caught here and
        // reach the caller.
        return if (code == 200) json.optString("role", "normal") else null
    }

    /** Reads an int field, or null when the key is missing or JSON null. */
    private fun JSONObject.intOrNull(k: String): Int? =
        if (!isNull(k) && has(k)) getInt(k) else null

    /**
     * Argument order is positional and must match the MasterDevice constructor.
     */
    private fun parseDevice(o: JSONObject): MasterDevice {
        // JSON nulls stay as null entries so scene indices stay aligned, e.g. [0,null,254] becomes
        // [0, null, 254]. A missing array gives an empty list.
        val scenes = ArrayList<Int?>()
        val arr = o.optJSONArray("scenes")
        if (arr != null) {
            for (i in 0 until arr.length()) scenes.add(if (arr.isNull(i)) null else arr.getInt(i))
        }
        // activeSerial is null when missing or JSON null, and status defaults to "active". Each
        // numeric field is null when absent or JSON null.
        return MasterDevice(
            o.optString("daliUuid"),
            o.optString("label", ""),
            if (!o.isNull("activeSerial")) o.optString("activeSerial", null) else null,
            o.optString("status", "active"),
            o.intOrNull("shortAddr"),
            o.intOrNull("deviceType"),
            o.intOrNull("groupsMask"),
            o.intOrNull("fadeTime"),
            o.intOrNull("fadeRate"),
            o.intOrNull("extFadeTime"),
            o.intOrNull("minLevel"),
            o.intOrNull("maxLevel"),
            o.intOrNull("powerOnLevel"),
            o.intOrNull("sysFailLevel"),
            o.intOrNull("physMin"),
            o.intOrNull("version"),
            o.intOrNull("lightSource"),
            scenes
        )
    }

    private fun parseDevices(json: JSONObject): List<MasterDevice> {
        // A reply without a "devices" array yields an empty list.
        val arr = json.optJSONArray("devices") ?: return emptyList()
        return (0 until arr.length()).map { i -> parseDevice(arr.getJSONObject(i)) }
    }

    /** GET with the bearer token; an unparsable reply becomes an empty object. */
    private suspend fun authedGet(path: String): Pair<Int, JSONObject> = withContext(Dispatchers.IO) {
        // Same as get(), except that an unparsable reply becomes an empty object; masterDevices
        // relies on this so that parseDevices finds no devices.
        val req = Request.Builder().url(BASE + path)
            .also { rb -> access?.let { rb.header("Authorization", "Bearer $it") } }
        client.newCall(req.build()).execute().use { r ->
            val txt = r.body?.string() ?: "{}"
            Pair(r.code, runCatching { JSONObject(txt) }.getOrDefault(JSONObject()))
        }
    }

    /** Query the relay's DALI devices on a node channel. */
    suspend fun masterDevices(node: String, uid: String, channel: Int): List<MasterDevice> {
        val (code, json) = authedGet("/dali/devices?node=$node&uid=$uid&ch=$channel")
        // A non-200 status throws with the gateway's error text or a fallback such as "devices
        // 403".
        if (code != 200) throw AuthError(json.optString("error", "devices $code"))
        return parseDevices(json)
    }

    /** Upload a device list for a node channel and return the stored result. */
    suspend fun reloadMaster(node: String, uid: String, channel: Int, devices: JSONArray): List<MasterDevice> {
        // The caller's array is sent unchanged under "devices", and the reply is parsed like a
        // device query.
        val body = JSONObject().put("node", node).put("uid", uid).put("ch", channel)
            .put("devices", devices)
        val (code, json) = post("/dali/reload", body, true)
        if (code != 200) throw AuthError(json.optString("error", "reload $code"))
        return parseDevices(json)
    }

    /** Bind a DALI device to a serial; returns the updated device if the reply has one. */
    suspend fun adopt(daliUuid: String, serial: String): MasterDevice? {
        val body = JSONObject().put("daliUuid", daliUuid).put("serial", serial)
        // Passes auth = true so the bearer token is attached when stored.
        val (code, json) = post("/dali/adopt", body, true)
        if (code != 200) throw AuthError(json.optString("error", "adopt $code"))
        // Returns null when the reply has no "device" object, even on status 200.
        return json.optJSONObject("device")?.let { parseDevice(it) }
    }

}
