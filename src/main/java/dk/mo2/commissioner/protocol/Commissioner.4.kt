package dk.mo2.commissioner.protocol

import dk.mo2.commissioner.net.ArtNetTransport
import dk.mo2.commissioner.net.Transport
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Sends RDM commands to fixtures over Art-Net. */
class Commissioner {
    /** Serialises RDM exchanges so that replies of overlapping calls are not mixed up. */
    private val gate = Mutex()

    private var transport: Transport = ArtNetTransport()

    /** Runs [sendRDMLocked] while holding [gate]. */
    suspend fun sendRDM(
        ip: String,
        uid: RDMUID,
        commandClass: RDMCommandClass,
        parameter: Int,
        data: ByteArray = ByteArray(0),
        timeout: Double = 2.0,
    ): ByteArray? = gate.withLock {
        // Mutex is not reentrant: code already holding gate must call sendRDMLocked, not sendRDM,
        // or it waits forever.
        sendRDMLocked(ip, uid, commandClass, parameter, data, timeout)
    }

    suspend fun deviceInfo(ip: String, uid: RDMUID): RDM.DeviceInfo? {
        // DEVICE_INFO
        val payload = sendRDM(ip, uid, RDMCommandClass.GET, 0x0060) ?: return null
        val message = RDM.parse(payload) ?: return null
        return RDM.parseDeviceInfo(message.data)
    }

    // IDENTIFY_DEVICE
    suspend fun setRDMIdentify(ip: String, uid: RDMUID, on: Boolean): Boolean =
        sendRDM(ip, uid, RDMCommandClass.SET, 0x1000,
            byteArrayOf(if (on) 1 else 0)) != null

    suspend fun deviceLabel(ip: String, uid: RDMUID): String? {
        // DEVICE_LABEL
        val payload = sendRDM(ip, uid, RDMCommandClass.GET, 0x0082) ?: return null
        val message = RDM.parse(payload) ?: return null
        // Label runs to first NUL, not to end of message.
        val text = message.data.takeWhile { it != 0.toByte() }.toByteArray()
            .toString(Charsets.UTF_8)
            .trim()
        // A label that is empty or only whitespace is returned as null.
        return text.ifEmpty { null }
    }

    /** Sends RESET_DEVICE (0x1001) with value 0x01; true if any reply came back. */
    suspend fun resetRDMDevice(ip: String, uid: RDMUID): Boolean =
        sendRDM(ip, uid, RDMCommandClass.SET, 0x1001, byteArrayOf(1)) != null

    /**
     * Sends one RDM command and waits for a reply from [uid] addressed to the controller.
     * With [matchParameter], the reply must also carry the same parameter.
     * Returns null on timeout or when sending or receiving fails.
     */
    suspend fun rdmExchange(
        ip: String,
        uid: RDMUID,
        commandClass: RDMCommandClass,
        parameter: Int,
        data: ByteArray = ByteArray(0),
        subDevice: Int = 0,
        matchParameter: Boolean = true,
        timeout: Double = 2.0,
    ): RDM.Message? = gate.withLock {
        // Built inside gate, so frames are created one exchange at a time.
        val frame = RDM.frame(dest = uid, txn = nextTransaction(), commandClass = commandClass,
            parameter = parameter, data = data, subDevice = subDevice)
        val universe = universe(uid)
        try {
            transport.send(ArtNet.artRdm(frame, universe = universe), ip)

            // Deadline is fixed once, so stray datagrams cannot extend the wait; the default 2.0 s
            // gives 2000 ms.
            val giveUp = System.currentTimeMillis() + (timeout * 1000).toLong()
            while (System.currentTimeMillis() < giveUp) {
                // Recomputed each pass so the receive wait shrinks toward the deadline instead of
                // restarting at the full timeout.
                val remaining = (giveUp - System.currentTimeMillis()) / 1000.0
                val (datagram) = transport.receive(remaining)
                // Anything that is not an RDM reply from uid to the controller is skipped and the
                // wait continues.
                if (ArtNet.opcode(datagram) != ArtNet.OpCode.RDM) continue
                val reply = ArtNet.rdmPayload(datagram) ?: continue
                val message = RDM.parse(reply) ?: continue
                if (message.sourceUID != uid) continue
                if (message.destUID != RDMUID.controller) continue
                // The parameter check drops late replies to earlier commands that carry a
                // different parameter.
                if (matchParameter && message.parameter != parameter) continue
                return message
            }
            null
        } catch (e: Exception) {
            null
        }
    }

}
