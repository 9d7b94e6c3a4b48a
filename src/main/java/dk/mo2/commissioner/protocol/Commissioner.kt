package dk.mo2.commissioner.protocol

import dk.mo2.commissioner.net.ArtNetTransport
import dk.mo2.commissioner.net.RelayTransport
import dk.mo2.commissioner.net.RemoteLog
import dk.mo2.commissioner.net.Transport
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Wire-level RDM operations.
 * Public ops are serialised through [gate]. Transport is swappable:
 * local ArtNet or the relay.
 */
class Commissioner {

    private val gate = Mutex()

    private val universeForUID = HashMap<RDMUID, Int>()

    private fun universe(uid: RDMUID): Int = universeForUID[uid] ?: 0

    private var transport: Transport = ArtNetTransport()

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

}
