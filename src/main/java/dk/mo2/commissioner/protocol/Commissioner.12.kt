package dk.mo2.commissioner.protocol

class Commissioner {

    // Sends the command up to `retries` times and returns the first reply byte, or null if none came back.
    private suspend fun readAllProfile(
        ip: String, uid: RDMUID, channel: Int, address: Int, commandByte: Int, retries: Int = 3
    ): Int? {
        // Zero or negative retries sends nothing and yields null.
        repeat(retries) {
            val reply = daliAddressed(ip, uid, channel, address, commandByte)
            // Returns from the whole function; a missing reply or reply byte just uses up one
            // attempt.
            reply?.replyByte?.let { return it }
        }
        return null
    }

    // One-shot general-call command. Address 0xFF on the wire is the
    // broadcast address, not a real short address.
    suspend fun lightCommandAll(ip: String, uid: RDMUID, channel: Int, command: Int) {
        daliAddressed(ip, uid, channel, 0xFF, command)
    }

    // 0xFE is the broadcast direct arc power address; the level byte is
    // sent as the arc level to every control unit on the bus.
    suspend fun setLevelAll(ip: String, uid: RDMUID, channel: Int, level: Int) {
        // Only the low byte is sent, so 300 goes out as 44 and -1 as 255.
        daliFrame(ip, uid, channel, 0xFE, level and 0xFF)
    }

}
