package dk.mo2.commissioner.protocol

import dk.mo2.commissioner.model.GearProfile
import dk.mo2.commissioner.net.ArtNetTransport
import dk.mo2.commissioner.net.RelayTransport
import dk.mo2.commissioner.net.RemoteLog
import dk.mo2.commissioner.net.Transport
import dk.mo2.commissioner.net.hex
import java.util.HashSet
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/** Outcome of the factory reset composite: UNMUTE → RESET_FACTORY_DEFAULTS → COMMIT. */
data class FactoryResetResult(
    val resetCompleted: Boolean,
    val commitCompleted: Boolean,
    val unmuted: Boolean,
    val resetAck: RDM.Message?,
    val commitAck: RDM.Message?,
)

/**
 * Wire-level RDM operations.
 * Public ops are serialised through [gate]. Transport is swappable:
 * local ArtNet or the relay.
 */
class Commissioner {

    private val gate = Mutex()

    private val universeForUID = HashMap<RDMUID, Int>()

    private fun universe(uid: RDMUID): Int = universeForUID[uid] ?: 0

    private var transaction: Int = 0
    private fun nextTransaction(): Int {
        // Wraps to 0..255: starts at 1, and after 255 the next value is 0.
        transaction = (transaction + 1) and 0xFF
        return transaction
    }

    // No-op: there is nothing to tear down for a node.
    suspend fun disconnect(@Suppress("UNUSED_PARAMETER") ip: String) {
        // Nothing to tear down: streams/loops are scoped per call.
    }

    // ---------------- transport switching ----------------

    suspend fun useRelay(base: String, token: String) {
        gate.withLock {
            val current = transport
            // Already on the relay: the existing transport is kept, and base and token are
            // ignored.
            if (current is RelayTransport) return@withLock
            // The old transport is closed under the gate, so no operation can still be using it
            // while it is swapped.
            current.close()
            transport = RelayTransport(base, token)
        }
    }

    suspend fun useLocal() {
        gate.withLock {
            val current = transport
            if (current is ArtNetTransport) return@withLock
            current.close()
            transport = ArtNetTransport()
        }
    }

    // ---------------- discovery ----------------

    // Probe one node: ArtPoll to its address, wait for its ArtPollReply.
    @Suppress("unused")
    suspend fun probeNode(ip: String, timeout: Double = 2.0): ArtNet.PollReply? = gate.withLock {
        RemoteLog.log("probe $ip: ArtPoll sent")
        try {
            transport.send(ArtNet.artPoll(), ip)
            val deadline = System.currentTimeMillis() + (timeout * 1000).toLong()
            while (System.currentTimeMillis() < deadline) {
                // Receive takes seconds, like timeout; 2.0 becomes a 2000 ms deadline.
                val remaining = (deadline - System.currentTimeMillis()) / 1000.0
                val (d, from) = transport.receive(remaining)
                // Packets from other senders, or with another opcode, are dropped and waiting
                // continues until the deadline.
                if (from == ip && ArtNet.opcode(d) == ArtNet.OpCode.POLL_REPLY) {
                    ArtNet.parsePollReply(d)?.let {
                        RemoteLog.log("probe $ip: pollReply OK name=${it.shortName}")
                        return@withLock it
                    }
                }
            }
            RemoteLog.log("probe $ip: no pollReply")
            null
        } catch (e: Exception) {
            RemoteLog.log("probe $ip: timeout/err $e")
            null
        }
    }

    /** Broadcast ArtPoll and collect replies until `timeout` seconds elapse. Takes the
     *  local /24 from the device's IPv4 address: sends ArtPoll to the subnet broadcast and
     *  unicast to .1-.254, keeping every ArtPollReply (deduped on source IP). Send failures
     *  are ignored; a receive or handling failure ends the collection early. Returns
     *  ip → PollReply. Runs under the commissioner's lock. */
    suspend fun discoverNodes(
        timeout: Double,
        onFound: suspend (ip: String, reply: ArtNet.PollReply) -> Unit,
    ): Map<String, ArtNet.PollReply> = gate.withLock {
        // A linked map keeps nodes in the order they answered.
        val found = linkedMapOf<String, ArtNet.PollReply>()
        val local = ArtNetTransport.localIPv4()
        if (local == null) {
            RemoteLog.log("autoscan: no local IPv4")
            return@withLock found
        }
        val prefix = local.split(".")
        if (prefix.size != 4) return@withLock found
        val subnet = prefix.subList(0, 3).joinToString(".")
        RemoteLog.log("autoscan: local=$local sweeping $subnet.1-254")
        val pkt = ArtNet.artPoll()
        runCatching { transport.send(pkt, "$subnet.255") }
        for (h in 1..254) runCatching { transport.send(pkt, "$subnet.$h") }
        // Converts seconds to milliseconds, dropping any fraction of a millisecond: a timeout of
        // 2.5 gives a deadline 2500 ms away.
        val deadline = System.currentTimeMillis() + (timeout * 1000).toLong()
        while (System.currentTimeMillis() < deadline) {
            // The remaining time is recomputed on every pass, so the total wait stays within the
            // deadline.
            val left = (deadline - System.currentTimeMillis()) / 1000.0
            try {
                val (data, src) = transport.receive(left)
                if (ArtNet.opcode(data) == ArtNet.OpCode.POLL_REPLY) {
                    val reply = ArtNet.parsePollReply(data)
                    // Only the first reply from each source IP is kept, so onFound fires once per
                    // node.
                    if (reply != null && found[src] == null) {
                        found[src] = reply
                        RemoteLog.log("autoscan: found $src name=${reply.shortName}")
                        onFound(src, reply)
                    }
                }
            } catch (e: Exception) {
                break
            }
        }
        RemoteLog.log("autoscan: done, ${found.size} node(s)")
        found
    }

    /**
     * Commissioner — performs RDM discovery and RDM commands through a [Transport],
     * by default an [ArtNetTransport].
     *
     * Concurrency: a Mutex gates in-flight requests so concurrent callers don't
     * interleave on the wire.
     */

    // ---------- public discovery helpers ----------

    /**
     * Send an Art-Net TodRequest for each of [universes] to [ip] and collect responses until [timeout]s.
     * Returns the UIDs seen, in the order they were first reported.
     */
    suspend fun discoverUIDs(ip: String, universes: List<Int>, timeout: Double): List<RDMUID> = gate.withLock {
        // The set answers membership checks and the list keeps first-seen order; both must be
        // updated together.
        val seen = HashSet<RDMUID>()
        val seenList = ArrayList<RDMUID>()
        try {
            for (u in universes) {
                transport.send(ArtNet.artTodRequest(universe = u), ip)
                // Requests go out 50 ms apart, so four universes add about 200 ms before the
                // window opens.
                delay(50)
            }
            // The collection window starts only after every request is sent; timeout is in
            // seconds, so 1.5 becomes 1500 ms.
            val deadline = System.currentTimeMillis() + (timeout * 1000).toLong()
            while (System.currentTimeMillis() < deadline) {
                // Remaining time is passed in fractional seconds; for example, 750 ms left becomes
                // 0.75.
                val remaining = (deadline - System.currentTimeMillis()) / 1000.0
                val (data, _) = transport.receive(remaining)
                if (ArtNet.opcode(data) != ArtNet.OpCode.TOD_DATA) continue
                val todData = ArtNet.parseTodData(data) ?: continue
                for (uid in todData.uids) {
                    // This is written for every report, including repeats, so a later report of
                    // the same UID overwrites its earlier sub-universe.
                    universeForUID[uid] = todData.subUniverse
                    if (uid !in seen) {
                        seen.add(uid); seenList.add(uid)
                        RemoteLog.log("TOD uid=${uid.dotted} universe=${todData.subUniverse} port=${todData.port} from $ip")
                    }
                }
            }
        } catch (_: Exception) {
            // On error, return whatever was collected so far.
        }
        // Any exception ends the whole window early, so the list may be partial rather than empty.
        return seenList
    }

    /**
     * Send one RDM command and wait (suspending) until the matching RDM response arrives,
     * or [timeout] elapses. Returns the raw RDM payload bytes, or null on timeout.
     */
    private suspend fun sendRDMLocked(
        ip: String,
        uid: RDMUID,
        cmd: RDMCommandClass,
        pid: Int,
        data: ByteArray = ByteArray(0),
        timeout: Double = 2.0,
    ): ByteArray? {
        val tn = nextTransaction()
        val frame = RDM.frame(dest = uid, commandClass = cmd, parameter = pid, data = data, transactionNumber = tn)
        val u = universe(uid)
        val packet = ArtNet.artRdm(frame, address = u)

        if (RemoteLog.verbose) {
            RemoteLog.log("rdm TX cc=${cmd.raw} pid=${"0x%04x".format(pid)} uni=$u tn=$tn -> $ip data=[${hex(data)}]")
        }

        try {
            transport.send(packet, ip)
            val deadline = System.currentTimeMillis() + (timeout * 1000).toLong()
            while (System.currentTimeMillis() < deadline) {
                val remaining = (deadline - System.currentTimeMillis()) / 1000.0
                val (resp, src) = transport.receive(remaining)
                if (ArtNet.opcode(resp) != ArtNet.OpCode.RDM) continue
                val payload = ArtNet.rdmPayload(resp) ?: continue
                val parsed = RDM.parse(payload) ?: continue
                // Replies from other devices, or not addressed to the controller, are skipped
                // without resetting the deadline.
                if (parsed.sourceUID != uid || parsed.destUID != RDMUID.controller) {
                    if (RemoteLog.verbose) {
                        RemoteLog.log("rdm RX nomatch from=$src src=${parsed.sourceUID.dotted} dst=${parsed.destUID.dotted}")
                    }
                    continue
                }
                if (RemoteLog.verbose) {
                    RemoteLog.log("rdm RX MATCH from=$src pid=${"0x%04x".format(parsed.parameter)} pd=[${hex(parsed.data)}]")
                }
                // The whole RDM payload is returned, not just parsed.data.
                return payload
            }
        } catch (_: Exception) {
            // A failed send or receive is reported as a timeout.
            if (RemoteLog.verbose) {
                RemoteLog.log("rdm TIMEOUT pid=${"0x%04x".format(pid)} uni=$u -> $ip")
            }
        }
        // Callers cannot tell a silent device from a send or receive failure; both give null.
        return null
    }

    /** Sends RDM commands to fixtures over Art-Net. */

    /** Runs [sendRDMLocked] while holding [gate]. */
    suspend fun sendRDM(
        ip: String,
        uid: RDMUID,
        commandClass: RDMCommandClass,
        parameter: Int,
        data: ByteArray = ByteArray(0),
        timeout: Double = 2.0,
    ): ByteArray? = gate.withLock {
        // Mutex is not reentrant: code already holding gate must call sendRDMLocked, not sendRDM,
        // or it waits forever.
        sendRDMLocked(ip, uid, commandClass, parameter, data, timeout)
    }

    suspend fun deviceInfo(ip: String, uid: RDMUID): RDM.DeviceInfo? {
        // DEVICE_INFO
        val payload = sendRDM(ip, uid, RDMCommandClass.GET, RDMParam.DEVICE_INFO) ?: return null
        val message = RDM.parse(payload) ?: return null
        return RDM.parseDeviceInfo(message.data)
    }

    // IDENTIFY_DEVICE
    suspend fun setRDMIdentify(ip: String, uid: RDMUID, on: Boolean): Boolean =
        sendRDM(ip, uid, RDMCommandClass.SET, RDMParam.IDENTIFY,
            byteArrayOf(if (on) 1 else 0)) != null

    suspend fun deviceLabel(ip: String, uid: RDMUID): String? {
        // DEVICE_LABEL
        val payload = sendRDM(ip, uid, RDMCommandClass.GET, RDMParam.DEVICE_LABEL) ?: return null
        val message = RDM.parse(payload) ?: return null
        // Label runs to first NUL, not to end of message.
        val text = message.data.takeWhile { it != 0.toByte() }.toByteArray()
            .toString(Charsets.UTF_8)
            .trim()
        // A label that is empty or only whitespace is returned as null.
        return text.ifEmpty { null }
    }

    /** Sends RESET_DEVICE (0x1001) with value 0x01; true if any reply came back. */
    suspend fun resetRDMDevice(ip: String, uid: RDMUID): Boolean =
        sendRDM(ip, uid, RDMCommandClass.SET, RDMParam.RESET_DEVICE, byteArrayOf(1)) != null

    /**
     * Sends one RDM command and waits for a reply from [uid] addressed to the controller.
     * With [matchParameter], the reply must also carry the same parameter.
     * Returns null on timeout or when sending or receiving fails.
     */
    suspend fun rdmExchange(
        ip: String,
        uid: RDMUID,
        commandClass: RDMCommandClass,
        parameter: Int,
        data: ByteArray = ByteArray(0),
        subDevice: Int = 0,
        matchParameter: Boolean = true,
        timeout: Double = 2.0,
    ): RDM.Message? = gate.withLock {
        // Built inside gate, so frames are created one exchange at a time.
        val frame = RDM.frame(dest = uid, transactionNumber = nextTransaction(), commandClass = commandClass,
            parameter = parameter, data = data, subDevice = subDevice)
        val universe = universe(uid)
        try {
            transport.send(ArtNet.artRdm(frame, address = universe), ip)

            // Deadline is fixed once, so stray datagrams cannot extend the wait; the default 2.0 s
            // gives 2000 ms.
            val giveUp = System.currentTimeMillis() + (timeout * 1000).toLong()
            while (System.currentTimeMillis() < giveUp) {
                // Recomputed each pass so the receive wait shrinks toward the deadline instead of
                // restarting at the full timeout.
                val remaining = (giveUp - System.currentTimeMillis()) / 1000.0
                val (datagram) = transport.receive(remaining)
                // Anything that is not an RDM reply from uid to the controller is skipped and the
                // wait continues.
                if (ArtNet.opcode(datagram) != ArtNet.OpCode.RDM) continue
                val reply = ArtNet.rdmPayload(datagram) ?: continue
                val message = RDM.parse(reply) ?: continue
                if (message.sourceUID != uid) continue
                if (message.destUID != RDMUID.controller) continue
                // The parameter check drops late replies to earlier commands that carry a
                // different parameter.
                if (matchParameter && message.parameter != parameter) continue
                return message
            }
            null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Starts DMX discovery on the controller, waits up to 8 s for it to finish and then
     * reads the discovered fixture UIDs page by page. Progress is reported via [onProgress].
     */
    suspend fun discoverDMXFixtures(
        ip: String,
        uid: RDMUID,
        onProgress: suspend (String) -> Unit,
    ): List<RDMUID> {
        val param = RDMParam.LOCAL_DISCOVERY
        onProgress("Starting DMX discovery…")

        // Start discovery, then poll until the controller reports it as finished.
        rdmExchange(ip, uid, RDMCommandClass.GET, param, byteArrayOf(0, 2, 1))
        val deadline = System.currentTimeMillis() + 8000
        while (System.currentTimeMillis() < deadline) {
            val r = rdmExchange(ip, uid, RDMCommandClass.GET, param, byteArrayOf(0, 0))
            // Byte 2 equal to zero means finished; after 8 s without that, pages are read anyway.
            if (r != null && r.data.size >= 3 && (r.data[2].toInt() and 0xFF) == 0) break
            delay(400)
        }

        val found = mutableListOf<RDMUID>()
        var sessionRef = 0

        for (s in 0 until 64) {
            val r = rdmExchange(
                ip, uid, RDMCommandClass.GET, param,
                byteArrayOf(0, 1, (sessionRef and 0xFF).toByte()),
            ) ?: continue
            val data = r.data
            if (data.size < 4 || (data[1].toInt() and 0xFF) != 1) continue
            val count = data[3].toInt() and 0xFF
            if (count == 0) break
            var off = 4
            for (j in 0 until count) {
                // UIDs past the end of a short page are skipped, yet sessionRef still advances by
                // the full count.
                if (off + 6 <= data.size) {
                    found.add(RDMUID.fromBytes(data.copyOfRange(off, off + 6)))
                    off += 6
                }
            }
            sessionRef += count
        }
        return found
    }

    /**
     * Sends a command to a fixture behind the controller [zc] on interface [iface].
     * On a timer response it waits the announced time and then polls for the reply.
     */
    suspend fun bridgedExchange(
        ip: String, zc: RDMUID, fixture: RDMUID,
        iface: Int, commandClass: RDMCommandClass, parameter: Int, data: ByteArray = ByteArray(0),
        retries: Int = 3,
    ): RDM.Message? {
        for (attempt in 0 until retries) {
            // Trin 1: vælg fixture via ZC
            val setData = byteArrayOf(0x01, iface.toByte()) + fixture.bytes
            val setR = rdmExchange(ip, zc, RDMCommandClass.SET, RDMParam.SUBNET_SETUP, setData)
            if (setR == null) continue
            // Trin 2: send kommandoen til fixture
            val getR = rdmExchange(ip, zc, commandClass, parameter, data, 1)
            if (getR == null) continue
            // Trin 3: tjek status
            if (getR.portID == 0) return getR
            if (getR.portID == 1 && getR.data.size >= 2) {
                // Big-endian wait factor from the first two bytes, capped at 30: factor 5 waits
                // 550 ms, and the cap limits the wait to 3050 ms.
                val factor = ((getR.data[0].toInt() and 0xFF) shl 8 or (getR.data[1].toInt() and 0xFF)).coerceAtMost(30)
                delay((100 * factor + 50).toLong())
                for (poll in 0 until 20) {
                    val r2 = rdmExchange(ip, zc, RDMCommandClass.GET, RDMParam.QUEUED_MESSAGE, byteArrayOf(0x01), 1, false)
                    // Only a ready reply for the same parameter counts; after 20 failed polls the
                    // whole select-and-send sequence is repeated.
                    if (r2 != null && r2.portID == 0 && r2.parameter == parameter) return r2
                    delay(50)
                }
            }
        }
        return null
    }

    /**
     * The boss class. It sequences the MA1 control protocol (handshake, gating,
     * probe, OCA capability sniff, ArtAddress commit with retry backoff) and exposes
     * suspend functions the ViewModel calls on the IO dispatcher.
     *
     * The transport can be replaced; the default is the real UDP transport.
     *
     * ⚠️ THE LEGO PROTECT GATE lives in [commitAndVerifyAddressesLocked], also mirrored
     * defense-in-depth in [ArtAddressPacket] and [tryArtAddress]. It fires BEFORE the
     * first ArtAddress broadcast. DO NOT DISABLE, WEAKEN, BYPASS, OR UNCONDITIONALLY
     * ENABLE IT. Commits only ever proceed from an explicit operator "Start commit" tap
     * (see [dk.mo2.commissioner.ui.MainViewModel.startCommit]). Every new commit entry
     * point MUST retain the LEGO-protect gate. Report vendor readbacks verbatim — never
     * substitute or fabricate a value.
     */

    /** Serializes RDMnet poll+PDU-build across the concurrent device-identify loops (see [rdmnetPollLock]). */
    private val rdmnetPollLock = Mutex()

    /**
     * Serializes the RDM pull-queue send+receive. The shared [transport] is bound to a
     * single UDP socket, so a concurrent [RDM.exchange] on :8888 (e.g. the DALI bar's
     * daliSend() while the MainScreen collects astDaliIdentify()) would steal the
     * socket and silently drop a 1-32 byte RDM reply — frequently losing the IEEE
     * block or the status — leaving the DALI bar stuck on "reading…". Every :8888 RDM
     * command acquires this before receiving, so exchanges run one at a time and the
     * reply can never be intercepted. Probe/commit never touch RDM and are unaffected.
     */
    private val rdmGate = Mutex()

    /** Pause between consecutive control operations. Caller-adjustable. */
    var opsDelay: Duration = 250.milliseconds
    /** Inter-frame delay (device needs time to stop streaming between sequences). */
    var streamGap: Duration = 250.milliseconds
    /** Per-step verbose logger; the ViewModel buffers and drains this. */
    var onVerbose: ((String) -> Unit)? = null
    /**
     * Cooperative cancel hook. The driving ViewModel sets this so a user abort
     * (consistent-state stop) cannot leave a device half-set to a new DHCP connection.
     */
    var onCheckCancelled: (() -> Unit)? = null

    fun cancelRequested() { onCheckCancelled?.invoke() }

    /** UDP broadcast transport (send + recv). */
    var transport: Transport = ArtNetTransport()

    // =======================================================================
    // DMX fixture control — bridged RDM over DMX
    // =======================================================================

    /**
     * Send a bridged RDM GET targeting a DMX fixture behind a controller
     * and return the response data, or null when there is no response.
     */
    suspend fun bridgedGet(
        ip: String, zc: RDMUID, fixture: RDMUID,
        iface: Int, parameter: Int
    ): ByteArray? {
        return bridgedExchange(ip, zc, fixture, iface, RDMCommandClass.GET, parameter)?.data
    }

    /** Send a bridged RDM SET; true when a response came back. */
    suspend fun bridgedSet(
        ip: String, zc: RDMUID, fixture: RDMUID,
        iface: Int, parameter: Int, data: ByteArray
    ): Boolean {
        return bridgedExchange(ip, zc, fixture, iface, RDMCommandClass.SET, parameter, data) != null
    }

    /** Read device info + device label from a known DMX fixture. */
    suspend fun readDMXFixture(
        ip: String, zc: RDMUID, fixture: RDMUID
    ): Pair<RDM.DeviceInfo?, String> {
        // GET DEVICE_INFO (0x0060)
        val data = bridgedGet(ip, zc, fixture, 0, RDMParam.DEVICE_INFO)
        val info = data?.let { RDM.parseDeviceInfo(it) }
        var label = ""
        // GET DEVICE_LABEL (0x0082)
        val raw = bridgedGet(ip, zc, fixture, 0, RDMParam.DEVICE_LABEL)
        if (raw != null) label = raw.takeWhile { it != 0.toByte() }.toByteArray().toString(Charsets.UTF_8).trim()
        return Pair(info, label)
    }

    /**
     * Set a DMX fixture's start address (DMX512 slot 1-512).
     * Uses SET DMX_START_ADDRESS (0x00F0).
     */
    suspend fun setDMXStartAddress(
        ip: String, zc: RDMUID, fixture: RDMUID, address: Int
    ): Boolean {
        val clamped = address.coerceIn(1, 512)
        val data = byteArrayOf(
            (clamped shr 8).toByte(),
            (clamped and 0xFF).toByte(),
        )
        return bridgedSet(ip, zc, fixture, 0, RDMParam.DMX_START_ADDRESS, data)
    }

    /**
     * Set a DMX fixture's personality/mode.
     * SET DMX_PERSONALITY (0x00E0) with 1-byte personality number.
     */
    suspend fun setDMXPersonality(
        ip: String, zc: RDMUID, fixture: RDMUID, personality: Int
    ): Boolean {
        val data = byteArrayOf((personality and 0xFF).toByte())
        return bridgedSet(ip, zc, fixture, 0, RDMParam.DMX_PERSONALITY, data)
    }

    /**
     * Set a DMX fixture's label (max 32 bytes).
     * SET DEVICE_LABEL (0x0082).
     */
    suspend fun setDMXLabel(
        ip: String, zc: RDMUID, fixture: RDMUID, label: String
    ): Boolean {
        val bytes = label.toByteArray(Charsets.UTF_8)
        val truncated = bytes.copyOf(minOf(bytes.size, 32))
        return bridgedSet(ip, zc, fixture, 0, RDMParam.DEVICE_LABEL, truncated)
    }

    /**
     * Identify a DMX fixture (flash/blink for location).
     * SET IDENTIFY_DEVICE (0x1000) with data=0x00 (off) or 0x01 (on).
     */
    suspend fun identifyDMXFixture(
        ip: String, zc: RDMUID, fixture: RDMUID, on: Boolean
    ): Boolean {
        val data = byteArrayOf(
            (if (on) 0x01 else 0x00).toByte(),
        )
        return bridgedSet(ip, zc, fixture, 0, RDMParam.IDENTIFY, data)
    }

    /**
     * Soft-reset a DMX fixture.
     * SET RESET_DEVICE (0x1001) with mode 0x01.
     */
    suspend fun resetDMXFixture(
        ip: String, zc: RDMUID, fixture: RDMUID
    ): Boolean {
        val data = byteArrayOf(0x01)
        return bridgedSet(ip, zc, fixture, 0, RDMParam.RESET_DEVICE, data)
    }

    // =======================================================================
    // DALI detailed control — bridged RDM via DMX controllers
    // =======================================================================

    /**
     * Send a DALI frame, then poll the pull queue up to [attempts] times waiting for a DALI_RESULT.
     * Called while holding [gate].
     */
    private suspend fun daliFrameLocked(
        ip: String, uid: RDMUID, channel: Int,
        b0: Int, b1: Int, attempts: Int = 50
    ): RDM.DALIResult? {
        transport.drain()
        // DALI_SEND (0x8801): the two frame bytes
        sendRDMLocked(
            ip, uid,
            RDMCommandClass.SET,
            RDMParam.DALI_CMD,
            byteArrayOf(b0.toByte(), b1.toByte()),
        )
        for (i in 0 until attempts) {
            // DALI_RESULT (0x8802) for the channel
            val d = sendRDMLocked(
                ip, uid,
                RDMCommandClass.GET,
                RDMParam.DALI_RESULT,
                byteArrayOf(channel.toByte()),
            )
            if (d != null) {
                val r = RDM.parseDALIResult(d)
                if (r != null && r.status != 0) return r
            }
        }
        return null
    }

    /** Single DALI frame, serialized via [gate]. */
    suspend fun daliFrame(
        ip: String, uid: RDMUID, channel: Int,
        b0: Int, b1: Int, attempts: Int = 50
    ): RDM.DALIResult? {
        return gate.withLock { daliFrameLocked(ip, uid, channel, b0, b1, attempts) }
    }

    /** b0 = DALI address, b1 = command. */
    suspend fun daliAddressed(
        ip: String, uid: RDMUID, channel: Int,
        address: Int, command: Int
    ): RDM.DALIResult? {
        return daliFrame(ip, uid, channel, address, command)
    }

    /** b0 = special command, b1 = data; true when a result came back. */
    suspend fun daliSpecial(
        ip: String, uid: RDMUID, channel: Int,
        command: Int, data: Int = 0
    ): Boolean {
        val r = daliFrame(ip, uid, channel, command, data)
        return r != null
    }

    // ---------- DALI ----------

    /** Send a raw 2-byte DALI frame, then wait 100 ms. */
    private suspend fun daliSendRawLocked(ip: String, uid: RDMUID, b0: Int, b1: Int): Boolean {
        val reply = sendRDMLocked(ip, uid, RDMCommandClass.SET, RDMParam.DALI_CMD, byteArrayOf(b0.toByte(), b1.toByte()))
        // Success means only that a reply arrived; its contents are not checked.
        val ok = reply != null
        // The pause runs while the caller still holds the gate, so the next frame cannot go out
        // within 100 ms of this one.
        delay(100)
        return ok
    }

    /**
     * Takes the gate; the Locked variant expects its caller to hold it already.
     */
    suspend fun daliSendRaw(ip: String, uid: RDMUID, b0: Int, b1: Int): Boolean = gate.withLock { daliSendRawLocked(ip, uid, b0, b1) }

    /** Scan a bus for present DALI short addresses 0-63. */
    suspend fun scanBus(ip: String, uid: RDMUID, channel: Int, onFound: suspend (Int) -> Unit): List<Int> {
        RemoteLog.log("scanBus start uid=${uid.dotted} uni=${universe(uid)} ch=$channel")
        val present = ArrayList<Int>()
        for (a in 0 until 64) {
            val addrByte = DALI.shortAddress(a)
            // Any reply byte means gear answers at this address
            val r = daliAddressed(ip, uid, channel, addrByte, DALI.Command.QUERY_CONTROL_GEAR_PRESENT)
            // No response or no reply byte counts as absent; onFound fires per hit, before the
            // scan finishes.
            if (r?.replyByte != null) { present.add(a); onFound(a) }
        }
        RemoteLog.log("scanBus done present=$present")
        return present
    }

    /** Identify the addressed gear. */
    suspend fun identifyGear(ip: String, uid: RDMUID, channel: Int, shortAddr: Int) {
        daliAddressed(ip, uid, channel, DALI.shortAddress(shortAddr), DALI.Command.IDENTIFY_DEVICE)
    }

    /** Send the reset command to the addressed gear twice. */
    suspend fun resetGear(ip: String, uid: RDMUID, channel: Int, shortAddr: Int) {
        val a = DALI.shortAddress(shortAddr)
        for (i in 0 until 2) {
            daliAddressed(ip, uid, channel, a, DALI.Command.RESET)
        }
    }

    /** Load the new short address, then store it at the current address (store sent twice). */
    suspend fun setShortAddress(ip: String, uid: RDMUID, channel: Int, current: Int, newAddr: Int) {
        val data = DALI.shortAddress(newAddr)
        // The new address must be loaded before the store commands below.
        daliSpecial(ip, uid, channel, DALI.Special.DTR0, data)
        val a = DALI.shortAddress(current)
        for (i in 0 until 2) {
            daliAddressed(ip, uid, channel, a, DALI.Command.SET_SHORT_ADDRESS_DTR0)
        }
    }

    /** Edit group membership via ADD/REMOVE TO GROUP, written twice. */
    suspend fun setGroupMembership(ip: String, uid: RDMUID, channel: Int, shortAddr: Int, group: Int, member: Boolean) {
        val a = DALI.shortAddress(shortAddr)
        val cmd = if (member) DALI.Command.addToGroup(group) else DALI.Command.removeFromGroup(group)
        for (i in 0 until 2) daliAddressed(ip, uid, channel, a, cmd)
    }

    /** null when the gear gives no reply. */
    suspend fun queryDeviceType(ip: String, uid: RDMUID, channel: Int, shortAddr: Int): Int? {
        val r = daliAddressed(ip, uid, channel, DALI.shortAddress(shortAddr), DALI.Command.QUERY_DEVICE_TYPE)
        // Silent gear yields null without normalising.
        val reply = r?.replyByte ?: return null
        return DALI.normaliseDeviceType(reply)
    }

    suspend fun lightCommand(ip: String, uid: RDMUID, channel: Int, shortAddr: Int, command: Int) {
        daliAddressed(ip, uid, channel, DALI.shortAddress(shortAddr), command)
    }

    suspend fun setLevel(ip: String, uid: RDMUID, channel: Int, shortAddr: Int, level: Int) {
        // Only the low 8 bits are sent, so a level of 300 becomes 44.
        daliFrame(ip, uid, channel, DALI.directArcAddress(shortAddr), level and 0xFF)
    }

    // ---- DALI colour ----

    /** Set an RGB colour on a DALI control gear. Returns the result of the final command. */
    suspend fun setColourRGB(
        ip: String, uid: RDMUID, channel: Int, shortAddr: Int,
        r: Int, g: Int, b: Int,
    ): Boolean = gate.withLock {
        val addr = DALI.shortAddress(shortAddr)
        // R/G/B levels → DTR0/DTR1/DTR2, then the device type 8 commands (each preceded by 0xC1, 8).
        daliSendRawLocked(ip, uid, DALI.Special.DTR0, r and 0xFF)
        daliSendRawLocked(ip, uid, DALI.Special.DTR1, g and 0xFF)
        daliSendRawLocked(ip, uid, DALI.Special.DTR2, b and 0xFF)
        // Each 0xC1, 8 must stay directly before its addressed command.
        daliSendRawLocked(ip, uid, DALI.Special.ENABLE_DEVICE_TYPE, 8)
        daliSendRawLocked(ip, uid, addr, DALI.Command.SET_TEMP_RGB)
        daliSendRawLocked(ip, uid, DALI.Special.ENABLE_DEVICE_TYPE, 8)
        daliSendRawLocked(ip, uid, addr, DALI.Command.ACTIVATE)
        // DTR0..2 cleared to 0 for the second pass.
        daliSendRawLocked(ip, uid, DALI.Special.DTR0, 0)
        daliSendRawLocked(ip, uid, DALI.Special.DTR1, 0)
        daliSendRawLocked(ip, uid, DALI.Special.DTR2, 0)
        daliSendRawLocked(ip, uid, DALI.Special.ENABLE_DEVICE_TYPE, 8)
        daliSendRawLocked(ip, uid, addr, DALI.Command.SET_TEMP_WAF)
        daliSendRawLocked(ip, uid, DALI.Special.ENABLE_DEVICE_TYPE, 8)
        // Only this last send decides the returned Boolean.
        daliSendRawLocked(ip, uid, addr, DALI.Command.ACTIVATE)
    }

    /** Query the colour features byte of a DALI control gear; null when there is no result. */
    suspend fun queryColourFeatures(ip: String, uid: RDMUID, channel: Int, shortAddr: Int): Int? {
        val addr = DALI.shortAddress(shortAddr)
        val r = daliAddressed(ip, uid, channel, addr, DALI.Command.QUERY_COLOUR_TYPE_FEATURES) ?: return null
        return r.replyByte
    }

    /** Set colour temperature on a DT8 ballast: DTR0 mired LSB, DTR1 mired MSB, then the device-type-8
     *  commands 231 and 226 addressed to the ballast short address, each preceded by ENABLE DEVICE TYPE 8.
     *  All frames are sent raw while holding the gate; returns the outcome of the last frame. */
    suspend fun setColourTempMired(ip: String, uid: RDMUID, channel: Int, shortAddr: Int, mired: Int): Boolean = gate.withLock {
        val sa = DALI.shortAddress(shortAddr)
        // Clamping keeps the value within two bytes and never zero: 250 gives DTR0 0xFA and DTR1
        // 0x00, 0 becomes 1, and 70000 becomes 0xFFFF.
        val m = mired.coerceIn(1, 0xFFFF)
        daliSendRawLocked(ip, uid, DALI.Special.DTR0, m and 0xFF)  // DTR0 = mired low byte
        daliSendRawLocked(ip, uid, DALI.Special.DTR1, (m shr 8) and 0xFF)  // DTR1 = mired high byte
        daliSendRawLocked(ip, uid, DALI.Special.ENABLE_DEVICE_TYPE, 8)  // enable device type 8
        // DTR0 and DTR1 must already hold the value here. ENABLE DEVICE TYPE 8 covers only the
        // next command, so it is sent again before 226.
        daliSendRawLocked(ip, uid, sa, DALI.Command.SET_TEMP_COLOUR_TEMP_TC)  // DT8 command 231
        daliSendRawLocked(ip, uid, DALI.Special.ENABLE_DEVICE_TYPE, 8)  // enable device type 8
        daliSendRawLocked(ip, uid, sa, DALI.Command.ACTIVATE)  // DT8 command 226
    }

    /** QUERY FADE TIME/FADE RATE (addressed 0xA5); returns the fade-time part decoded by DALI.fadeTimeRate,
     *  or null when there is no reply. */
    suspend fun queryFadeTime(ip: String, uid: RDMUID, channel: Int, shortAddr: Int): Int? {
        val sa = DALI.shortAddress(shortAddr)
        val r = daliAddressed(ip, uid, channel, sa, DALI.Command.QUERY_FADE_TIME_FADE_RATE) ?: return null
        return r.replyByte?.let { DALI.fadeTimeRate(it).first }
    }

    /** Configure fade time: DTR0 = fade-time nibble, then SET FADE TIME ×2. */
    suspend fun setFadeTime(ip: String, uid: RDMUID, channel: Int, shortAddr: Int, fadeTime: Int) {
        // Only the low nibble is kept, so 18 becomes 2.
        daliSpecial(ip, uid, channel, DALI.Special.DTR0, fadeTime and 0x0F)
        val sa = DALI.shortAddress(shortAddr)
        // DALI configuration commands take effect only when received twice in a row, so both
        // frames are needed.
        repeat(2) { daliAddressed(ip, uid, channel, sa, DALI.Command.SET_FADE_TIME_DTR0) }
    }

    /** Query which groups a ballast belongs to: QUERY GROUPS 0-7 (0xC0) + 8-15 (0xC1), combined into a group list. */
    suspend fun queryGroups(ip: String, uid: RDMUID, channel: Int, shortAddr: Int): List<Int> {
        val sa = DALI.shortAddress(shortAddr)
        // A missing reply counts as 0, which is reported the same as no group membership in that
        // half.
        val lo = daliAddressed(ip, uid, channel, sa, DALI.Command.QUERY_GROUPS_0_7)?.replyByte ?: 0
        val hi = daliAddressed(ip, uid, channel, sa, DALI.Command.QUERY_GROUPS_8_15)?.replyByte ?: 0
        return DALI.groups(lo, hi)
    }

    // Reads the 21 bytes of memory bank 0 of the device at shortAddr, one byte
    // at a time. Each byte is queried up to `retries` times until a reply comes;
    // a byte with no reply is stored as null.
    suspend fun readBank0(ip: String, uid: RDMUID, channel: Int,
                          shortAddr: Int, retries: Int = 4): List<Int?> {
        val a = DALI.shortAddress(shortAddr)
        daliSpecial(ip, uid, channel, DALI.Special.DTR1, 0)
        val out = ArrayList<Int?>()
        for (p in 0 until 21) {
            var v: Int? = null
            // retries of zero or less sends nothing and leaves every byte null; after a reply,
            // later passes skip.
            repeat(retries) {
                if (v == null) {
                    // Sent on every attempt so each retry repeats both calls for offset p.
                    daliSpecial(ip, uid, channel, DALI.Special.DTR0, p)
                    daliAddressed(ip, uid, channel, a, DALI.Command.READ_MEMORY_LOCATION)
                        ?.replyByte?.let { v = it }
                }
            }
            out += v
        }
        return out
    }

    /** Reads bank 0, device type, groups, levels, fade settings and scene levels of one gear. */
    suspend fun readAllProfile(ip: String, uid: RDMUID, channel: Int, shortAddr: Int): GearProfile {
        // queryReplyByte takes this converted address, while readBank0, queryGroups and queryColourFeatures
        // take the raw shortAddr.
        val shortAddress = DALI.shortAddress(shortAddr)
        val bank0 = readBank0(ip, uid, channel, shortAddr)
        // A missing byte becomes "--", so every byte keeps two characters; [0x0A, null, 0xFF]
        // gives "0A--FF".
        val bank0Hex = bank0.joinToString("") { b -> if (b == null) "--" else "%02X".format(b) }
        // Bytes 11..18 of bank 0 form the serial; any missing byte leaves it unknown.
        val serialBytes = bank0.subList(11, 19)
        // readBank0 must return at least 19 entries, or subList throws. Eight bytes give e.g.
        // "01:02:03:04:05:06:07:08".
        val serial = if (serialBytes.any { it == null }) null
            else serialBytes.joinToString(":") { b -> "%02X".format(b) }
        val deviceType = queryReplyByte(ip, uid, channel, shortAddress, DALI.Command.QUERY_DEVICE_TYPE)?.let { DALI.normaliseDeviceType(it) }
        val groups = queryGroups(ip, uid, channel, shortAddr)
        var fadeTime: Int? = null
        var fadeRate: Int? = null
        // One reply holds both fade time and rate; with no reply both stay null.
        queryReplyByte(ip, uid, channel, shortAddress, DALI.Command.QUERY_FADE_TIME_FADE_RATE)?.let {
            val (time, rate) = DALI.fadeTimeRate(it)
            fadeTime = time
            fadeRate = rate
        }
        // Each query stands alone, so a missing reply nulls only its own field.
        val extendedFadeTime = queryReplyByte(ip, uid, channel, shortAddress, DALI.Command.QUERY_EXTENDED_FADE_TIME)
        val minLevel = queryReplyByte(ip, uid, channel, shortAddress, DALI.Command.QUERY_MIN_LEVEL)
        val maxLevel = queryReplyByte(ip, uid, channel, shortAddress, DALI.Command.QUERY_MAX_LEVEL)
        val powerOnLevel = queryReplyByte(ip, uid, channel, shortAddress, DALI.Command.QUERY_POWER_ON_LEVEL)
        val systemFailureLevel = queryReplyByte(ip, uid, channel, shortAddress, DALI.Command.QUERY_SYSTEM_FAILURE_LEVEL)
        val physicalMinLevel = queryReplyByte(ip, uid, channel, shortAddress, DALI.Command.QUERY_PHYSICAL_MINIMUM)
        val versionNumber = queryReplyByte(ip, uid, channel, shortAddress, DALI.Command.QUERY_VERSION_NUMBER)
        val lightSourceType = queryReplyByte(ip, uid, channel, shortAddress, DALI.Command.QUERY_LIGHT_SOURCE_TYPE)
        // Scene levels 0..15; 255 means the scene is not set.
        val scenes = (0..15).map { i ->
            queryReplyByte(ip, uid, channel, shortAddress, DALI.Command.QUERY_SCENE_LEVEL_0 + i, 2).let { v -> if (v == null || v == 255) null else v }
        }
        // Colour features are only queried on device type 8 gear.
        val colourFeatures = if (deviceType == 8) {
            // A null device type also skips this query.
            queryColourFeatures(ip, uid, channel, shortAddr)
        } else null

        RemoteLog.log("readAll addr=$shortAddr serial=${serial ?: "nil"} dt=${deviceType ?: "-"}")
        // Arguments are positional and must follow the GearProfile constructor order.
        return GearProfile(
            serial,
            deviceType,
            groups,
            fadeTime,
            fadeRate,
            extendedFadeTime,
            minLevel,
            maxLevel,
            powerOnLevel,
            systemFailureLevel,
            physicalMinLevel,
            versionNumber,
            lightSourceType,
            colourFeatures,
            scenes,
            bank0Hex,
        )
    }

    // Sends the command up to `retries` times and returns the first reply byte, or null if none came back.
    private suspend fun queryReplyByte(
        ip: String, uid: RDMUID, channel: Int, address: Int, commandByte: Int, retries: Int = 3
    ): Int? {
        // Zero or negative retries sends nothing and yields null.
        repeat(retries) {
            val reply = daliAddressed(ip, uid, channel, address, commandByte)
            // Returns from the whole function; a missing reply or reply byte just uses up one
            // attempt.
            reply?.replyByte?.let { return it }
        }
        return null
    }

    // One-shot general-call command. Address 0xFF on the wire is the
    // broadcast address, not a real short address.
    suspend fun lightCommandAll(ip: String, uid: RDMUID, channel: Int, command: Int) {
        daliAddressed(ip, uid, channel, DALI.BROADCAST, command)
    }

    // 0xFE is the broadcast direct arc power address; the level byte is
    // sent as the arc level to every control unit on the bus.
    suspend fun setLevelAll(ip: String, uid: RDMUID, channel: Int, level: Int) {
        // Only the low byte is sent, so 300 goes out as 44 and -1 as 255.
        daliFrame(ip, uid, channel, 0xFE, level and 0xFF)
    }

    // Commissions the DALI gear on one channel. With wipeFirst every short address and group
    // membership is cleared first; otherwise the short addresses that already answer are collected
    // so they are not handed out again. Then INITIALISE and RANDOMISE are broadcast, gear is found
    // one at a time by a binary search on its random address, and each gets the next free short
    // address. Returns the addresses assigned.
    suspend fun commissionBus(
        ip: String, uid: RDMUID, channel: Int,
        wipeFirst: Boolean,
        onProgress: suspend (msg: String) -> Unit,
        onFound: suspend (shortAddr: Int) -> Unit,
    ): List<Int> = gate.withLock {
        RemoteLog.log("commission start uid=${uid.dotted} ch=$channel wipe=$wipeFirst")
        if (wipeFirst) {
            onProgress("Removing all short addresses…")
            commissionBusSpecial(ip, uid, channel, DALI.Special.DTR0, 0xFF) // DTR = 0xFF
        }
        // Broadcast, twice, then remove every gear from each of the 16 groups.
        if (wipeFirst) repeat(2) {
            // Store DTR as short address runs only after DTR is set to 0xFF. DALI acts on
            // configuration commands only when they arrive twice in quick succession, hence
            // repeat(2).
            daliFrameLocked(ip, uid, channel, DALI.BROADCAST, DALI.Command.SET_SHORT_ADDRESS_DTR0) //Remove_ShortAddr (broadcast)
        }
        if (wipeFirst) for (g in 0..15) {
            val removeFromGroup = DALI.Command.removeFromGroup(g)
            daliFrameLocked(ip, uid, channel, DALI.BROADCAST, removeFromGroup)
        }
        // INITIALISE (all gear) twice, then RANDOMISE twice.
        onProgress("Initialising bus…")
        repeat(2) {
            commissionBusSpecial(ip, uid, channel, DALI.Special.INITIALISE, 0xFF) // INITIALISE
        }
        repeat(2) { commissionBusSpecial(ip, uid, channel, DALI.Special.RANDOMISE, 0x00) } // RANDOMISE: each gear picks a new random address
        // Short settle before the search starts.
        delay(200)
        // Without a wipe, note which short addresses already answer so they are not reassigned.
        val present = HashSet<Int>()
        if (!wipeFirst) for (i in 0..63) {
            val shortAddress = DALI.shortAddress(i)
            val result = daliFrameLocked(ip, uid, channel, shortAddress, DALI.Command.QUERY_CONTROL_GEAR_PRESENT)
            val replyByte = result?.replyByte
            // Any reply byte counts as present. A null result and a missing reply both count as
            // absent.
            if (replyByte != null) present.add(i)
        }
        // Created once, outside the loop, so every allocation call receives the same ref.
        val state = Ref.IntRef()
        onProgress("Discovering gear…")
        val assigned = mutableListOf<Int>()
        // At most 64 gear are handled, one for each short address.
        search@ for (device in 0..63) {
            commissionBusSetSearch(ip, uid, channel, 0xFFFFFF) // search address = max, so any unaddressed gear matches
            val reply0 = commissionBusSpecial(ip, uid, channel, DALI.Special.COMPARE, 0x00) // COMPARE: does any gear answer?
            // Silence at the highest search address means no gear is left in the search.
            if (!commissionBusAnswered(reply0)) break@search

            var lo = 0
            var hi = 0xFFFFFF
            while (lo < hi) {
                // Invariant: the lowest random address among gear still in the search lies in
                // lo..hi. Gear answers COMPARE when its random address is at most the search
                // address, so a reply moves hi down and silence moves lo up. Starting from
                // 0..0xFFFFFF, the first midpoint is 0x7FFFFF, and about 24 rounds bring lo up to
                // hi.
                val range = (lo + hi) shr 1
                commissionBusSetSearch(ip, uid, channel, range) // narrow candidate range for this chip
                val reply1 = commissionBusSpecial(ip, uid, channel, DALI.Special.COMPARE, 0x00)
                if (commissionBusAnswered(reply1)) hi = range else lo = range + 1
            }

            commissionBusSetSearch(ip, uid, channel, lo) // confirm the match at the lowest random address
            val reply2 = commissionBusSpecial(ip, uid, channel, DALI.Special.COMPARE, 0x00)
            if (!commissionBusAnswered(reply2)) break@search // range walked but this randomId never settled on a gear

            // `lo` is this unaddressed chip's randomId; addr is its target address.
            val randomId = lo
            // Returns null once no free address is left. present keeps existing and newly assigned
            // addresses from being handed out again.
            val addr = commissionBusAlloc(state, present)
            if (addr == null) {
                onProgress("Bus full — no free address.")
                break@search
            }

            val short = DALI.shortAddress(addr)
            commissionBusSpecial(ip, uid, channel, DALI.Special.PROGRAM_SHORT_ADDRESS, short) // Set_ShortAddr
            // Check that the gear now answers at its new short address.
            val query = daliFrameLocked(ip, uid, channel, short, DALI.Command.QUERY_CONTROL_GEAR_PRESENT)
            // Remove this gear from the search.
            commissionBusSpecial(ip, uid, channel, DALI.Special.WITHDRAW, 0x00) // WITHDRAW
            // Only count the address if the gear confirmed it; otherwise stop.
            if (query?.replyByte != null) {
                present.add(addr)
                assigned.add(addr)
                onFound(addr)
                onProgress("Programmed address $addr — ${assigned.size} total")
                RemoteLog.log("commission assigned addr=$addr randomId=$randomId")
            } else {
                val assignedCount = assigned.size
                onProgress("Address $addr not confirmed — ending (${assignedCount} addressed).")
                RemoteLog.log("commission stop: no present@$addr after program, randomId=$randomId")
                break@search
            }
        }
        // Reached after every break as well as after the full loop.
        commissionBusSpecial(ip, uid, channel, DALI.Special.TERMINATE, 0x00) // TERMINATE

        onProgress("Commissioning complete — ${assigned.size} gear addressed.")
        RemoteLog.log("commission done assigned=$assigned")
        return@withLock assigned
    }

    // ── Bus commissioning helpers ──

    private suspend fun commissionBusSpecial(
        ip: String, uid: RDMUID, channel: Int, command: Int,
        data: Int = 0
    ): RDM.DALIResult? {
        return daliFrameLocked(ip, uid, channel, command, data)
    }

    /**
     * A null result means no answer. Any receive activity counts as an answer, even without a
     * reply byte.
     */
    private fun commissionBusAnswered(res: RDM.DALIResult?): Boolean {
        if (res == null) return false
        return res.replyByte != null || res.hasRXActivity
    }

    // Sends the 24-bit search address as high, middle and low byte.
    private suspend fun commissionBusSetSearch(
        ip: String, uid: RDMUID, channel: Int, searchAddress: Int
    ) {
        // Each byte is masked to 0..255. For example, 0x123456 sends 0x12, 0x34, 0x56.
        commissionBusSpecial(ip, uid, channel, DALI.Special.SEARCH_ADDR_H, (searchAddress ushr 16) and 0xFF)
        commissionBusSpecial(ip, uid, channel, DALI.Special.SEARCH_ADDR_M, (searchAddress ushr 8) and 0xFF)
        commissionBusSpecial(ip, uid, channel, DALI.Special.SEARCH_ADDR_L, searchAddress and 0xFF)
    }

    /**
     * Returns the lowest address from ref.element to 63 that is not in used, and moves ref
     * past it so the next call resumes there. Returns null once 63 is passed.
     */
    private fun commissionBusAlloc(ref: Ref.IntRef, used: HashSet<Int>): Int? {
        while (ref.element <= 63) {
            val n = ref.element++
            if (!used.contains(n)) return n
        }
        return null
    }
    private inline fun <reified T: Throwable> Throwable.rethrow(): Nothing = throw (this as T)
}
