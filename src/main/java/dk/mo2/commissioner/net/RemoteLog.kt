package dk.mo2.commissioner.net

/**
 * Hex dump of at most [max] bytes. Longer input is cut off and marked with
 * an ellipsis followed by the full length.
 */
fun hex(bytes: ByteArray, max: Int = 32): String {
    // Masking with 0xFF prints each byte as two hex digits, so -1 becomes "ff", not "ffffffff".
    val s = bytes.take(max).joinToString("") { String.format("%02x", it.toInt() and 0xFF) }
    return if (bytes.size > max) "$s\u2026(${bytes.size})" else s
}

/** Diagnostic log of the wire traffic; [verbose] adds a line per RDM frame. */
object RemoteLog {
    @Volatile var verbose: Boolean = false

    fun log(line: String) {
        android.util.Log.d("Commissioner", line)
    }
}
