package dk.mo2.commissioner.protocol

import dk.mo2.commissioner.net.ArtNetTransport
import dk.mo2.commissioner.net.RemoteLog
import dk.mo2.commissioner.net.Transport
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Commissioner {
    private val gate = Mutex()
    private var transport: Transport = ArtNetTransport()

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

}
