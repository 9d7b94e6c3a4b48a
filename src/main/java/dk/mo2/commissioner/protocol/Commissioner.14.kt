package dk.mo2.commissioner.protocol

import java.util.HashSet
import kotlin.jvm.internal.Ref

class Commissioner {

    companion object {

        // ── Bus commissioning helpers (companion) ──

        private suspend fun commissionBusSpecial(
            c: Commissioner, uuid: String, uid: RDMUID, bus: Int, g2: Int,
            data: Int = 0
        ): RDM.DALIResult? {
            return c.daliFrameLocked(uuid, uid, bus, g2, data)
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
            c: Commissioner, uuid: String, uid: RDMUID, bus: Int, newProbe: Int
        ) {
            // Each byte is masked to 0..255. For example, 0x123456 sends 0x12, 0x34, 0x56.
            commissionBusSpecial(c, uuid, uid, bus, 0xB1, (newProbe ushr 16) and 0xFF)
            commissionBusSpecial(c, uuid, uid, bus, 0xB3, (newProbe ushr 8) and 0xFF)
            commissionBusSpecial(c, uuid, uid, bus, 0xB5, newProbe and 0xFF)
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
}
