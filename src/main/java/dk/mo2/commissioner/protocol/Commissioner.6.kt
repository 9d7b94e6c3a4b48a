package dk.mo2.commissioner.protocol

import dk.mo2.commissioner.net.ArtNetTransport
import dk.mo2.commissioner.net.Transport
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Outcome of the factory reset composite: UNMUTE → RESET_FACTORY_DEFAULTS → COMMIT. */
data class FactoryResetResult(
    val resetCompleted: Boolean,
    val commitCompleted: Boolean,
    val unmuted: Boolean,
    val resetAck: RDMMessage?,
    val commitAck: RDMMessage?,
)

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
class Commissioner {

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
    var opsDelay: Duration = idMs(250)
    /** Inter-frame delay (device needs time to stop streaming between sequences). */
    var streamGap: Duration = idMs(250)
    /** Per-step verbose logger; the ViewModel buffers and drains this. */
    var onVerbose: ((String) -> Unit)? = null
    /**
     * Cooperative cancel hook. The driving ViewModel sets this so a user abort
     * (consistent-state stop) cannot leave a device half-set to a new DHCP connection.
     */
    var onCheckCancelled: (() -> Unit)? = null

    fun cancelRequested() { onCheckCancelled?.invoke() }

    private val gate = Mutex()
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
        val data = bridgedGet(ip, zc, fixture, 0, 0x0060)
        val info = data?.let { RDM.parseDeviceInfo(it) }
        var label = ""
        // GET DEVICE_LABEL (0x0082)
        val raw = bridgedGet(ip, zc, fixture, 0, 0x0082)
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
        return bridgedSet(ip, zc, fixture, 0, 0x00F0, data)
    }

    /**
     * Set a DMX fixture's personality/mode.
     * SET DMX_PERSONALITY (0x00E0) with 1-byte personality number.
     */
    suspend fun setDMXPersonality(
        ip: String, zc: RDMUID, fixture: RDMUID, personality: Int
    ): Boolean {
        val data = byteArrayOf((personality and 0xFF).toByte())
        return bridgedSet(ip, zc, fixture, 0, 0x00E0, data)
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
        return bridgedSet(ip, zc, fixture, 0, 0x0082, truncated)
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
        return bridgedSet(ip, zc, fixture, 0, 0x1000, data)
    }

    /**
     * Soft-reset a DMX fixture.
     * SET RESET_DEVICE (0x1001) with mode 0x01.
     */
    suspend fun resetDMXFixture(
        ip: String, zc: RDMUID, fixture: RDMUID
    ): Boolean {
        val data = byteArrayOf(0x01)
        return bridgedSet(ip, zc, fixture, 0, 0x1001, data)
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
            0x8801,
            byteArrayOf(b0.toByte(), b1.toByte()),
        )
        for (i in 0 until attempts) {
            // DALI_RESULT (0x8802) for the channel
            val d = sendRDMLocked(
                ip, uid,
                RDMCommandClass.GET,
                0x8802,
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

}
