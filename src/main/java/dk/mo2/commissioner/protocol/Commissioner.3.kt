package dk.mo2.commissioner.protocol

import dk.mo2.commissioner.net.ArtNetTransport
import dk.mo2.commissioner.net.RemoteLog
import dk.mo2.commissioner.net.Transport
import dk.mo2.commissioner.net.hex
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Commissioner — performs RDM discovery and RDM commands through a [Transport],
 * by default an [ArtNetTransport].
 *
 * Concurrency: a Mutex gates in-flight requests so concurrent callers don't
 * interleave on the wire.
 */
class Commissioner {

    private var transport: Transport = ArtNetTransport()

    // UID → sub-universe it was reported on by TOD data.
    private val universeForUID = HashMap<RDMUID, Int>()

    // Lock so concurrent RDM traffic can't interleave on the wire.
    private val gate = Mutex()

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
                transport.send(ArtNet.artTodRequest(subUniverse = u), ip)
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
        val frame = RDM.frame(dest = uid, commandClass = cmd, parameterId = pid, pd = data, transactionNumber = tn)
        val u = universe(uid)
        val packet = ArtNet.artRdm(frame, subUniverse = u)

        if (RemoteLog.verbose) {
            RemoteLog.log("rdm TX cc=${cmd.raw} pid=${"0x%04x".format(pid)} uni=$u tn=$tn -> $ip data=[${data.hex()}]")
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
                    RemoteLog.log("rdm RX MATCH from=$src pid=${"0x%04x".format(parsed.parameter)} pd=[${parsed.data.hex()}]")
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

}
