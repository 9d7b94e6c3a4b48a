package dk.mo2.commissioner.protocol

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Commissioner {
    /**
     * Serialises multi-frame sequences so another caller's frames cannot land between the DTR
     * writes and the commands that read them.
     */
    private val gate = Mutex()

    // ---- DALI colour ----

    /** Set an RGB colour on a DALI control gear. Returns the result of the final command. */
    suspend fun setColourRGB(
        ip: String, uid: RDMUID, channel: Int, shortAddr: Int,
        r: Int, g: Int, b: Int,
    ): Boolean = gate.withLock {
        val addr = DALI.shortAddress(shortAddr)
        // R/G/B levels → DTR0/DTR1/DTR2, then the device type 8 commands (each preceded by 0xC1, 8).
        daliSendRawLocked(ip, uid, 0xA3, r and 0xFF)
        daliSendRawLocked(ip, uid, 0xC3, g and 0xFF)
        daliSendRawLocked(ip, uid, 0xC5, b and 0xFF)
        // Each 0xC1, 8 must stay directly before its addressed command.
        daliSendRawLocked(ip, uid, 0xC1, 8)
        daliSendRawLocked(ip, uid, addr, 235)
        daliSendRawLocked(ip, uid, 0xC1, 8)
        daliSendRawLocked(ip, uid, addr, 226)
        // DTR0..2 cleared to 0 for the second pass.
        daliSendRawLocked(ip, uid, 0xA3, 0)
        daliSendRawLocked(ip, uid, 0xC3, 0)
        daliSendRawLocked(ip, uid, 0xC5, 0)
        daliSendRawLocked(ip, uid, 0xC1, 8)
        daliSendRawLocked(ip, uid, addr, 236)
        daliSendRawLocked(ip, uid, 0xC1, 8)
        // Only this last send decides the returned Boolean.
        daliSendRawLocked(ip, uid, addr, 226)
    }

    /** Query the colour features byte of a DALI control gear; null when there is no result. */
    suspend fun queryColourFeatures(ip: String, uid: RDMUID, channel: Int, shortAddr: Int): Int? {
        val addr = DALI.shortAddress(shortAddr)
        val r = daliAddressed(ip, uid, channel, addr, 252) ?: return null
        return r.replyByte
    }

}
