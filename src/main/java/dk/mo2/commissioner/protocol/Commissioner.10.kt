package dk.mo2.commissioner.protocol

class Commissioner {

    // Reads the 21 bytes of memory bank 0 of the device at shortAddr, one byte
    // at a time. Each byte is queried up to `retries` times until a reply comes;
    // a byte with no reply is stored as null.
    suspend fun readBank0(ip: String, uid: RDMUID, channel: Int,
                          shortAddr: Int, retries: Int): List<Int?> {
        val a = DALI.shortAddress(shortAddr)
        daliSpecial(ip, uid, channel, 195, 0)
        val out = ArrayList<Int?>()
        for (p in 0 until 21) {
            var v: Int? = null
            // retries of zero or less sends nothing and leaves every byte null; after a reply,
            // later passes skip.
            repeat(retries) {
                if (v == null) {
                    // Sent on every attempt so each retry repeats both calls for offset p.
                    daliSpecial(ip, uid, channel, 163, p)
                    daliAddressed(ip, uid, channel, a, 197)
                        ?.replyByte?.let { v = it }
                }
            }
            out += v
        }
        return out
    }

}
