package dk.mo2.commissioner.protocol

import dk.mo2.commissioner.net.RemoteLog
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Commissioner {

    private val gate = Mutex()

    // ---------- DALI ----------

    /** Send a raw 2-byte DALI frame, then wait 100 ms. */
    private suspend fun daliSendRawLocked(ip: String, uid: RDMUID, b0: Int, b1: Int): Boolean {
        val reply = sendRDMLocked(ip, uid, RDMCommandClass.SET, 34817, byteArrayOf(b0.toByte(), b1.toByte()))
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
            val r = daliAddressed(ip, uid, channel, addrByte, 145)
            // No response or no reply byte counts as absent; onFound fires per hit, before the
            // scan finishes.
            if (r?.replyByte != null) { present.add(a); onFound(a) }
        }
        RemoteLog.log("scanBus done present=$present")
        return present
    }

    /** Identify the addressed gear. */
    suspend fun identifyGear(ip: String, uid: RDMUID, channel: Int, shortAddr: Int) {
        daliAddressed(ip, uid, channel, DALI.shortAddress(shortAddr), 37)
    }

    /** Send the reset command to the addressed gear twice. */
    suspend fun resetGear(ip: String, uid: RDMUID, channel: Int, shortAddr: Int) {
        val a = DALI.shortAddress(shortAddr)
        for (i in 0 until 2) {
            daliAddressed(ip, uid, channel, a, 32)
        }
    }

    /** Load the new short address, then store it at the current address (store sent twice). */
    suspend fun setShortAddress(ip: String, uid: RDMUID, channel: Int, current: Int, newAddr: Int) {
        val data = DALI.shortAddress(newAddr)
        // The new address must be loaded before the store commands below.
        daliSpecial(ip, uid, channel, 163, data)
        val a = DALI.shortAddress(current)
        for (i in 0 until 2) {
            daliAddressed(ip, uid, channel, a, 128)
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
        val r = daliAddressed(ip, uid, channel, DALI.shortAddress(shortAddr), 153)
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
}
