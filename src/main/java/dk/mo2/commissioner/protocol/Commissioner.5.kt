package dk.mo2.commissioner.protocol

import kotlinx.coroutines.delay

class Commissioner {

    /**
     * Starts DMX discovery on the controller, waits up to 8 s for it to finish and then
     * reads the discovered fixture UIDs page by page. Progress is reported via [onProgress].
     */
    suspend fun discoverDMXFixtures(
        ip: String,
        uid: RDMUID,
        onProgress: suspend (String) -> Unit,
    ): List<RDMUID> {
        val param = 0x9201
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
            val setR = rdmExchange(ip, zc, RDMCommandClass.SET, 0x9001, setData)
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
                kotlinx.coroutines.delay((100 * factor + 50).toLong())
                for (poll in 0 until 20) {
                    val r2 = rdmExchange(ip, zc, RDMCommandClass.GET, 0x0020, byteArrayOf(0x01), 1, false)
                    // Only a ready reply for the same parameter counts; after 20 failed polls the
                    // whole select-and-send sequence is repeated.
                    if (r2 != null && r2.portID == 0 && r2.parameter == parameter) return r2
                    kotlinx.coroutines.delay(50)
                }
            }
        }
        return null
    }

}
