/*
 * Represents a 48-bit RDM UID as a 16-bit manufacturer field and a 32-bit device field. It
 * converts the UID to a packed Long, to six big-endian bytes and to two hex text forms, and
 * fromBytes rebuilds an instance from those six bytes.
 */
package dk.mo2.commissioner.protocol

/** 48-bit RDM UID — 6 bytes big-endian. */
data class RDMUID(val manufacturer: Int, val deviceID: Long) {
    /**
     * Example: manufacturer 0x09CC and deviceID 1 give 0x09CC00000001; only deviceID is masked
     * here.
     */
    val id: Long get() = (manufacturer.toLong() shl 32) or (deviceID and 0xFFFF_FFFFL)

    val bytes: ByteArray
        get() = byteArrayOf(
            ((manufacturer shr 8) and 0xFF).toByte(),
            (manufacturer and 0xFF).toByte(),
            ((deviceID shr 24) and 0xFF).toByte(),
            ((deviceID shr 16) and 0xFF).toByte(),
            ((deviceID shr 8) and 0xFF).toByte(),
            (deviceID and 0xFF).toByte(),
        )

    val description: String
        get() = "%04X:%08X".format(manufacturer and 0xFFFF, deviceID and 0xFFFFFFFFL)

    /** Lower-case hex bytes separated by colons. */
    val dotted: String
        get() = bytes.joinToString(":") { "%02x".format(it.toInt() and 0xFF) }

    companion object {
        val controller = RDMUID(0x09CC, 1L)
        val broadcast = RDMUID(0xFFFF, 0xFFFFFFFFL)

        fun fromBytes(b: ByteArray): RDMUID {
            require(b.size == 6) { "UID must be 6 bytes" }
            // Masking turns a signed byte such as -1 into 255 before it is shifted.
            fun u(i: Int) = b[i].toInt() and 0xFF
            val mfg = (u(0) shl 8) or u(1)
            val dev = (u(2).toLong() shl 24) or (u(3).toLong() shl 16) or (u(4).toLong() shl 8) or u(5).toLong()
            return RDMUID(mfg, dev)
        }
    }
}
