package dk.mo2.commissioner.protocol

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file shows part of the Commissioner class. It holds the DALI lighting
// commands for colour temperature, fade time and group queries, serialised by a gate.
// Members used here that are declared in other parts of the class:
//   suspend fun daliAddressed(ip: String, uid: RDMUID, channel: Int, address: Int, command: Int): RDM.DALIResult?
//   suspend fun daliSpecial(ip: String, uid: RDMUID, channel: Int, command: Int, data: Int): Boolean
//   private suspend fun daliSendRawLocked(ip: String, uid: RDMUID, b0: Int, b1: Int): Boolean
//   suspend fun readBank0(ip: String, uid: RDMUID, channel: Int, shortAddr: Int, retries: Int = 4): List<Int>
class Commissioner {
    /** Gate serialising the raw DALI exchanges. */
    private val gate = Mutex()

    /** Set colour temperature on a DT8 ballast: DTR0 mired LSB, DTR1 mired MSB, then the device-type-8
     *  commands 231 and 226 addressed to the ballast short address, each preceded by ENABLE DEVICE TYPE 8.
     *  All frames are sent raw while holding the gate; returns the outcome of the last frame. */
    suspend fun setColourTempMired(ip: String, uid: RDMUID, channel: Int, shortAddr: Int, mired: Int): Boolean = gate.withLock {
        val sa = DALI.shortAddress(shortAddr)
        // Clamping keeps the value within two bytes and never zero: 250 gives DTR0 0xFA and DTR1
        // 0x00, 0 becomes 1, and 70000 becomes 0xFFFF.
        val m = mired.coerceIn(1, 0xFFFF)
        daliSendRawLocked(ip, uid, 163, m and 0xFF)          // DTR0 = mired low byte
        daliSendRawLocked(ip, uid, 195, (m shr 8) and 0xFF)  // DTR1 = mired high byte
        daliSendRawLocked(ip, uid, 193, 8)                   // enable device type 8
        // DTR0 and DTR1 must already hold the value here. ENABLE DEVICE TYPE 8 covers only the
        // next command, so it is sent again before 226.
        daliSendRawLocked(ip, uid, sa, 231)                  // DT8 command 231
        daliSendRawLocked(ip, uid, 193, 8)                   // enable device type 8
        daliSendRawLocked(ip, uid, sa, 226)                  // DT8 command 226
    }

    /** QUERY FADE TIME/FADE RATE (addressed 0xA5); returns the fade-time part decoded by DALI.fadeTimeRate,
     *  or null when there is no reply. */
    suspend fun queryFadeTime(ip: String, uid: RDMUID, channel: Int, shortAddr: Int): Int? {
        val sa = DALI.shortAddress(shortAddr)
        val r = daliAddressed(ip, uid, channel, sa, 0xA5) ?: return null
        return r.replyByte?.let { DALI.fadeTimeRate(it).first }
    }

    /** Configure fade time: DTR0 = fade-time nibble, then SET FADE TIME ×2. */
    suspend fun setFadeTime(ip: String, uid: RDMUID, channel: Int, shortAddr: Int, fadeTime: Int) {
        // Only the low nibble is kept, so 18 becomes 2.
        daliSpecial(ip, uid, channel, 163, fadeTime and 0x0F)
        val sa = DALI.shortAddress(shortAddr)
        // DALI configuration commands take effect only when received twice in a row, so both
        // frames are needed.
        repeat(2) { daliAddressed(ip, uid, channel, sa, 46) }
    }

    /** Query which groups a ballast belongs to: QUERY GROUPS 0-7 (0xC0) + 8-15 (0xC1), combined into a group list. */
    suspend fun queryGroups(ip: String, uid: RDMUID, channel: Int, shortAddr: Int): List<Int> {
        val sa = DALI.shortAddress(shortAddr)
        // A missing reply counts as 0, which is reported the same as no group membership in that
        // half.
        val lo = daliAddressed(ip, uid, channel, sa, 0xC0)?.replyByte ?: 0
        val hi = daliAddressed(ip, uid, channel, sa, 0xC1)?.replyByte ?: 0
        return DALI.groups(lo, hi)
    }

}
