/*
 * Builds and parses Art-Net packets as plain byte arrays, with no networking. Each builder starts
 * from header, which lays out the eight-byte ID, the opcode and a two-byte protocol version, then
 * appends fields as Ints that are cut to bytes at the end. Incoming data is classified with opcode
 * and then passed to the matching parser. Each parser reads fields at fixed offsets and falls back
 * to empty or default values when the packet is short.
 */
package dk.mo2.commissioner.protocol

/** Pure Art-Net framing. No I/O. Everything endianness-explicit. */
object ArtNet {

    enum class OpCode(val raw: Int) {
        POLL(0x2000),
        POLL_REPLY(0x2100),
        DMX(0x5000),
        TOD_REQUEST(0x8000),
        TOD_DATA(0x8100),
        TOD_CONTROL(0x8200),
        RDM(0x8300),
        RDM_SUB(0x8400);

        companion object {
            /**
             * Unknown opcodes give null, so callers can skip foreign packets.
             */
            fun from(raw: Int): OpCode? = entries.firstOrNull { it.raw == raw }
        }
    }

    const val PORT = 6454
    const val PROTOCOL_VERSION = 14
    const val RDM_VERSION = 1

    /** 8-byte ASCII "Art-Net\0". */
    val ID: ByteArray = byteArrayOf(0x41, 0x72, 0x74, 0x2D, 0x4E, 0x65, 0x74, 0x00)

    // MARK: - ArtHeader

    fun header(op: OpCode): ArrayList<Int> {
        val b = ArrayList<Int>()
        b.addAll(ID.map { it.toInt() and 0xFF })
        // The opcode goes out low byte first: POLL 0x2000 becomes 00 20.
        b.add(op.raw and 0xFF)
        b.add((op.raw shr 8) and 0xFF)
        b.add(0)
        // Version follows a zero high byte, so 14 is sent as 00 0E.
        b.add(PROTOCOL_VERSION)
        return b
    }

    private fun List<Int>.toBytes(): ByteArray = ByteArray(size) { this[it].toByte() }

    /** Returns the opcode if [d] starts with the Art-Net ID, otherwise null. */
    fun opcode(d: ByteArray): OpCode? {
        // Ten bytes are the least that can hold the ID and the opcode.
        if (d.size < 10) return null
        for (i in 0..7) if (d[i] != ID[i]) return null
        // Rebuilds the little-endian opcode, e.g. bytes 00 83 give 0x8300, which is RDM.
        val raw = (d[8].toInt() and 0xFF) or ((d[9].toInt() and 0xFF) shl 8)
        return OpCode.from(raw)
    }

    // MARK: - ArtPoll

    fun artPoll(): ByteArray {
        val b = header(OpCode.POLL)
        // Ten zero bytes follow the header, so the packet is 12 + 2 + 8 = 22 bytes.
        b += byteArrayOf(0, 0).map { it.toInt() and 0xFF }
        b += byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0).map { it.toInt() and 0xFF }
        return b.toBytes()
    }

    // MARK: - ArtPollReply parsing

    data class PollReply(
        val ip: String,
        val port: Int,
        val shortName: String,
        val longName: String,
        val nodeReport: String,
        val status: Int,
        val rdmSupported: Boolean,
        val mac: String,
    )

    fun parsePollReply(d: ByteArray): PollReply? {
        /**
         * Packets too short to reach the short name at offset 26 are rejected.
         */
        if (d.size < 26) return null
        val ip = "${u8(d, 10)}.${u8(d, 11)}.${u8(d, 12)}.${u8(d, 13)}"
        /**
         * Port is read big-endian, unlike the opcode.
         */
        val port = (u8(d, 14) shl 8) or u8(d, 15)
        val status = u8(d, 23)
        val shortName = ascii(d, 26, 44)
        val longName = if (d.size >= 108) ascii(d, 44, 108) else ""
        val nodeReport = if (d.size >= 172) ascii(d, 108, 172) else ""
        /**
         * The MAC is read only when offsets 226..231 all exist; otherwise an all-zero MAC is
         * reported.
         */
        val mac = if (d.size >= 232)
            (226..231).joinToString(":") { String.format("%02x", u8(d, it)) }
        else "00:00:00:00:00:00"
        /**
         * RDM support is bit 1 of the status byte: status 0x02 or 0x03 gives true.
         */
        return PollReply(
            ip, port, shortName, longName, nodeReport,
            status,
            rdmSupported = status and 0x02 != 0,
            mac = mac,
        )
    }

    // MARK: - TOD request / data

    fun artTodRequest(net: Int = 0, universe: Int = 0): ByteArray {
        val b = header(OpCode.TOD_REQUEST)
        b += byteArrayOf(0, 0).map { it.toInt() }       // spare
        b += byteArrayOf(0, 0, 0, 0, 0, 0, 0).map { it.toInt() }   // mode + rsvd
        b += net and 0xFF                               // Net
        b += 0x00                                       // Command
        b += 0x20                                       // AddCount = 32
        // All 32 address slots repeat the same universe, giving 12 + 2 + 7 + 3 + 32 = 56 bytes.
        b += IntArray(32) { universe and 0xFF }.toList()
        return b.toBytes()
    }

    data class TodData(
        val port: Int,
        val net: Int,
        val subUniverse: Int,
        val uids: List<RDMUID>,
    )

    fun parseTodData(d: ByteArray): TodData? {
        /**
         * The UID count sits at offset 27 and UID data starts at 28.
         */
        if (d.size < 29) return null
        val port = u8(d, 13)
        val net = u8(d, 22)
        val subUni = u8(d, 24)
        var uidCount = u8(d, 27)
        val uids = mutableListOf<RDMUID>()
        var i = 28
        /**
         * Stops at the declared count, at the buffer's end or at an all-zero UID; count 3 in a
         * 40-byte packet yields two UIDs, read at 28 and 34.
         */
        while (i + 6 <= d.size && uids.size < uidCount) {
            val slice = d.copyOfRange(i, i + 6)
            if (slice.all { it == 0.toByte() }) break
            uids.add(RDMUID.fromBytes(slice))
            i += 6
        }
        /**
         * Byte 24 wins; if it is zero, byte 16 is used when present and nonzero, else zero.
         */
        val universe = when {
            subUni != 0 -> subUni
            d.size > 16 && u8(d, 16) != 0 -> u8(d, 16)
            else -> subUni
        }
        return TodData(port, net, universe, uids)
    }

    // MARK: - ArtRdm (direct)

    fun artRdm(rdm: ByteArray, net: Int = 0, address: Int = 0): ByteArray {
        val b = header(OpCode.RDM)
        b += RDM_VERSION                         // RdmVer
        b += 0x00                                // Filler1
        b += byteArrayOf(0, 0, 0, 0, 0, 0, 0).map { it.toInt() }   // Spare[7]
        b += net and 0xFF
        b += 0x00                                // Command
        b += address and 0xFF
        // The RDM frame follows a 24-byte header unchanged, which is why rdmPayload reads from
        // offset 24.
        b += rdm.map { it.toInt() and 0xFF }
        return b.toBytes()
    }

    /** Extract the RDM payload from an ArtRdm reply. */
    fun rdmPayload(d: ByteArray): ByteArray? {
        // Exactly 24 bytes gives an empty payload.
        if (d.size < 24) return null
        return d.copyOfRange(24, d.size)
    }

    // MARK: - Helpers

    private fun u8(bytes: ByteArray, i: Int): Int = bytes[i].toInt() and 0xFF
    /**
     * Decodes from lo up to the first zero byte, clamped to hi and the array size; lo past the end
     * gives an empty string.
     */
    private fun ascii(d: ByteArray, lo: Int, hi: Int): String {
        val end = minOf(hi, d.size)
        if (lo >= end) return ""
        var stop = lo
        while (stop < end && d[stop] != 0.toByte()) stop++
        return d.copyOfRange(lo, stop).toString(Charsets.UTF_8)
    }
}
