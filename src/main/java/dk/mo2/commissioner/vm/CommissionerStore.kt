/*
 * Holds the commissioning app's observable state as StateFlows and sends device actions through
 * one Commissioner object, with prepareTransport picking local or relay transport before most
 * calls. DALI gear and DMX fixtures are cached in maps whose string keys are built from node ip
 * and UID, plus the current channel for gear. Each update copies the map and replaces the flow
 * value, so collectors see a new object. Bus edits send the device command first and then patch
 * the cached gear. Login state from AccessClient gates commissioning, compare and masterdata
 * reload, and only node IPs are persisted.
 */
package dk.mo2.commissioner.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dk.mo2.commissioner.BuildConfig
import dk.mo2.commissioner.model.DALIGear
import dk.mo2.commissioner.model.DMXFixture
import dk.mo2.commissioner.model.DiscoveredNode
import dk.mo2.commissioner.model.GearProfile
import dk.mo2.commissioner.model.MasterCompare
import dk.mo2.commissioner.model.MasterDevice
import dk.mo2.commissioner.model.NodeStorage
import dk.mo2.commissioner.model.RDMDevice
import dk.mo2.commissioner.net.AccessClient
import dk.mo2.commissioner.protocol.Commissioner
import dk.mo2.commissioner.protocol.DALI
import dk.mo2.commissioner.protocol.RDMUID
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * App state: node list, RDM devices, DALI gear and DMX fixtures.
 *
 *  - The node list (ip only) is remembered across launches; the rest of
 *    the runtime state (UIDs, gear, fixtures) is session-only.
 *  - Gear is keyed per Node × UID × Bus-channel: two UIDs on one node
 *    have their own bus scans.
 */
class CommissionerStore(app: Application) : AndroidViewModel(app) {

    /**
     * Single protocol object shared by every operation. Its transport mode is switched by
     * prepareTransport, probe and scanForNodes, so the mode is state shared by all concurrent
     * calls.
     */
    private val commissioner = Commissioner()
    /**
     * Persists only the list of node IP strings, through persist().
     */
    private val storage = NodeStorage(app)
    /**
     * Handles login, token, remote directory and masterdata calls.
     */
    private val access = AccessClient(app)

    /**
     * Local node list. Entries are replaced with copies via updateNode, never changed in place.
     */
    private val _nodes = MutableStateFlow<List<DiscoveredNode>>(emptyList())
    val nodes = _nodes.asStateFlow()
    /**
     * RDM devices, keyed by node ip, filled by discoverUIDs.
     */
    private val _uidsByNode = MutableStateFlow<Map<String, List<RDMDevice>>>(emptyMap())
    val uidsByNode = _uidsByNode.asStateFlow()
    /**
     * DALI gear lists keyed by busKey, so each node, UID and channel has its own list.
     */
    private val _gearsByBus = MutableStateFlow<Map<String, List<DALIGear>>>(emptyMap())
    val gearsByBus = _gearsByBus.asStateFlow()
    // DMX fixtures — separate per-bus map so DALI gear stays untouched.
    private val _dmxByBus = MutableStateFlow<Map<String, List<DMXFixture>>>(emptyMap())
    val dmxByBus = _dmxByBus.asStateFlow()
    private val _scanningDMX = MutableStateFlow(false)
    val scanningDMX = _scanningDMX.asStateFlow()
    /**
     * Internal and mutable, unlike most backing flows, so code in the same module can post DMX
     * status text directly.
     */
    internal val _dmxStatus = MutableStateFlow<String?>(null)
    val dmxStatus = _dmxStatus.asStateFlow()

    /**
     * Set only around discoverUIDs in this class.
     */
    private val _busy = MutableStateFlow(false)
    val busy = _busy.asStateFlow()
    private val _scanningBus = MutableStateFlow(false)
    val scanningBus = _scanningBus.asStateFlow()
    private val _scanningNodes = MutableStateFlow(false)
    val scanningNodes = _scanningNodes.asStateFlow()
    private val _lastError = MutableStateFlow<String?>(null)
    val lastError = _lastError.asStateFlow()

    /**
     * Selected DALI bus channel. It is read at call time by busKey and by every bus command, so
     * switching it redirects both the cache and the commands.
     */
    private val _channel = MutableStateFlow(0)
    val channel = _channel.asStateFlow()
    fun setChannel(c: Int) { _channel.value = c }

    /**
     * Held only around the cache rewrites in setShortAddress and swapShortAddress.
     */
    private val busLock = Mutex()

    /**
     * Key is ip, dotted UID and the channel current at call time, e.g. channel 2 gives
     * "<ip>|<uid>|2". After setChannel, the same node and UID read and write a different gear
     * list.
     */
    fun busKey(node: DiscoveredNode, uid: RDMUID) = "${node.ip}|${uid.dotted}|${_channel.value}"

    /**
     * Empty when nothing was scanned for the current key.
     */
    fun gearsFor(node: DiscoveredNode, uid: RDMUID): List<DALIGear> =
        _gearsByBus.value[busKey(node, uid)].orEmpty()

    /**
     * Built from the cache, not the live bus. swapShortAddress searches it for a free hop address,
     * so it only reflects the last scan or edit.
     */
    fun usedAddresses(node: DiscoveredNode, uid: RDMUID) = gearsFor(node, uid).map { it.shortAddress }.toSet()

    /**
     * Overwrites the whole list for the key. Scans and commissioning pass an empty list to start
     * fresh.
     */
    private fun setGears(node: DiscoveredNode, uid: RDMUID, list: List<DALIGear>) {
        _gearsByBus.value = _gearsByBus.value.toMutableMap().apply { put(busKey(node, uid), list) }
    }

    /**
     * Read-modify-write on the current key. The block receives the existing list (empty if none),
     * and its result replaces the list in a copied map, so callers can dedupe or patch without
     * building keys.
     */
    internal fun mutateGears(node: DiscoveredNode, uid: RDMUID, block: (List<DALIGear>) -> List<DALIGear>) {
        val key = busKey(node, uid)
        val current = _gearsByBus.value[key].orEmpty()
        _gearsByBus.value = _gearsByBus.value.toMutableMap().apply { put(key, block(current)) }
    }

    // DMX map helpers.
    fun dmxKey(node: DiscoveredNode, uid: RDMUID) = "${node.ip}|${uid.dotted}|dmx"

    /**
     * Uses dmxKey, whose fixed "dmx" suffix replaces the channel, so the DMX list does not change
     * when setChannel does. Empty before any scanDMX.
     */
    fun dmxFixtures(node: DiscoveredNode, uid: RDMUID): List<DMXFixture> =
        _dmxByBus.value[dmxKey(node, uid)].orEmpty()

    /** Replace a fixture in the DMX map, then re-sort by dmxAddress. */
    private fun updateDMX(node: DiscoveredNode, uid: RDMUID, match: RDMUID, fn: (DMXFixture) -> DMXFixture) {
        val key = dmxKey(node, uid)
        // With no list for the key there is nothing to patch, so a refresh for a node and UID
        // never scanned is dropped.
        val list = _dmxByBus.value[key] ?: return
        val updated = list.map { if (it.uid == match) fn(it) else it }
        // Re-sorted because fn may change dmxAddress. sortedBy places fixtures with a null address
        // first.
        _dmxByBus.value = _dmxByBus.value.toMutableMap().apply { put(key, updated.sortedBy { it.dmxAddress }) }
    }

    // ── Access (login) state and remote node source ────────────────
    // When logged in, the remote node list comes from the access directory.
    private val _loggedIn = MutableStateFlow(false)
    val loggedIn = _loggedIn.asStateFlow()
    private val _role = MutableStateFlow<String?>(null)
    val role = _role.asStateFlow()
    private val _remoteNodes = MutableStateFlow<List<DiscoveredNode>>(emptyList())
    val remoteNodes = _remoteNodes.asStateFlow()
    private val _authError = MutableStateFlow<String?>(null)
    val authError = _authError.asStateFlow()

    /**
     * Passes through whatever AccessClient holds for the last one-time-code destination, read on
     * each access.
     */
    val otpSentTo get() = access.otpSentTo

    /**
     * Takes the login flag from the client's stored state. When logged out it returns without
     * touching role or remote nodes; otherwise a failing me() yields a null role instead of
     * throwing.
     */
    suspend fun refreshLoginState() {
        _loggedIn.value = access.isLoggedIn
        if (!_loggedIn.value) return
        _role.value = runCatching { access.me() }.getOrNull()
        loadRemoteNodes()
    }

    /**
     * Role and login flag are set before the remote list loads, and the error is cleared only on
     * success. AuthError shows its own message, IOException a fixed text, and any other exception
     * propagates to the caller.
     */
    suspend fun login(username: String, password: String, otp: String): Boolean {
        return try {
            _role.value = access.login(username, password, otp)
            _loggedIn.value = true
            loadRemoteNodes()
            _authError.value = null
            true
        } catch (e: AccessClient.AuthError) {
            _authError.value = e.msg; false
        } catch (e: java.io.IOException) {
            _authError.value = "gateway unreachable"; false
        }
    }

    /**
     * Same sequence and error handling as login, but the role comes from the enrolment call.
     */
    suspend fun enroll(username: String, code: String, password: String): Boolean {
        return try {
            _role.value = access.enroll(username, code, password)
            _loggedIn.value = true
            loadRemoteNodes()
            _authError.value = null
            true
        } catch (e: AccessClient.AuthError) {
            _authError.value = e.msg; false
        } catch (e: java.io.IOException) {
            _authError.value = "gateway unreachable"; false
        }
    }

    /**
     * Clears login state synchronously. The local node list and cached gear stay as they are.
     */
    fun logout() {
        access.logout()
        _loggedIn.value = false
        _role.value = null
        _remoteNodes.value = emptyList()
    }

    /**
     * Any failure of the directory call becomes an empty list, which replaces the previous remote
     * list.
     */
    private suspend fun loadRemoteNodes() {
        val r = runCatching { access.nodes() }.getOrNull() ?: emptyList()
        // Each entry is marked remote, so prepareTransport sends its operations via the relay.
        // Each is also marked RDM-capable, with reachability taken from the directory's online
        // flag.
        _remoteNodes.value = r.map {
            DiscoveredNode(it.ip, name = it.name, rdmSupported = true, reachable = it.online, remote = true)
        }
    }

    /**
     * Per-operation transport selection: a remote node goes via the
     * relay (when a login token is available), a local node directly.
     */
    suspend fun prepareTransport(node: DiscoveredNode) {
        // A remote node switches to the relay only when a token is available; the relay base comes
        // from the commissioner.relay system property or a built-in default.
        if (node.remote) {
            val token = access.currentToken()
            if (token != null) commissioner.useRelay(System.getProperty("commissioner.relay", "https://commission.vendor.example"), token)
        } else {
            // Local nodes always reset to direct transport, so an earlier relay selection is not
            // reused for them.
            commissioner.useLocal()
        }
    }

    // ── Roles (client-side gating) ─────────────────────────────────
    val canCommission get() = !_loggedIn.value || _role.value == "super" || _role.value == "admin"
    /**
     * canCommission above is also true when logged out, for local use. Comparing needs a super or
     * admin role even then, because a null role fails both checks. Reloading masterdata needs
     * admin.
     */
    val canCompare get() = _role.value == "super" || _role.value == "admin"
    val canReloadMaster get() = _role.value == "admin"

    /**
     * Stores IP strings only; names, status and UID counts are not saved.
     */
    private fun persist() = storage.save(_nodes.value.map { it.ip })

    /**
     * Input is trimmed, and empty or already-listed IPs are ignored.
     */
    fun addNode(ip: String) {
        val v = ip.trim()
        if (v.isEmpty() || _nodes.value.any { it.ip == v }) return
        _nodes.value = _nodes.value + DiscoveredNode(ip = v)
        // Persisted before probing, so the IP is kept even if the probe fails.
        persist()
        // The probe runs later in viewModelScope and fills in names and reachability.
        viewModelScope.launch { probe(v) }
    }

    fun removeNode(node: DiscoveredNode) {
        _nodes.value = _nodes.value.filterNot { it.ip == node.ip }
        // Drops the node's UID list along with the node. Its gear and DMX cache entries are keyed
        // separately and not touched here.
        _uidsByNode.value = _uidsByNode.value.toMutableMap().apply { remove(node.ip) }
        persist()
        // The disconnect request is launched asynchronously after the list change is persisted.
        viewModelScope.launch { commissioner.disconnect(node.ip) }
    }

    private fun updateNode(ip: String, fn: (DiscoveredNode) -> DiscoveredNode) {
        _nodes.value = _nodes.value.map { if (it.ip == ip) fn(it) else it }
    }

    // Online probe: refresh a listed node's names and status from its poll reply.
    suspend fun probe(ip: String) {
        // Skips IPs no longer listed, e.g. a node removed before its launched probe ran.
        if (_nodes.value.none { it.ip == ip }) return
        // Probing is a direct poll, so transport is forced to local even if the previous operation
        // used the relay.
        commissioner.useLocal()
        val d = commissioner.probeNode(ip)
        // A null reply marks the node unreachable but keeps its last known names.
        if (d != null) updateNode(ip) { it.copy(reachable = true, name = d.shortName, longName = d.longName, rdmSupported = d.rdmSupported) }
        else updateNode(ip) { it.copy(reachable = false) }
    }

    /**
     * Probes one at a time in list order. The IP list is snapshotted first, so nodes added
     * meanwhile are not probed in this pass.
     */
    suspend fun refreshAll() { for (n in _nodes.value.map { it.ip }) probe(n) }

    // Broadcast discovery: update listed nodes and add nodes not in our list yet.
    suspend fun scanForNodes() {
        _scanningNodes.value = true
        commissioner.useLocal()
        // The callback runs for each reply within the 2.0 discovery window. Known IPs get fresh
        // names and status, and unknown IPs are appended as reachable.
        commissioner.discoverNodes(2.0) { ip, d ->
            if (_nodes.value.any { it.ip == ip }) {
                updateNode(ip) { it.copy(reachable = true, name = d.shortName, longName = d.longName, rdmSupported = d.rdmSupported) }
            } else {
                _nodes.value = _nodes.value + DiscoveredNode(ip = ip, name = d.shortName, longName = d.longName, rdmSupported = d.rdmSupported, reachable = true)
            }
        }
        // New IPs are persisted only once discovery returns.
        persist()
        _scanningNodes.value = false
    }

    suspend fun discoverUIDs(node: DiscoveredNode) {
        prepareTransport(node)
        _busy.value = true
        try {
            // Discovery is run over the list 0..3 with a 2.0 window. Each found UID then gets a
            // device-info query and a label query in turn, and a null answer leaves that field at
            // its RDMDevice default.
            val devices = commissioner.discoverUIDs(node.ip, (0..3).toList(), 2.0).map { uid ->
                var d = RDMDevice(uid)
                commissioner.deviceInfo(node.ip, uid)?.let {
                    d = d.copy(deviceModel = it.deviceModel, softwareVersion = it.softwareVersion)
                }
                commissioner.deviceLabel(node.ip, uid)?.let { d = d.copy(label = it) }
                d
            }
            // Replaces the node's previous UID list and stores the count on the node for display.
            _uidsByNode.value = _uidsByNode.value.toMutableMap().apply { put(node.ip, devices) }
            updateNode(node.ip) { it.copy(uidCount = devices.size) }
        } finally {
            _busy.value = false
        }
    }

    // ── DALI bus ops (per Node × UID × channel) ────────────────────
    suspend fun scanBus(node: DiscoveredNode, uid: RDMUID) {
        // Guards against a second scan while one runs. It also turns readLiveProfiles' scan into a
        // no-op in that case.
        if (_scanningBus.value) return
        prepareTransport(node)
        _scanningBus.value = true
        try {
            // Clears the cached list so the callback below rebuilds it as addresses are reported.
            // Repeats are ignored and the list stays sorted by short address.
            setGears(node, uid, emptyList())
            val found = commissioner.scanBus(node.ip, uid, _channel.value) { addr ->
                mutateGears(node, uid) { list ->
                    if (list.any { it.shortAddress == addr }) list
                    else (list + DALIGear(shortAddress = addr)).sortedBy { it.shortAddress }
                }
            }
            // Second pass over the found addresses. Device type and group membership are queried
            // and patched into the matching cached entry.
            for (addr in found) {
                val t = commissioner.queryDeviceType(node.ip, uid, _channel.value, addr)
                val groups = commissioner.queryGroups(node.ip, uid, _channel.value, addr)
                mutateGears(node, uid) { list ->
                    list.map { if (it.shortAddress == addr) it.copy(groups = groups, deviceType = t) else it }
                }
            }
        } finally {
            _scanningBus.value = false
        }
    }

    suspend fun identify(node: DiscoveredNode, uid: RDMUID, gear: DALIGear) {
        prepareTransport(node)
        commissioner.identifyGear(node.ip, uid, _channel.value, gear.shortAddress)
    }

    /**
     * One-button commissioning of a bus, then a re-scan.
     * Requires [canCommission].
     */
    private val _commissioning = MutableStateFlow(false)
    val commissioning = _commissioning.asStateFlow()
    internal val _commissionStatus = MutableStateFlow<String?>(null)
    val commissionStatus = _commissionStatus.asStateFlow()

    /**
     * Refused without commission rights, or while commissioning or a bus scan runs.
     */
    suspend fun commissionBus(node: DiscoveredNode, uid: RDMUID, wipeFirst: Boolean) {
        if (!canCommission || _commissioning.value || _scanningBus.value) return
        prepareTransport(node)
        _commissioning.value = true
        _commissionStatus.value = "Starting…"
        try {
            // Cleared so the address callback below fills the list in sorted order without
            // duplicates, as in scanBus.
            setGears(node, uid, emptyList())
            // Progress text from the commissioner is written straight into commissionStatus.
            commissioner.commissionBus(
                node.ip, uid, _channel.value, wipeFirst,
                { _commissionStatus.value = it },
                { addr ->
                    mutateGears(node, uid) { list ->
                        if (list.any { it.shortAddress == addr }) list
                        else (list + DALIGear(shortAddress = addr)).sortedBy { it.shortAddress }
                    }
                }
            )
            _commissionStatus.value = "Re-scanning bus…"
        } finally {
            _commissioning.value = false
        }
        // Placed after the finally, so the re-scan runs only when commissionBus returned normally.
        // By then _commissioning is already false.
        scanBus(node, uid)
    }

    // ── Masterdata: full on-bus read + serial-keyed compare ────────

    private val _masterBusy = MutableStateFlow(false)
    val masterBusy = _masterBusy.asStateFlow()
    private val _masterStatus = MutableStateFlow<String?>(null)
    val masterStatus = _masterStatus.asStateFlow()

    /**
     * Returns (address, profile) pairs in cached address order. Fade time, device type and serial
     * keep their cached values when the read gives null; every other field is overwritten as read.
     */
    private suspend fun readLiveProfiles(node: DiscoveredNode, uid: RDMUID): List<Pair<Int, GearProfile>> {
        // Scan first if we have no gear yet.
        if (gearsFor(node, uid).isEmpty()) scanBus(node, uid)
        // Targets are snapshotted after the optional scan, so gear added later is not read in this
        // pass.
        val targets = gearsFor(node, uid).map { it.shortAddress }
        val out = mutableListOf<Pair<Int, GearProfile>>()
        for ((i, addr) in targets.withIndex()) {
            // E.g. the third of five gears at address 12 shows "Reading gear 12 (3/5)…".
            _masterStatus.value = "Reading gear $addr (${i + 1}/${targets.size})…"
            val p = commissioner.readAllProfile(node.ip, uid, _channel.value, addr)
            // Merge the read-back profile into the live gear.
            mutateGears(node, uid) { list ->
                list.map { g ->
                    if (g.shortAddress == addr) g.copy(
                        groups = p.groups,
                        fadeTime = p.fadeTime ?: g.fadeTime,
                        deviceType = p.deviceType ?: g.deviceType,
                        colourFeatures = p.colourFeatures,
                        serial = p.serial ?: g.serial,
                        fadeRate = p.fadeRate,
                        extFadeTime = p.extFadeTime,
                        minLevel = p.minLevel,
                        maxLevel = p.maxLevel,
                        powerOnLevel = p.powerOnLevel,
                        sysFailLevel = p.sysFailLevel,
                        physMin = p.physMin,
                        version = p.version,
                        lightSource = p.lightSource,
                        scenes = p.scenes,
                        rawBank0 = p.rawBank0,
                    ) else g
                }
            }
            out.add(addr to p)
        }
        return out
    }

    /**
     * Builds one JSON object per profile from the read profiles plus cached gear. The result is
     * what reloadMasterdata uploads.
     */
    private fun uploadPayload(node: DiscoveredNode, uid: RDMUID, profiles: List<Pair<Int, GearProfile>>): JSONArray {
        val gears = gearsFor(node, uid)
        val arr = JSONArray()
        for ((addr, p) in profiles) {
            // Gear without a serial is left out, so the array can be shorter than profiles and the
            // stored count covers only gear with serials.
            val serial = p.serial ?: continue // serial-keyed: skip gear without a serial
            val live = gears.firstOrNull { it.shortAddress == addr }
            val o = JSONObject()
                .put("serial", serial)
                .put("shortAddr", addr)
            p.deviceType?.let { o.put("deviceType", it) }
            // Prefers the cached gear's groupsMask. Otherwise it sets bit g for each profile
            // group, e.g. groups [0, 3] give 1 or 8 = 9.
            o.put("groupsMask", live?.groupsMask ?: p.groups.fold(0) { a, g -> a or (1 shl g) })
            // Null profile fields are omitted rather than sent as null.
            p.fadeTime?.let { o.put("fadeTime", it) }
            p.fadeRate?.let { o.put("fadeRate", it) }
            p.extFadeTime?.let { o.put("extFadeTime", it) }
            p.minLevel?.let { o.put("minLevel", it) }
            p.maxLevel?.let { o.put("maxLevel", it) }
            p.powerOnLevel?.let { o.put("powerOnLevel", it) }
            p.sysFailLevel?.let { o.put("sysFailLevel", it) }
            p.physMin?.let { o.put("physMin", it) }
            p.version?.let { o.put("version", it) }
            p.lightSource?.let { o.put("lightSource", it) }
            if (p.scenes.isNotEmpty()) {
                val sa = JSONArray()
                // A null scene is written as JSON null, so each value keeps its index for the
                // position-wise compare in differs.
                p.scenes.forEach { sa.put(it ?: JSONObject.NULL) }
                o.put("scenes", sa)
            }
            p.rawBank0?.let { o.put("rawBank0", it) }
            arr.put(o)
        }
        return arr
    }

    /** Full: read every unit on the bus, upload records, compare. */
    suspend fun reloadMasterdata(node: DiscoveredNode, uid: RDMUID) {
        // Admin only, and refused while another masterdata job, a bus scan or commissioning runs.
        if (!canReloadMaster || _masterBusy.value || _scanningBus.value || _commissioning.value) return
        prepareTransport(node)
        _masterBusy.value = true
        _masterStatus.value = "Starting full read…"
        try {
            // Read, then build payload, then upload, then compare. Each step uses the previous
            // result.
            val profiles = readLiveProfiles(node, uid)
            val arr = uploadPayload(node, uid, profiles)
            _masterStatus.value = "Storing ${arr.length()} devices…"
            // The records returned by the server, not the local payload, drive the compare and the
            // device count.
            val stored = access.reloadMaster(node.ip, uid.dotted, _channel.value, arr)
            applyCompare(node, uid, stored)
            _masterStatus.value = "Masterdata reloaded — ${stored.size} devices."
        } catch (e: AccessClient.AuthError) {
            _masterStatus.value = "Reload failed: ${e.msg}"
        } catch (e: Exception) {
            _masterStatus.value = "Reload failed."
        }
        _masterBusy.value = false
    }

    /** Live: read (extended) and compare against stored masterdata. */
    suspend fun compareMasterdata(node: DiscoveredNode, uid: RDMUID) {
        // Needs a super or admin role, and follows the same busy checks as reloadMasterdata.
        if (!canCompare || _masterBusy.value || _scanningBus.value || _commissioning.value) return
        prepareTransport(node)
        _masterBusy.value = true
        _masterStatus.value = "Reading bus for compare…"
        try {
            // The result is not used: the read is merged into the cached gear, which applyCompare
            // and the missing count read.
            readLiveProfiles(node, uid)
            val stored = access.masterDevices(node.ip, uid.dotted, _channel.value)
            val changed = applyCompare(node, uid, stored)
            // Counts stored records whose active serial matches no cached gear's serial.
            val missing = stored.count { s -> gearsFor(node, uid).none { it.serial == s.activeSerial } }
            _masterStatus.value = when {
                // With nothing stored, the changed and missing counts are not shown.
                stored.isEmpty() -> "No masterdata stored for this bus yet."
                else -> "Compared: $changed changed, $missing missing."
            }
        } catch (e: AccessClient.AuthError) {
            _masterStatus.value = "Compare failed: ${e.msg}"
        } catch (e: Exception) {
            _masterStatus.value = "Compare failed."
        }
        _masterBusy.value = false
    }

    /** Tint live gear by comparing against stored masterdata (by serial). */
    private fun applyCompare(node: DiscoveredNode, uid: RDMUID, stored: List<MasterDevice>): Int {
        // Records without an active serial cannot be matched and are left out. If two records
        // share a serial, associateBy keeps the last one.
        val bySerial = stored.filter { it.activeSerial != null }.associateBy { it.activeSerial!! }
        // Incremented inside the mutateGears block, which runs synchronously before the return.
        var changed = 0
        mutateGears(node, uid) { list ->
            list.map { g ->
                val serial = g.serial
                // No serial gives UNKNOWN. A serial with no record gives NEW with daliUUID
                // cleared. A matching record gives DRIFT if differs says so, else MATCH, and both
                // of those take the record's daliUuid.
                if (serial == null) {
                    g.copy(compare = MasterCompare.UNKNOWN)
                } else {
                    val m = bySerial[serial]
                    if (m == null) {
                        g.copy(compare = MasterCompare.NEW, daliUUID = null)
                    } else {
                        val differs = differs(g, m)
                        if (differs) changed++
                        g.copy(compare = if (differs) MasterCompare.DRIFT else MasterCompare.MATCH,
                            daliUUID = m.daliUuid)
                    }
                }
            }
        }
        return changed
    }

    private fun differs(g: DALIGear, m: MasterDevice): Boolean {
        // A field counts only when both sides have a value and they differ. A value the bus did
        // not report, or the record lacks, never causes drift.
        fun ne(a: Int?, b: Int?) = a != null && b != null && a != b
        if (ne(g.shortAddress, m.shortAddr)) return true
        if (ne(g.groupsMask, m.groupsMask)) return true
        if (ne(g.fadeTime, m.fadeTime) || ne(g.fadeRate, m.fadeRate) ||
            ne(g.extFadeTime, m.extFadeTime) || ne(g.minLevel, m.minLevel) ||
            ne(g.maxLevel, m.maxLevel) || ne(g.powerOnLevel, m.powerOnLevel) ||
            ne(g.sysFailLevel, m.sysFailLevel)) return true
        if (ne(g.deviceType, m.deviceType)) return true
        val gs = g.scenes; val ms = m.scenes      // scenes compare index-wise
        // Scenes are compared pairwise up to the shorter list, e.g. 16 live against 10 stored
        // checks indices 0 to 9 only.
        for (i in 0 until minOf(gs.size, ms.size)) if (ne(gs[i], ms[i])) return true
        return false
    }

    suspend fun resetRDMDevice(node: DiscoveredNode, device: RDMDevice) {
        prepareTransport(node)
        commissioner.resetRDMDevice(node.ip, device.uid)
    }

    suspend fun refreshGear(node: DiscoveredNode, uid: RDMUID, gear: DALIGear) {
        // Looks the gear up by gearID to get its current short address, so an object passed from
        // before an address change still targets the right unit. Returns if the gear is no longer
        // cached.
        val current = gearsFor(node, uid).firstOrNull { it.gearID == gear.gearID } ?: return
        val addr = current.shortAddress
        prepareTransport(node)
        val type = commissioner.queryDeviceType(node.ip, uid, _channel.value, addr)
        val groups = commissioner.queryGroups(node.ip, uid, _channel.value, addr)
        val fade = commissioner.queryFadeTime(node.ip, uid, _channel.value, addr)
        // The fresh type wins, else the cached one. Colour features are queried only when that
        // value is 8.
        val effectiveType = type ?: current.deviceType
        val colour = if (effectiveType == 8) {
            commissioner.queryColourFeatures(node.ip, uid, _channel.value, addr)
        } else null
        // A null query result keeps the cached value, except groups, which are replaced as
        // returned.
        replaceGear(node, uid, gear.gearID) { g ->
            g.copy(
                deviceType = type ?: g.deviceType,
                groups = groups,
                colourFeatures = colour ?: g.colourFeatures,
                fadeTime = fade ?: g.fadeTime
            )
        }
    }

    /**
     * Identity is the gearID UUID, not the short address, so the patch survives address moves.
     */
    private fun replaceGear(node: DiscoveredNode, uid: RDMUID, id: UUID, fn: (DALIGear) -> DALIGear) {
        mutateGears(node, uid) { list ->
            list.map { if (it.gearID == id) fn(it) else it }
        }
    }

    suspend fun setColourTemp(node: DiscoveredNode, uid: RDMUID, gear: DALIGear, kelvin: Int) {
        prepareTransport(node)
        commissioner.setColourTempMired(node.ip, uid, _channel.value, gear.shortAddress, DALI.miredFromKelvin(kelvin))
    }

    suspend fun lightOff(node: DiscoveredNode, uid: RDMUID, gear: DALIGear) {
        prepareTransport(node)
        commissioner.lightCommand(node.ip, uid, _channel.value, gear.shortAddress, DALI.Command.OFF)
    }

    suspend fun lightMax(node: DiscoveredNode, uid: RDMUID, gear: DALIGear) {
        prepareTransport(node)
        commissioner.lightCommand(node.ip, uid, _channel.value, gear.shortAddress, DALI.Command.RECALL_MAX_LEVEL)
    }

    suspend fun lightMin(node: DiscoveredNode, uid: RDMUID, gear: DALIGear) {
        prepareTransport(node)
        commissioner.lightCommand(node.ip, uid, _channel.value, gear.shortAddress, DALI.Command.RECALL_MIN_LEVEL)
    }

    suspend fun lightUp(node: DiscoveredNode, uid: RDMUID, gear: DALIGear) {
        prepareTransport(node)
        commissioner.lightCommand(node.ip, uid, _channel.value, gear.shortAddress, DALI.Command.UP)
    }

    suspend fun lightDown(node: DiscoveredNode, uid: RDMUID, gear: DALIGear) {
        prepareTransport(node)
        commissioner.lightCommand(node.ip, uid, _channel.value, gear.shortAddress, DALI.Command.DOWN)
    }

    suspend fun setLevel(node: DiscoveredNode, uid: RDMUID, gear: DALIGear, level: Int) {
        prepareTransport(node)
        // Clamped before sending, e.g. 300 is sent as 254 and -5 as 0. setLevelAll below clamps
        // the same way.
        commissioner.setLevel(node.ip, uid, _channel.value, gear.shortAddress, level.coerceIn(0, 254))
    }

    // Bus-wide (broadcast) commands — the whole bus on this UID at once.
    suspend fun lightOffAll(node: DiscoveredNode, uid: RDMUID) {
        prepareTransport(node)
        commissioner.lightCommandAll(node.ip, uid, _channel.value, DALI.Command.OFF)
    }

    suspend fun lightMaxAll(node: DiscoveredNode, uid: RDMUID) {
        prepareTransport(node)
        commissioner.lightCommandAll(node.ip, uid, _channel.value, DALI.Command.RECALL_MAX_LEVEL)
    }

    suspend fun setLevelAll(node: DiscoveredNode, uid: RDMUID, level: Int) {
        prepareTransport(node)
        commissioner.setLevelAll(node.ip, uid, _channel.value, level.coerceIn(0, 254))
    }

    suspend fun setColour(node: DiscoveredNode, uid: RDMUID, gear: DALIGear, r: Int, g: Int, b: Int) {
        prepareTransport(node)
        // Each colour channel is clamped to 0..254 on its own.
        commissioner.setColourRGB(node.ip, uid, _channel.value, gear.shortAddress, r.coerceIn(0, 254), g.coerceIn(0, 254), b.coerceIn(0, 254))
    }

    suspend fun setFadeTime(node: DiscoveredNode, uid: RDMUID, gear: DALIGear, fadeTime: Int) {
        prepareTransport(node)
        commissioner.setFadeTime(node.ip, uid, _channel.value, gear.shortAddress, fadeTime)
        // The cache is updated only after the send returns, so an exception from setFadeTime
        // leaves it unchanged.
        replaceGear(node, uid, gear.gearID) { it.copy(fadeTime = fadeTime) }
    }

    suspend fun reset(node: DiscoveredNode, uid: RDMUID, gear: DALIGear) {
        prepareTransport(node)
        commissioner.resetGear(node.ip, uid, _channel.value, gear.shortAddress)
    }

    /** Move one gear to a new short address, in place. */
    suspend fun setShortAddress(node: DiscoveredNode, uid: RDMUID, gear: DALIGear, newAddr: Int) {
        prepareTransport(node)
        commissioner.setShortAddress(node.ip, uid, _channel.value, gear.shortAddress, newAddr)
        // The bus command goes first, then the cache rewrite under busLock. The re-sort keeps the
        // list in address order.
        busLock.withLock {
            mutateGears(node, uid) { list ->
                list.map { if (it.gearID == gear.gearID) it.copy(shortAddress = newAddr) else it }
                    .sortedBy { it.shortAddress }
            }
        }
    }

    /**
     * Drop-swap: exchange two gears' addresses in place via a temporary
     * hop. Moving onto a free address degrades to a plain move; a full
     * bus has no free address to hop through, so that case is refused.
     */
    suspend fun swapShortAddress(node: DiscoveredNode, uid: RDMUID, gear: DALIGear, targetAddr: Int) {
        val occupant = gearsFor(node, uid).firstOrNull { it.shortAddress == targetAddr }
        // A free target, or the gear's own address, falls back to a plain move.
        if (occupant == null || occupant.shortAddress == gear.shortAddress) {
            setShortAddress(node, uid, gear, targetAddr)
            return
        }
        // The lowest address in 0..63 not present in the cache serves as the hop.
        val temp = (0..63).firstOrNull { it !in usedAddresses(node, uid) }
        if (temp == null) {
            _lastError.value = "Bus full — no free address to swap through"
            return
        }
        val a = gear.shortAddress
        val b = targetAddr
        prepareTransport(node)
        // Three moves, so no address is held by two gears at once. E.g. gear at 5, occupant at 7
        // and free hop 2 give 7→2, then 5→7, then 2→5.
        commissioner.setShortAddress(node.ip, uid, _channel.value, b, temp) // occupant out
        commissioner.setShortAddress(node.ip, uid, _channel.value, a, b)    // gear in
        commissioner.setShortAddress(node.ip, uid, _channel.value, temp, a) // occupant in
        busLock.withLock {
            mutateGears(node, uid) { list ->
                list.map {
                    // Cache swap by address: entries at a move to b and entries at b move to a,
                    // then the list is re-sorted.
                    when (it.shortAddress) {
                        a -> it.copy(shortAddress = b)
                        b -> it.copy(shortAddress = a)
                        else -> it
                    }
                }.sortedBy { it.shortAddress }
            }
        }
    }

    suspend fun setGroup(node: DiscoveredNode, uid: RDMUID, gear: DALIGear, group: Int, member: Boolean) {
        prepareTransport(node)
        commissioner.setGroupMembership(node.ip, uid, _channel.value, gear.shortAddress, group, member)
        replaceGear(node, uid, gear.gearID) { g ->
            val groups = g.groups.toMutableList()
            // Joining adds the group once and keeps the list sorted. Leaving removes every
            // occurrence.
            if (member) { if (group !in groups) { groups.add(group); groups.sort() } }
            else groups.removeAll { it == group }
            g.copy(groups = groups)
        }
    }

    // ── DMX / RDM node configuration ───────────────────────────────

    fun dmxFixture(node: DiscoveredNode, uid: RDMUID, id: RDMUID): DMXFixture? =
        dmxFixtures(node, uid).firstOrNull { it.uid == id }

    /** Discover and read every DMX fixture on this UID this node sees. */
    suspend fun scanDMX(node: DiscoveredNode, uid: RDMUID) {
        // Guards against overlapping DMX scans.
        if (_scanningDMX.value) return
        prepareTransport(node)
        _scanningDMX.value = true
        try {
            _dmxStatus.value = "Discovering DMX fixtures…"
            // fresh scan: drop the previous map
            _dmxByBus.value = _dmxByBus.value.toMutableMap().apply { put(dmxKey(node, uid), emptyList()) }
            // Discovery progress text goes straight to dmxStatus.
            val found = commissioner.discoverDMXFixtures(node.ip, uid) { _dmxStatus.value = it }
            for (f in found) {
                // Fixtures are read one at a time. A null info leaves address, footprint and the
                // other info fields null.
                val (info, label) = commissioner.readDMXFixture(node.ip, uid, f)
                val fixture = DMXFixture(
                    uid = f,
                    label = label,
                    dmxAddress = info?.dmxStartAddress,
                    footprint = info?.dmxFootprint,
                    personality = info?.currentPersonality,
                    personalityCount = info?.personalityCount,
                    deviceModel = info?.deviceModel,
                    productCategory = info?.productCategory,
                    softwareVersion = info?.softwareVersion,
                )
                val key = dmxKey(node, uid)
                // Appended and re-sorted after each read, so the list fills in while the scan
                // continues.
                val list = _dmxByBus.value[key].orEmpty() + fixture
                _dmxByBus.value = _dmxByBus.value.toMutableMap().apply { put(key, list.sortedBy { it.dmxAddress }) }
            }
            // E.g. three found fixtures give "3 DMX fixture(s).".
            _dmxStatus.value = if (found.isEmpty()) "No DMX fixtures found." else "${found.size} DMX fixture(s)."
        } finally {
            _scanningDMX.value = false
        }
    }

    /** Re-read a single DMX fixture's live values. */
    suspend fun refreshDMXFixture(node: DiscoveredNode, uid: RDMUID, fixture: DMXFixture) {
        // An empty label keeps the cached label, and each null info field keeps its cached value.
        // updateDMX drops the result if the key has no list.
        val (info, label) = commissioner.readDMXFixture(node.ip, uid, fixture.uid)
        updateDMX(node, uid, fixture.uid) { f ->
            f.copy(
                label = if (label.isEmpty()) f.label else label,
                dmxAddress = info?.dmxStartAddress ?: f.dmxAddress,
                footprint = info?.dmxFootprint ?: f.footprint,
                deviceModel = info?.deviceModel ?: f.deviceModel,
                productCategory = info?.productCategory ?: f.productCategory,
                softwareVersion = info?.softwareVersion ?: f.softwareVersion,
                personality = info?.currentPersonality ?: f.personality,
                personalityCount = info?.personalityCount ?: f.personalityCount,
            )
        }
    }

    suspend fun setDMXAddress(node: DiscoveredNode, uid: RDMUID, fixture: DMXFixture, addr: Int) {
        if (!canCommission) return  // DMX address writes are a commissioner-tier action
        _dmxStatus.value = "Setting DMX address…"
        commissioner.setDMXStartAddress(node.ip, uid, fixture.uid, addr)
        refreshDMXFixture(node, uid, fixture)
        // Cleared only after the refresh. If the set or the refresh throws, the "Setting…" text
        // remains.
        _dmxStatus.value = null
    }

    suspend fun setDMXPersonality(node: DiscoveredNode, uid: RDMUID, fixture: DMXFixture, p: Int) {
        if (!canCommission) return
        _dmxStatus.value = "Setting personality…"
        commissioner.setDMXPersonality(node.ip, uid, fixture.uid, p)
        refreshDMXFixture(node, uid, fixture)
        _dmxStatus.value = null
    }

    suspend fun setDMXLabel(node: DiscoveredNode, uid: RDMUID, fixture: DMXFixture, label: String) {
        if (!canCommission) return

        // Unlike the address and personality setters, this one posts no status text.
        commissioner.setDMXLabel(node.ip, uid, fixture.uid, label)
        refreshDMXFixture(node, uid, fixture)
    }

    suspend fun identifyDMX(node: DiscoveredNode, uid: RDMUID, fixture: DMXFixture, on: Boolean) {
        commissioner.identifyDMXFixture(node.ip, uid, fixture.uid, on)
    }

    suspend fun resetDMX(node: DiscoveredNode, uid: RDMUID, fixture: DMXFixture) {
        if (!canCommission) return  // resets are a commissioner-tier action

        commissioner.resetDMXFixture(node.ip, uid, fixture.uid)
    }

    // ── App update check ───────────────────────────────────────────
    private val _updateAvailable = MutableStateFlow<String?>(null)
    val updateAvailable = _updateAvailable.asStateFlow()
    /**
     * Built once at construction from the commissioner.install system property, with a built-in
     * default.
     */
    val apkUrl: String = System.getProperty("commissioner.install", "https://install.vendor.example") + "/apk/commissioner.apk"

    fun checkForUpdate() {
        // Runs on the IO dispatcher. Any network or JSON failure is swallowed by runCatching and
        // leaves updateAvailable unchanged.
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                val info = JSONObject(String(URL(System.getProperty("commissioner.install", "https://install.vendor.example") + "/apkinfo/commissioner").readBytes(), Charsets.UTF_8))
                // a published version code above this build's is offered as an update
                if (info.optInt("versionCode", -1) > BuildConfig.VERSION_CODE) {
                    // A missing versionCode reads as -1 and never offers an update. A missing
                    // versionName is offered as an empty string.
                    _updateAvailable.value = info.optString("versionName", "")
                }
            }
        }
    }

    /**
     * Declared after every property, so all flows and the update URL exist when it runs.
     */
    init {
        // Restores saved IPs as bare nodes with no names or status until probed. Login refresh and
        // the update check then start asynchronously.
        _nodes.value = storage.load().map { DiscoveredNode(ip = it) }
        viewModelScope.launch { refreshLoginState() }
        checkForUpdate()
    }

}
