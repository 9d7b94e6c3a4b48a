/*
 * Builds outbound RDM frames and decodes inbound ones into plain values. `frame` writes a layout
 * where the destination UID starts at offset 2, after the sub-start-code and length bytes. `parse`
 * and `parseDALIResult` read that same layout. `parseDeviceInfo` decodes a payload taken from a
 * parsed message.
 */
package dk.mo2.commissioner.protocol

/**
 * ESTA RDM framing. The emitted frame begins with the sub-start-code; the start code itself is
 * not written, but it is counted in the message length and in the 16-bit checksum.
 */
object RDM {
    const val START_CODE = 0xCC
    const val SUB_START_CODE = 0x01

    /** Frame an outbound RDM message. */
    fun frame(
        dest: RDMUID,
        source: RDMUID = RDMUID.controller,
        transactionNumber: Int,
        commandClass: RDMCommandClass,
        parameter: Int,
        data: ByteArray = ByteArray(0),
        portID: Int = 1,
        messageCount: Int = 0,
        subDevice: Int = 0,
    ): ByteArray {
        val msg = mutableListOf<Int>()
        // Destination UID then source UID are written as 6 bytes each, since `parse` slices them
        // as offsets 2..8 and 8..14.
        dest.bytes.forEach { msg += it.toInt() and 0xFF }
        source.bytes.forEach { msg += it.toInt() and 0xFF }
        // Each single-byte field keeps only its low 8 bits, so a transaction number of 256 is sent
        // as 0.
        msg += transactionNumber and 0xFF
        msg += portID and 0xFF
        msg += messageCount and 0xFF
        // The sub-device and the parameter go high byte first.
        msg += (subDevice shr 8) and 0xFF
        msg += subDevice and 0xFF
        msg += commandClass.raw
        msg += (parameter shr 8) and 0xFF
        msg += parameter and 0xFF
        // The data length byte wraps above 255, while all data bytes are still appended.
        msg += data.size and 0xFF
        data.forEach { msg += it.toInt() and 0xFF }

        // With empty data, msg holds 21 bytes, so length is 24 and the whole frame is 26 bytes.
        val length = msg.size + 3            // message + start code, sub-start-code and length byte
        var sum = length + START_CODE + SUB_START_CODE
        msg.forEach { sum += it }

        val f = mutableListOf<Int>()
        f += SUB_START_CODE
        f += length and 0xFF
        f += msg
        // Only the low 16 bits of the sum are kept, written high byte then low.
        f += (sum and 0xFFFF) shr 8
        f += sum and 0xFF
        f += 0                               // trailing zero byte
        return f.map { it.toByte() }.toByteArray()
    }

    data class Message(
        val destUID: RDMUID,
        val sourceUID: RDMUID,
        val transactionNumber: Int,
        val portID: Int,
        val commandClass: Int,
        val parameter: Int,
        val data: ByteArray,
    )

    /** Parse a full frame; the data range is clamped to the frame size. */
    fun parse(d: ByteArray): Message? {
        /**
         * 24 bytes covers the header plus at least one byte at index 23.
         */
        if (d.size < 24) return null
        val destUID = RDMUID.fromBytes(d.copyOfRange(2, 8))
        val sourceUID = RDMUID.fromBytes(d.copyOfRange(8, 14))
        val transactionNumber = u(d, 14)
        val portID = u(d, 15)
        /**
         * Bytes 16 to 18 (message count and sub-device) are skipped and not decoded.
         */
        val commandClass = u(d, 19)
        val parameter = (u(d, 20) shl 8) or u(d, 21)
        val dataLength = u(d, 22)
        val lo = 23
        /**
         * Clamping keeps the copy inside the array: a claimed length of 19 in a 30-byte frame
         * yields only 7 data bytes.
         */
        val hi = minOf(23 + dataLength, d.size)
        val data = if (lo <= hi) d.copyOfRange(lo, hi) else ByteArray(0)
        return Message(destUID, sourceUID, transactionNumber, portID, commandClass, parameter, data)
    }

    private fun u(d: ByteArray, i: Int) = d[i].toInt() and 0xFF

    // ---- PID DEVICE_INFO (0x0060), 19 bytes ----
    data class DeviceInfo(
        val rdmMajor: Int,
        val rdmMinor: Int,
        val deviceModel: Int,
        val productCategory: Int,
        val softwareVersion: Long,
        val dmxFootprint: Int,
        val currentPersonality: Int,
        val personalityCount: Int,
        val dmxStartAddress: Int,
        val subDeviceCount: Int,
        val sensorCount: Int,
    )

    fun parseDeviceInfo(p: ByteArray): DeviceInfo? {
        if (p.size < 19) return null
        /**
         * Multi-byte fields are big-endian, so bytes 0x01 0x2C at offset 14 give a start address
         * of 300.
         */
        fun u16(i: Int) = (u(p, i) shl 8) or u(p, i + 1)
        fun u32(i: Int): Long =
            (u(p, i).toLong() shl 24) or (u(p, i + 1).toLong() shl 16) or
            (u(p, i + 2).toLong() shl 8) or u(p, i + 3).toLong()
        return DeviceInfo(
            rdmMajor = u(p, 0), rdmMinor = u(p, 1),
            deviceModel = u16(2), productCategory = u16(4), softwareVersion = u32(6),
            dmxFootprint = u16(10), currentPersonality = u(p, 12), personalityCount = u(p, 13),
            dmxStartAddress = u16(14), subDeviceCount = u16(16), sensorCount = u(p, 18),
        )
    }

    // ---- DALI result: 2 bytes [channel, status] (+ optional reply byte) ----
    data class DALIResult(val channel: Int, val status: Int, val replyByte: Int?) {
        /**
         * The top bit of status flags receive activity, so a status of 0x81 reports true.
         */
        val hasRXActivity get() = (status and 0x80) != 0
    }

    fun parseDALIResult(frame: ByteArray): DALIResult? {
        if (frame.size < 24) return null
        val lo = 23
        // The payload is sliced exactly as in `parse`, using the length byte at index 22.
        val hi = minOf(23 + (frame[22].toInt() and 0xFF), frame.size)
        val p = if (lo <= hi) frame.copyOfRange(lo, hi) else ByteArray(0)
        // A payload shorter than 2 bytes gives null, and a third byte becomes `replyByte`.
        if (p.size < 2) return null
        return DALIResult(p[0].toInt() and 0xFF, p[1].toInt() and 0xFF, if (p.size > 2) p[2].toInt() and 0xFF else null)
    }
}
