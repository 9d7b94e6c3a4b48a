package dk.mo2.commissioner.protocol

import dk.mo2.commissioner.net.RemoteLog
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.jvm.internal.Ref

// This file holds one part of the Commissioner class: the commissionBus routine that
// brings a DALI bus up, searches for gear and assigns short addresses under the gate lock.
// The members it uses that are declared elsewhere in the class:
//   private suspend fun daliFrameLocked(ip: String, uid: RDMUID, channel: Int, a: Int, b: Int, c: Int = default): RDM.DALIResult?
//   private suspend fun commissionBusSpecial(ip: String, uid: RDMUID, channel: Int, first: Int, second: Int = default): RDM.DALIResult
//   private fun commissionBusAnswered(result: RDM.DALIResult): Boolean
//   private suspend fun commissionBusSetSearch(ip: String, uid: RDMUID, channel: Int, value: Int)
//   private fun commissionBusAlloc(ref: Ref.IntRef, set: HashSet<Int>): Int?
class Commissioner {

    // Held for the whole commissioning run.
    private val gate = Mutex()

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
            commissionBusSpecial(ip, uid, channel, 0xA3, 0xFF) // DTR = 0xFF
        }
        // Broadcast, twice, then remove every gear from each of the 16 groups.
        if (wipeFirst) repeat(2) {
            // Store DTR as short address runs only after DTR is set to 0xFF. DALI acts on
            // configuration commands only when they arrive twice in quick succession, hence
            // repeat(2).
            daliFrameLocked(ip, uid, channel, 0xFF, 0x80) //Remove_ShortAddr (broadcast)
        }
        if (wipeFirst) for (g in 0..15) {
            val removeFromGroup = DALI.Command.removeFromGroup(g)
            daliFrameLocked(ip, uid, channel, 0xFF, removeFromGroup)
        }
        // INITIALISE (all gear) twice, then RANDOMISE twice.
        onProgress("Initialising bus…")
        repeat(2) {
            commissionBusSpecial(ip, uid, channel, 0xA5, 0xFF) // INITIALISE
        }
        repeat(2) { commissionBusSpecial(ip, uid, channel, 0xA7, 0x00) } // RANDOMISE: each gear picks a new random address
        // Short settle before the search starts.
        delay(200)
        // Without a wipe, note which short addresses already answer so they are not reassigned.
        val present = HashSet<Int>()
        if (!wipeFirst) for (i in 0..63) {
            val shortAddress = DALI.shortAddress(i)
            val result = daliFrameLocked(ip, uid, channel, shortAddress, 0x91)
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
            val reply0 = commissionBusSpecial(ip, uid, channel, 0xA9, 0x00) // COMPARE: does any gear answer?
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
                val reply1 = commissionBusSpecial(ip, uid, channel, 0xA9, 0x00)
                if (commissionBusAnswered(reply1)) hi = range else lo = range + 1
            }

            commissionBusSetSearch(ip, uid, channel, lo) // confirm the match at the lowest random address
            val reply2 = commissionBusSpecial(ip, uid, channel, 0xA9, 0x00)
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
            commissionBusSpecial(ip, uid, channel, 0xB7, short) // Set_ShortAddr
            // Check that the gear now answers at its new short address.
            val query = daliFrameLocked(ip, uid, channel, short, 0x91)
            // Remove this gear from the search.
            commissionBusSpecial(ip, uid, channel, 0xAB, 0x00) // WITHDRAW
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
        commissionBusSpecial(ip, uid, channel, 0xA1, 0x00) // TERMINATE

        onProgress("Commissioning complete — ${assigned.size} gear addressed.")
        RemoteLog.log("commission done assigned=$assigned")
        return@withLock assigned
    }
}
