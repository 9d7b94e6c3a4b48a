package dk.mo2.commissioner.protocol

/**
 * DALI (IEC 62386) protocol helpers.
 *
 * Conventions:
 *  - A **forward** frame is one 16-bit word: high byte = address/opcode (A),
 *    low byte = opcode/payload (D).
 *  - A **backward** frame is one byte.
 *
 * This is protocol only; it never touches a transport. Every function is pure.
 */
object DALI {

    // ---- Special addresses / broadcasts ----------------------------------------
    const val BROADCAST = 0xFF
    const val BROADCAST_UNADDRESSED = 0xFE

    /** A short address (0..63) as an A-byte: `(addr << 1) | 1`. */
    fun shortAddress(addr: Int): Int { require(addr in 0..63); return (addr shl 1) or 0x01 }

    /** A group address (0..15) as an A-byte: `0x81 | (group << 1)`, sets bits 7 & 0. */
    fun groupAddress(group: Int): Int { require(group in 0..15); return 0x81 or (group shl 1) }

    /**
     * Direct-Arc A-byte for an addressee: short address `(addr << 1)` with bit 0
     * cleared.
     */
    fun directArcAddress(addr: Int): Int = shortAddress(addr) and 0xFE

    // ---- Standard commands -----------------------------------------------------
    object Command {
        const val OFF = 0x00
        const val UP = 0x01
        const val DOWN = 0x02
        const val RECALL_MAX_LEVEL = 0x05
        const val RECALL_MIN_LEVEL = 0x06
        const val RESET = 0x20
        const val IDENTIFY_DEVICE = 0x25
        const val SET_FADE_TIME_DTR0 = 0x2E
        const val SET_FADE_RATE_DTR0 = 0x2F

        const val SET_SHORT_ADDRESS_DTR0 = 0x80

        /**
         * Scenes 0..15 map to 0x10..0x1F, and nothing here checks the range. A larger s yields a
         * different opcode, such as 16 giving 0x20 (RESET). The group helpers below share this:
         * 0..15 gives 0x60..0x6F and 0x70..0x7F.
         */
        fun goToScene(s: Int) = 0x10 + s      // 0x10..0x1F (scene 0..15)
        fun addToGroup(g: Int) = 0x60 + g
        fun removeFromGroup(g: Int) = 0x70 + g

        // queries
        const val QUERY_STATUS = 0x90
        const val QUERY_CONTROL_GEAR_PRESENT = 0x91
        const val QUERY_ACTUAL_LEVEL = 0xA0
        const val QUERY_MAX_LEVEL = 0xA1
        const val QUERY_MIN_LEVEL = 0xA2
        const val QUERY_FADE_TIME_FADE_RATE = 0xA5 // upper nibble = fade time, lower = fade rate
        const val QUERY_POWER_ON_LEVEL = 0xA3
        const val QUERY_SYSTEM_FAILURE_LEVEL = 0xA4
        const val QUERY_SCENE_LEVEL_0 = 0xB0  // scene n is queried with QUERY_SCENE_LEVEL_0 + n
        const val QUERY_LIGHT_SOURCE_TYPE = 0x9F
        const val QUERY_GROUPS_0_7 = 0xC0
        const val QUERY_GROUPS_8_15 = 0xC1

        // device-type-8 (colour) queries
        const val QUERY_COLOUR_TYPE_FEATURES = 0xFC  // backward byte: bit0=xy, bit1=tc, bit2=primary-N, bit3=RGBWAF

        const val READ_MEMORY_LOCATION = 0xC5

        const val QUERY_CONTENT_DTR0 = 0x98
        const val QUERY_VERSION_NUMBER = 0x97
        const val QUERY_DEVICE_TYPE = 0x99
        const val QUERY_PHYSICAL_MINIMUM = 0x9A
        const val QUERY_EXTENDED_FADE_TIME = 0xA8

        // device-type-8 (colour) temporary settings
        const val SET_TEMP_COLOUR_TEMP_TC = 0xE7
        const val SET_TEMP_RGB = 0xEB
        const val SET_TEMP_WAF = 0xEC
        const val ACTIVATE = 0xE2
    }

    // ---- Special commands: A-byte values ---------------------------------------
    object Special {
        const val TERMINATE = 0xA1
        const val INITIALISE = 0xA5
        const val RANDOMISE = 0xA7
        const val COMPARE = 0xA9
        const val WITHDRAW = 0xAB
        const val SEARCH_ADDR_H = 0xB1
        const val SEARCH_ADDR_M = 0xB3
        const val SEARCH_ADDR_L = 0xB5
        const val PROGRAM_SHORT_ADDRESS = 0xB7
        const val VERIFY_SHORT_ADDRESS = 0xB9
        const val QUERY_SHORT_ADDRESS = 0xBB
        const val DTR0 = 0xA3
        const val DTR1 = 0xC3
        const val DTR2 = 0xC5
        const val ENABLE_DEVICE_TYPE = 0xC1
        const val PING = 0xAD
    }

    // ---- Response helpers -------------------------------------------------------
    /** Fade time in seconds, indexed by the fade-time nibble (index 0 = no fade). */
    val fadeTimeSeconds = doubleArrayOf(
        0.0, 0.707, 1.0, 1.414, 2.0, 2.828, 4.0, 5.657, 8.0, 11.314, 16.0, 22.627, 32.0, 45.255, 64.0, 90.51,
    )

    /** Human label for a fade nibble: anything outside 1..15 is "No fade". */
    fun fadeTimeLabel(n: Int): String {
        if (n !in 1..15) return "No fade"
        // The guard keeps the index inside the 16-entry table and also maps nibble 0 to "No fade".
        // For example, n = 4 gives "2.0 s". The format uses the default locale, so the decimal
        // separator can be a comma.
        return "%.1f s".format(fadeTimeSeconds[n])
    }

    /** Split a 0xA5 fade-time/fade-rate response byte into (fadeTimeX, fadeRateY). */
    fun fadeTimeRate(b: Int): Pair<Int, Int> = (b ushr 4) and 0x0F to (b and 0x0F)

    // ---- Small semantics --------------------------------------------------------
    /** Special-command A-bytes that are unambiguous. */
    val unambiguousSpecials = setOf(
        Special.TERMINATE, Special.DTR0, Special.INITIALISE, Special.RANDOMISE, Special.COMPARE,
        Special.WITHDRAW, Special.PING, Special.SEARCH_ADDR_H, Special.SEARCH_ADDR_M, Special.SEARCH_ADDR_L,
        Special.PROGRAM_SHORT_ADDRESS, Special.VERIFY_SHORT_ADDRESS, Special.QUERY_SHORT_ADDRESS, 0xC7, 0xC9
    )

    /** Colour-type feature bits (see [Command.QUERY_COLOUR_TYPE_FEATURES]). */
    const val COLOUR_TYPE_XY = 0x01
    /**
     * These masks match the bit layout noted on QUERY_COLOUR_TYPE_FEATURES. supportsRGBWAF and
     * supportsTc repeat 0x08 and 0x02 as literals, so changing a value here does not change them.
     */
    const val COLOUR_TYPE_TC = 0x02
    const val COLOUR_TYPE_PRIMARY_N = 0x04
    const val COLOUR_TYPE_RGBWAF = 0x08

    /** Decoded status byte, one flag per bit starting at bit 0. */
    data class Status(
        val controlGearFailure: Boolean, val lampFailure: Boolean, val lampOn: Boolean,
        val limitError: Boolean, val fadeRunning: Boolean, val resetState: Boolean,
        val shortAddressMissing: Boolean, val powerFailure: Boolean,
    )
    /** Decodes a QUERY_STATUS response byte. */
    fun status(b: Int) = Status(
        controlGearFailure = b and 0x01 != 0, lampFailure = b and 0x02 != 0,
        lampOn = b and 0x04 != 0, limitError = b and 0x08 != 0,
        fadeRunning = b and 0x10 != 0, resetState = b and 0x20 != 0,
        shortAddressMissing = b and 0x40 != 0, powerFailure = b and 0x80 != 0,
    )

    /** A raw device type of 0xFF is treated as 8 (colour control). */
    fun normaliseDeviceType(b: Int): Int = if (b == 0xFF) 8 else b
    /** Bit 3 of the colour-type features byte. */
    fun supportsRGBWAF(features: Int) = features and 0x08 != 0
    /** Bit 1 of the colour-type features byte. */
    fun supportsTc(features: Int) = features and 0x02 != 0

    /** Mired (1,000,000/K); 0 for a non-positive input. */
    fun miredFromKelvin(k: Int): Int = if (k > 0) 1_000_000 / k else 0
    /**
     * Integer division truncates, so a round trip is not exact. For example, 2700 K gives 370
     * mired, which converts back to 2702 K. A non-positive input gives 0 rather than dividing by
     * zero.
     */
    fun kelvinFromMired(m: Int): Int = if (m > 0) 1_000_000 / m else 0

    /** True if [command] is one of [unambiguousSpecials]. */
    fun isSpecial(command: Int): Boolean = command in unambiguousSpecials

    // ---- Device type names ------------------------------------------------------
    /** Human-readable name for a device type. */
    fun deviceTypeName(t: Int): String = when (t) {
        // Types 11 and up to 0xFFF fall through to "Type n". Negative values do too.
        0 -> "Fluorescent"; 1 -> "Emergency"; 2 -> "Discharge (HID)"; 3 -> "LV halogen"
        4 -> "Incandescent"; 5 -> "0–10 V / DC"; 6 -> "LED module"; 7 -> "Switching"
        8 -> "Colour control"; 9 -> "Sequencer"; 10 -> "Optical control"
        else -> if (t >= 0x1000) "DALI-2 device" else "Type $t"
    }

    // ---- Group bitmap helpers ---------------------------------------------------
    /** Decode the two group-membership response bytes (0xC0 low, 0xC1 high) to a group list. */
    fun groups(byte0_7: Int, byte8_15: Int = 0): List<Int> = buildList {
        // Bit g of the first byte means group g, and bit g of the second means group g + 8. The
        // list comes out in ascending order, and bits above 7 are ignored. For example, (0x05,
        // 0x01) gives [0, 2, 8].
        for (g in 0..7) if (byte0_7 and (1 shl g) != 0) add(g)
        for (g in 0..7) if (byte8_15 and (1 shl g) != 0) add(g + 8)
    }
}
