package dk.mo2.commissioner

import dk.mo2.commissioner.protocol.ArtNet
import dk.mo2.commissioner.protocol.ArtNet.OpCode
import dk.mo2.commissioner.protocol.DALI
import dk.mo2.commissioner.protocol.RDM
import dk.mo2.commissioner.protocol.RDMCommandClass
import dk.mo2.commissioner.protocol.RDMUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Locale

/** Art-Net and RDM framing/parsing, RDM UIDs and the DALI helpers: pure functions, no I/O. */
class ProtocolRulesTest {
    /**
     * Ints above 127 wrap to negative bytes, e.g. 0xFE becomes -2.
     */
    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
    /**
     * Masking with 0xFF undoes sign extension, so byte -2 reads back as 254.
     */
    private fun u(b: ByteArray, i: Int) = b[i].toInt() and 0xFF
    private fun artNet(op: OpCode, size: Int) =
        ArtNet.header(op).map { it.toByte() }.toByteArray().copyOf(size)

    private val uidA = RDMUID(0x7A70, 0x0201L)
    private val uidB = RDMUID(0xABCD, 0x89ABCDEFL)

    @Test fun artNetHeaderAndOpcode() {
        val poll = ArtNet.artPoll()
        assertArrayEquals(ArtNet.ID, poll.copyOf(8))
        // Opcode low byte first (0x2000 -> 00 20), protocol version high byte first (0, 14).
        assertEquals(listOf(0x00, 0x20, 0, 14), (8..11).map { u(poll, it) })
        // Every opcode round-trips from a 12-byte packet: the 8-byte ID, the opcode and the
        // version.
        OpCode.entries.forEach { assertEquals(it, ArtNet.opcode(artNet(it, 12))) }
        assertNull(ArtNet.opcode(poll.copyOf(9)))                             // too short for the opcode
        assertNull(ArtNet.opcode(poll.copyOf().also { it[3] = 'x'.code.toByte() }))   // not "Art-Net\0"
        assertNull(ArtNet.opcode(poll.copyOf().also { it[9] = 0x7F }))         // unknown opcode
    }

    @Test fun artNetPollReply() {
        // 239 bytes covers every field the parser reads: IP at 10..13, port at 14..15, status at
        // 23, short name at 26, long name at 44, report at 108, MAC at 226.
        val d = artNet(OpCode.POLL_REPLY, 239)
        bytes(10, 1, 2, 200).copyInto(d, 10)
        d[14] = 0x19; d[15] = 0x36                                            // port big-endian: 6454
        d[23] = 0xFD.toByte()                                                  // every status bit except RDM (0x02)
        "Short\u0000junk".toByteArray().copyInto(d, 26)
        "Long name".toByteArray().copyInto(d, 44)
        "#0001 OK".toByteArray().copyInto(d, 108)
        bytes(0x02, 0, 0xAB, 1, 2, 3).copyInto(d, 226)
        val r = ArtNet.parsePollReply(d)!!
        assertEquals("10.1.2.200", r.ip)
        assertEquals(6454, r.port)
        // The short name stops at its first NUL, so "junk" is dropped.
        assertEquals(listOf("Short", "Long name", "#0001 OK"), listOf(r.shortName, r.longName, r.nodeReport))
        assertFalse(r.rdmSupported)
        // The MAC is read back as lower-case hex joined with colons.
        assertEquals("02:00:ab:01:02:03", r.mac)
        d[23] = 0x02
        assertTrue(ArtNet.parsePollReply(d)!!.rdmSupported)
        // A MAC needs all of 226..231: 231 bytes get the placeholder.
        assertEquals("00:00:00:00:00:00", ArtNet.parsePollReply(d.copyOf(231))!!.mac)
        // 25 bytes is too short for a reply and yields null.
        assertNull(ArtNet.parsePollReply(d.copyOf(25)))
    }

    @Test fun artNetTodRequestAndData() {
        // Byte 21 is the net and byte 23 the count 32; all 32 address slots at 24..55 carry 0x05,
        // the low byte of universe 0x105.
        val req = ArtNet.artTodRequest(net = 3, universe = 0x105)
        assertEquals(OpCode.TOD_REQUEST, ArtNet.opcode(req))
        assertEquals(56, req.size)
        assertEquals(3, u(req, 21))
        assertEquals(32, u(req, 23))
        assertEquals(List(32) { 0x05 }, (24 until 56).map { u(req, it) })

        // Three UIDs announced, the third all zero: the list stops there.
        val tod = artNet(OpCode.TOD_DATA, 28 + 18)
        // Port at 13, net at 22, sub-universe at 24, UID count at 27; UIDs start at 28 in six-byte
        // slots, so 28 + 18 bytes hold three.
        tod[13] = 2; tod[22] = 4; tod[24] = 3; tod[27] = 3
        uidA.bytes.copyInto(tod, 28); uidB.bytes.copyInto(tod, 34)
        val t = ArtNet.parseTodData(tod)!!
        assertEquals(listOf(2, 4, 3), listOf(t.port, t.net, t.subUniverse))
        assertEquals(listOf(uidA, uidB), t.uids)
        // The count caps the list; sub-universe 0 at 24 falls back to byte 16.
        tod[27] = 1; tod[24] = 0; tod[16] = 7
        val t2 = ArtNet.parseTodData(tod)!!
        assertEquals(listOf(uidA), t2.uids)
        assertEquals(7, t2.subUniverse)
        // With only the 28 header bytes the parser returns null.
        assertNull(ArtNet.parseTodData(tod.copyOf(28)))
    }

    @Test fun artRdmWrapsAndUnwrapsPayload() {
        val rdm = RDM.frame(dest = uidA, transactionNumber = 1, commandClass = RDMCommandClass.GET, parameter = 0x0060)
        // Byte 12 is 1, the net sits at 21 and the address at 23, and the RDM frame follows
        // unchanged from 24.
        val p = ArtNet.artRdm(rdm, net = 2, address = 9)
        assertEquals(OpCode.RDM, ArtNet.opcode(p))
        assertEquals(listOf(1, 2, 9), listOf(u(p, 12), u(p, 21), u(p, 23)))
        assertArrayEquals(rdm, p.copyOfRange(24, p.size))
        assertArrayEquals(rdm, ArtNet.rdmPayload(p))
        // 23 bytes end before the payload offset, so there is nothing to unwrap.
        assertNull(ArtNet.rdmPayload(p.copyOf(23)))
    }

    @Test fun rdmFrameRoundTrip() {
        val data = bytes(0xFE, 0x81)
        val f = RDM.frame(dest = uidB, transactionNumber = 0x105, commandClass = RDMCommandClass.SET,
            parameter = 0x8801, data = data, portID = 3, subDevice = 0x0102)
        // 24 header bytes plus 2 data bytes give 26; the frame adds the two checksum bytes for 28,
        // so indexes len - 1 and len hold the checksum.
        val len = u(f, 1)
        assertEquals(24 + data.size, len)                                     // counts the unsent 0xCC
        assertEquals(len + 2, f.size)
        assertEquals(1, u(f, 0))
        assertEquals(0, u(f, f.size - 1))
        assertEquals(listOf(0x01, 0x02), listOf(u(f, 17), u(f, 18)))           // sub-device big-endian
        assertEquals(listOf(0x88, 0x01), listOf(u(f, 20), u(f, 21)))           // parameter big-endian
        // The checksum is 0xCC plus bytes 0 to len - 2, kept to 16 bits; the sum here passes 0xFF,
        // so both checksum bytes are exercised.
        val sum = 0xCC + (0 until len - 1).sumOf { u(f, it) }
        assertTrue(sum > 0xFF)
        assertEquals(sum and 0xFFFF, (u(f, len - 1) shl 8) or u(f, len))    // high byte first

        val m = RDM.parse(f)!!
        assertEquals(uidB, m.destUID)
        assertEquals(RDMUID.controller, m.sourceUID)
        // Transaction number 0x105 keeps only its low byte, 0x05, and SET is command class 0x30.
        assertEquals(listOf(0x05, 3, 0x30, 0x8801), listOf(m.transactionNumber, m.portID, m.commandClass, m.parameter))
        assertArrayEquals(data, m.data)
        // A frame cut after the first data byte yields just that byte.
        assertArrayEquals(bytes(0xFE), RDM.parse(f.copyOf(24))!!.data)
        // 23 bytes cannot hold the header, so parse returns null.
        assertNull(RDM.parse(f.copyOf(23)))
    }

    @Test fun rdmPayloadParsers() {
        // 19 bytes of device info with big-endian fields: 0x01 0x2C gives start address 300, and
        // F1 02 03 04 gives software version 0xF1020304 as a positive Long.
        val info = bytes(1, 0, 0x01, 0x02, 0x71, 0x01, 0xF1, 0x02, 0x03, 0x04, 0, 12, 2, 3, 0x01, 0x2C, 0, 1, 5)
        val d = RDM.parseDeviceInfo(info)!!
        assertEquals(listOf(1, 0, 0x0102, 0x7101), listOf(d.rdmMajor, d.rdmMinor, d.deviceModel, d.productCategory))
        assertEquals(0xF1020304L, d.softwareVersion)
        assertEquals(listOf(12, 2, 3, 300, 1, 5),
            listOf(d.dmxFootprint, d.currentPersonality, d.personalityCount, d.dmxStartAddress, d.subDeviceCount, d.sensorCount))
        // One byte short of 19 returns null.
        assertNull(RDM.parseDeviceInfo(info.copyOf(18)))

        fun result(vararg v: Int) = RDM.parseDALIResult(RDM.frame(dest = uidA, transactionNumber = 1,
            commandClass = RDMCommandClass.GET_RESPONSE, parameter = 0x8802, data = bytes(*v)))
        // Data is channel, status and an optional reply byte; status 0x81 has bit 0x80 set, which
        // reads as RX activity.
        val answered = result(1, 0x81, 0x42)!!
        assertEquals(listOf(1, 0x81, 0x42), listOf(answered.channel, answered.status, answered.replyByte))
        assertTrue(answered.hasRXActivity)
        val silent = result(0, 0x01)!!
        assertNull(silent.replyByte)
        assertFalse(silent.hasRXActivity)
        // A single data byte is too short and yields null.
        assertNull(result(0))
    }

    @Test fun uidEncoding() {
        assertArrayEquals(bytes(0xAB, 0xCD, 0x89, 0xAB, 0xCD, 0xEF), uidB.bytes)
        assertEquals(uidB, RDMUID.fromBytes(uidB.bytes))                      // device id >= 0x80000000 stays positive
        assertEquals("ABCD:89ABCDEF", uidB.description)
        assertEquals("ab:cd:89:ab:cd:ef", uidB.dotted)
        assertEquals(0xABCD89ABCDEFL, uidB.id)
        assertEquals(0x09CC00000001L, RDMUID.controller.id)
        // Five bytes are one short of a six-byte UID, so fromBytes throws.
        assertThrows(IllegalArgumentException::class.java) { RDMUID.fromBytes(ByteArray(5)) }
    }

    @Test fun daliAddressing() {
        // A short address a maps to 2a + 1 (5 gives 0x0B), a group g to 0x81 + 2g (3 gives 0x87),
        // and a direct arc address to 2a (5 gives 0x0A).
        assertEquals(listOf(0x01, 0x0B, 0x7F), listOf(0, 5, 63).map(DALI::shortAddress))
        assertEquals(listOf(0x81, 0x87, 0x9F), listOf(0, 3, 15).map(DALI::groupAddress))
        assertEquals(listOf(0x00, 0x0A, 0x7E), listOf(0, 5, 63).map(DALI::directArcAddress))
        // Out-of-range values throw: short and direct-arc addresses accept 0..63, groups 0..15.
        listOf<() -> Int>({ DALI.shortAddress(64) }, { DALI.shortAddress(-1) }, { DALI.groupAddress(16) },
            { DALI.groupAddress(-1) }, { DALI.directArcAddress(64) })
            .forEach { assertThrows(IllegalArgumentException::class.java) { it() } }
        // Group commands add the group to a base: 0x60 + g adds to a group and 0x70 + g removes
        // from it.
        assertEquals(listOf(0x60, 0x6F), listOf(DALI.Command.addToGroup(0), DALI.Command.addToGroup(15)))
        assertEquals(listOf(0x70, 0x7F), listOf(DALI.Command.removeFromGroup(0), DALI.Command.removeFromGroup(15)))
    }

    @Test fun daliDecoding() {
        // The low group byte comes first: 0x05 gives groups 0 and 2, and 0x81 in the high byte
        // gives 8 and 15.
        assertEquals(listOf(0, 2, 8, 15), DALI.groups(0x05, 0x81))
        assertEquals(listOf(7), DALI.groups(0x180))                            // bits above 7 are ignored

        // The locale is pinned to US so the decimal point is '.', and restored in finally so later
        // tests keep their default.
        val saved = Locale.getDefault()
        Locale.setDefault(Locale.US)
        try {
            // Fade times outside 1..15 read "No fade"; 1 is 0.7 s, 4 is 2.0 s and 15 is 90.5 s.
            assertEquals(listOf("No fade", "No fade", "No fade", "0.7 s", "2.0 s", "90.5 s"),
                listOf(0, 16, -1, 1, 4, 15).map(DALI::fadeTimeLabel))
        } finally { Locale.setDefault(saved) }
        // 0x4A splits into high nibble 4 (fade time) and low nibble 10 (fade rate).
        assertEquals(4 to 10, DALI.fadeTimeRate(0x4A))

        // 0xFF is normalised to type 8, while a plain type such as 6 passes through.
        assertEquals(8, DALI.normaliseDeviceType(0xFF))
        assertEquals(6, DALI.normaliseDeviceType(6))
        assertTrue(DALI.supportsTc(DALI.COLOUR_TYPE_TC) && DALI.supportsRGBWAF(DALI.COLOUR_TYPE_RGBWAF))
        // 0xFD has every bit but 0x02 and 0xF7 every bit but 0x08, so each lacks its feature bit.
        assertFalse(DALI.supportsTc(0xFD) || DALI.supportsRGBWAF(0xF7))

        // Each conversion is 1,000,000 divided by the input with integer division: 2700 K gives
        // 370 and 370 mired gives 2702 K; zero and negative inputs give 0.
        assertEquals(listOf(250, 370, 0, 0), listOf(4000, 2700, 0, -1).map(DALI::miredFromKelvin))
        assertEquals(listOf(4000, 2702, 0, 0), listOf(250, 370, 0, -1).map(DALI::kelvinFromMired))
    }
}
