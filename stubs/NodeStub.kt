// Stand-in for an Art-Net node (a device) on a loopback address, UDP port 6454. Behind it sit RDM
// devices (controllers); each has two DALI buses (see DaliBus.kt) and DMX fixtures reached through
// SUBNET_SETUP + sub-device 1. Answers ArtPoll, ArtTodRequest and ArtRdm; every reply goes to the
// sender's IP at port 6454. Byte layouts follow the app's own Art-Net/RDM offsets (ArtTodData: net
// at 22, sub-universe at 24; ArtPollReply: port big-endian at 14, MAC at 226).
// Requests with a wrong RDM length or checksum are dropped. Unknown PIDs and bad values are answered
// with NACK (response type 2) and a 2-byte reason: 0x0000 unknown PID, 0x0001 format error,
// 0x0006 data out of range (also SUBNET_SETUP with an unknown fixture UID), 0x0009 sub-device out of range.
package stubs

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Random
import kotlin.concurrent.thread

/** A DMX fixture behind an RDM device. Factory defaults: [defaultAddress], personality 1, [defaultLabel]. */
class FixtureStub(
    val manufacturer: Int, val deviceId: Long, val defaultAddress: Int, val defaultLabel: String,
    val model: Int = 0x0200, val personalityCount: Int = 3,
) {
    var address = defaultAddress
    var personality = 1
    var label = defaultLabel
    var identify = false
    var resets = 0
    val footprint get() = 4 * personality
    val uid get() = uidBytes(manufacturer, deviceId)

    fun factoryReset() {
        address = defaultAddress; personality = 1; label = defaultLabel; identify = false; resets++
    }
}

/** An RDM device (controller) on sub-universe [universe]. [selected] = fixture chosen by SUBNET_SETUP. */
class RdmDeviceStub(
    val manufacturer: Int, val deviceId: Long, val universe: Int, var label: String, val model: Int,
    val buses: List<DaliBus>, val fixtures: MutableList<FixtureStub>,
) {
    var identify = false
    var resets = 0
    var selected: FixtureStub? = null
    val uid get() = uidBytes(manufacturer, deviceId)
}

class NodeStub(
    val ip: String, devices: Int = 1, gearPerBus: Int = 3, fixtures: Int = 2,
    val shortName: String = "Node $ip", val longName: String = "Art-Net node stand-in", seed: Long = 1,
) {
    val devices: List<RdmDeviceStub>
    private var socket: DatagramSocket? = null

    init {
        val address = InetAddress.getByName(ip)
        require(address.isLoopbackAddress) { "NodeStub binds only to loopback, not $ip" }
        val key = ((address.address[2].toInt() and 0xFF) shl 8) or (address.address[3].toInt() and 0xFF)
        val random = Random(seed)
        this.devices = List(devices) { i ->
            RdmDeviceStub(
                manufacturer = 0x7A70, deviceId = (key.toLong() shl 8) + i + 1, universe = i % 4,
                label = "Device ${i + 1}", model = 0x0101,
                buses = List(2) { b -> DaliBus(gearPerBus, random, (key.toLong() shl 24) or (i.toLong() shl 16) or (b.toLong() shl 8)) },
                fixtures = MutableList(fixtures) { j ->
                    FixtureStub(0x4D4F, (key.toLong() shl 16) or (i.toLong() shl 8) or (j + 1L), 1 + 16 * j, "Fixture ${j + 1}")
                },
            )
        }
    }

    fun start(): NodeStub {
        val s = DatagramSocket(null).apply { reuseAddress = true; bind(InetSocketAddress(ip, PORT)) }
        socket = s
        thread(isDaemon = true, name = "NodeStub $ip") {
            val buf = ByteArray(2048)
            while (true) {
                val p = DatagramPacket(buf, buf.size)
                try { s.receive(p) } catch (e: IOException) { break }
                val reply = try {
                    synchronized(this) { handle(p.data.copyOf(p.length)) }
                } catch (e: Exception) { e.printStackTrace(); emptyList() }
                if (p.address.isLoopbackAddress) {
                    for (r in reply) try { s.send(DatagramPacket(r, r.size, p.address, PORT)) } catch (e: IOException) { }
                }
            }
        }
        return this
    }

    fun close() {
        socket?.close()
        socket = null
    }

    /** Returns the datagrams to send back for packet [p]. */
    private fun handle(p: ByteArray): List<ByteArray> {
        if (p.size < 12 || !p.copyOf(8).contentEquals(ID)) return emptyList()
        return when (u(p, 8) or (u(p, 9) shl 8)) {
            0x2000 -> listOf(pollReply())
            0x8000 -> if (p.size < 24) emptyList() else
                (0 until minOf(u(p, 23), p.size - 24)).map { u(p, 24 + it) }.distinct().map { todData(u(p, 21), it) }
            0x8300 -> if (p.size < 24) emptyList() else listOfNotNull(artRdm(p))
            else -> emptyList()
        }
    }

    private fun pollReply(): ByteArray {
        val b = header(0x2100, 239)
        InetAddress.getByName(ip).address.copyInto(b, 10)
        b[14] = (PORT shr 8).toByte(); b[15] = PORT.toByte()
        b[23] = 0x02                                          // status1: RDM supported
        ascii(shortName, 18).copyInto(b, 26)
        ascii(longName, 64).copyInto(b, 44)
        ascii("#0001 [0000] OK", 64).copyInto(b, 108)
        (byteArrayOf(0x02, 0x00) + InetAddress.getByName(ip).address).copyInto(b, 226)   // MAC 02:00:<ip>
        return b
    }

    private fun todData(net: Int, sub: Int): ByteArray {
        val found = devices.filter { it.universe == sub }
        val b = header(0x8100, 28 + 6 * found.size)
        b[12] = 1; b[13] = 1; b[22] = net.toByte(); b[24] = sub.toByte(); b[27] = found.size.toByte()
        found.forEachIndexed { i, d -> d.uid.copyInto(b, 28 + 6 * i) }
        return b
    }

    /** ArtRdm: RDM frame from byte 24, address (sub-universe) at 23. */
    private fun artRdm(p: ByteArray): ByteArray? {
        val address = u(p, 23)
        val f = p.copyOfRange(24, p.size)
        if (f.size < 25 || u(f, 0) != 1) return null
        val len = u(f, 1)                                    // counts the unsent 0xCC start code
        if (len != 24 + u(f, 22) || f.size < len + 1) return null
        if ((0xCC + (0 until len - 1).sumOf { u(f, it) }) and 0xFFFF != (u(f, len - 1) shl 8) or u(f, len)) return null
        val dest = f.copyOfRange(2, 8)
        val dev = devices.find { it.universe == address && it.uid.contentEquals(dest) } ?: return null
        val cc = u(f, 19)
        val sub = (u(f, 17) shl 8) or u(f, 18)
        val pid = (u(f, 20) shl 8) or u(f, 21)
        val data = f.copyOfRange(23, len - 1)
        val (type, pd) = try {
            if (sub == 0) dev.answer(cc, pid, data)
            else if (sub == 1) dev.selected?.answer(cc, pid, data) ?: nack(0x0009)
            else nack(0x0009)
        } catch (e: IndexOutOfBoundsException) { nack(0x0001) }

        val rdm = ByteArrayOutputStream()
        rdm.write(1); rdm.write(24 + pd.size)
        rdm.write(f, 8, 6)                                   // dest = request source
        rdm.write(dev.uid)
        rdm.write(u(f, 14)); rdm.write(type); rdm.write(0)  // transaction, response type, message count
        rdm.write(f, 17, 2)                                  // sub-device echoed
        rdm.write(cc + 1); rdm.write(pid shr 8); rdm.write(pid and 0xFF); rdm.write(pd.size); rdm.write(pd)
        val sum = 0xCC + rdm.toByteArray().sumOf { it.toInt() and 0xFF }
        rdm.write((sum shr 8) and 0xFF); rdm.write(sum and 0xFF); rdm.write(0)

        val b = header(0x8300, 24)
        b[12] = 1; b[21] = p[21]; b[23] = address.toByte()
        return b + rdm.toByteArray()
    }

    private fun RdmDeviceStub.answer(cc: Int, pid: Int, d: ByteArray): Pair<Int, ByteArray> = when (cc shl 16 or pid) {
        GET or 0x0060 -> ack(deviceInfo(model, 0x7101, 0, 1, 1, 0xFFFF))
        GET or 0x0082 -> ack(label.toByteArray(Charsets.US_ASCII))
        SET or 0x0082 -> { label = d.toString(Charsets.US_ASCII).take(32); ack() }
        SET or 0x1000 -> { identify = u(d, 0) != 0; ack() }
        SET or 0x1001 -> { resets++; ack() }
        SET or 0x8801 -> { val a = u(d, 0); val c = u(d, 1); buses.forEach { it.forward(a, c) }; ack() }
        GET or 0x8802 -> buses.getOrNull(u(d, 0))?.let { bus ->
            ack(bytes(u(d, 0), bus.lastStatus) + (bus.lastReply?.let { bytes(it) } ?: ByteArray(0)))
        } ?: nack(0x0006)
        GET or 0x9201 -> when (u(d, 1)) {              // LOCAL_DISCOVERY [iface, cmd, arg]; iface is echoed
            2 -> ack(bytes(u(d, 0), 2))                  // REFRESH: discovery finishes at once
            0 -> ack(bytes(u(d, 0), 0, 0))               // STATE: idle
            1 -> {                                       // LIST from sessionRef, 3 UIDs per page
                val page = fixtures.drop(u(d, 2)).take(3)
                ack(bytes(u(d, 0), 1, u(d, 2), page.size) + page.fold(ByteArray(0)) { acc, x -> acc + x.uid })
            }
            else -> nack(0x0006)
        }
        SET or 0x9001 -> {                               // SUBNET_SETUP [0x01, iface, fixture UID]
            val want = d.copyOfRange(2, 8)
            fixtures.find { u(d, 0) == 1 && it.uid.contentEquals(want) }?.let { selected = it; ack() } ?: nack(0x0006)
        }
        else -> nack(0x0000)
    }

    private fun FixtureStub.answer(cc: Int, pid: Int, d: ByteArray): Pair<Int, ByteArray> = when (cc shl 16 or pid) {
        GET or 0x0060 -> ack(deviceInfo(model, 0x0101, footprint, personality, personalityCount, address))
        GET or 0x0082 -> ack(label.toByteArray(Charsets.US_ASCII))
        SET or 0x0082 -> { label = d.toString(Charsets.US_ASCII).take(32); ack() }
        SET or 0x00F0 -> ((u(d, 0) shl 8) or u(d, 1)).let { if (it in 1..512) { address = it; ack() } else nack(0x0006) }
        SET or 0x00E0 -> u(d, 0).let { if (it in 1..personalityCount) { personality = it; ack() } else nack(0x0006) }
        SET or 0x1000 -> { identify = u(d, 0) != 0; ack() }
        SET or 0x1001 -> { factoryReset(); ack() }
        else -> nack(0x0000)
    }

    private companion object {
        const val PORT = 6454
        const val GET = 0x20 shl 16
        const val SET = 0x30 shl 16
        val ID = "Art-Net\u0000".toByteArray(Charsets.US_ASCII)

        fun u(b: ByteArray, i: Int) = b[i].toInt() and 0xFF
        fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
        fun ack(data: ByteArray = ByteArray(0)) = 0 to data
        fun nack(reason: Int) = 2 to bytes(reason shr 8, reason)
        fun ascii(s: String, n: Int) = s.toByteArray(Charsets.US_ASCII).copyOf(n).also { it[n - 1] = 0 }

        fun header(op: Int, size: Int) = ByteArray(size).also {
            ID.copyInto(it); it[8] = op.toByte(); it[9] = (op shr 8).toByte(); it[11] = 14
        }

        /** DEVICE_INFO, 19 bytes: RDM 1.0, model, category, software 1.2.3.0, footprint, personality, count, address, 0 sub-devices, 0 sensors. */
        fun deviceInfo(model: Int, category: Int, footprint: Int, personality: Int, count: Int, address: Int) = bytes(
            1, 0, model shr 8, model, category shr 8, category, 1, 2, 3, 0,
            footprint shr 8, footprint, personality, count, address shr 8, address, 0, 0, 0,
        )
    }
}

/** 6-byte RDM UID: manufacturer u16 BE, device id u32 BE. */
fun uidBytes(manufacturer: Int, deviceId: Long) = ByteArray(6) { i ->
    (if (i < 2) manufacturer shr (8 * (1 - i)) else (deviceId shr (8 * (5 - i))).toInt()).toByte()
}
