package dk.mo2.commissioner.net

interface Transport {
    class TimeoutException(msg: String = "timeout") : Exception(msg)

    suspend fun send(bytes: ByteArray, ip: String)

    /**
     * Raised when nothing arrives within timeoutSeconds.
     */
    @Throws(TimeoutException::class)
    suspend fun receive(timeoutSeconds: Double): Received

    /**
     * Throw away any packets that are already sitting in this transport's receive
     * buffer.
     */
    suspend fun drain()

    fun close()

    /**
     * As a data class holding a ByteArray, equality compares the array reference, not its
     * contents.
     */
    data class Received(val data: ByteArray, val fromIP: String)
}
