// Stand-in for one DALI bus (a device): the control gear on it, modelled on IEC 62386-102 plus a
// DT8 (colour) subset. The bus sits behind an RDM device (see NodeStub): DALI_CMD runs one forward
// frame, DALI result reads what came back. No timing: frames run instantly, fades are not modelled,
// "send twice" configuration commands take effect on the first frame.
package stubs

import java.util.Random

/** One control gear. Plain mutable state; tests may read or change any field. */
class DaliGear(
    var shortAddress: Int?,          // 0..63, null = no short address
    var randomAddress: Int,          // 24 bit
    val deviceType: Int,             // 6 = LED, 8 = colour
    val colourFeatures: Int,         // DT8: 0x02 = Tc, 0x08 = RGBWAF; 0 for DT6
    val serial: Long,                // stored big-endian in bank0[11..18]
) {
    var groups = 0                   // bit n = member of group n
    var level = 254                  // actual arc power level
    var minLevel = 1
    var maxLevel = 254
    var powerOnLevel = 254
    var sysFailLevel = 254
    val physMin = 1
    var fadeTime = 0
    var fadeRate = 7
    var extFadeTime = 0
    val version = 8
    val lightSource = 6
    var mired = 250
    var tempMired = 250
    var rgb = Triple(254, 254, 254)
    var tempRgb = Triple(254, 254, 254)
    var waf = Triple(0, 0, 0)
    var tempWaf = Triple(0, 0, 0)
    var dtr0 = 0
    var dtr1 = 0
    var dtr2 = 0
    var enabledDeviceType: Int? = null   // set by ENABLE DEVICE TYPE, cleared after the next frame
    var initialised = false
    var withdrawn = false
    var identify = false
    var resets = 0
    val scenes = IntArray(16) { 255 }.also { it[0] = 254; it[1] = 128; it[2] = 0 }   // 255 = not set

    /** Memory bank 0: [0] last location (0x14), firmware 1.0 at 9..10, serial at 11..18, hardware 1.0 at 19..20. */
    val bank0 = ByteArray(21).also { b ->
        b[0] = 0x14; b[9] = 1; b[19] = 1
        for (i in 0..7) b[11 + i] = (serial shr (8 * (7 - i))).toByte()
    }

    /** Direct arc power: 255 = no change, 0 = off, else clamped to min..max. */
    fun arc(d: Int) {
        if (d != 255) level = if (d == 0) 0 else d.coerceIn(minLevel, maxLevel)
    }

    /** Runs command [c] addressed to this gear; returns the backward byte or null for no answer. */
    fun command(c: Int): Int? {
        val dt8 = deviceType == 8 && enabledDeviceType == 8
        when (c) {
            0x00 -> level = 0
            0x01 -> if (level > 0) level = (level + 1).coerceIn(minLevel, maxLevel)
            0x02 -> if (level > 0) level = (level - 1).coerceIn(minLevel, maxLevel)
            0x05 -> level = maxLevel
            0x06 -> level = minLevel
            in 0x10..0x1F -> arc(scenes[c - 0x10])
            0x20 -> reset()
            0x25 -> identify = true
            0x2E -> fadeTime = dtr0.coerceAtMost(15)
            0x2F -> fadeRate = dtr0.coerceIn(1, 15)
            in 0x60..0x6F -> groups = groups or (1 shl (c - 0x60))
            in 0x70..0x7F -> groups = groups and (1 shl (c - 0x70)).inv()
            0x80 -> if (dtr0 == 0xFF) shortAddress = null else if (dtr0 and 0x81 == 1) shortAddress = dtr0 shr 1
            0x90 -> return (if (level > 0) 0x04 else 0) or (if (shortAddress == null) 0x40 else 0)
            0x91 -> return 0xFF
            0x97 -> return version
            0x98 -> return dtr0
            0x99 -> return deviceType
            0x9A -> return physMin
            0x9F -> return lightSource
            0xA0 -> return level
            0xA1 -> return maxLevel
            0xA2 -> return minLevel
            0xA3 -> return powerOnLevel
            0xA4 -> return sysFailLevel
            0xA5 -> return (fadeTime shl 4) or fadeRate
            0xA8 -> return extFadeTime
            in 0xB0..0xBF -> return scenes[c - 0xB0]
            0xC0 -> return groups and 0xFF
            0xC1 -> return (groups shr 8) and 0xFF
            0xC5 -> {   // READ MEMORY LOCATION: bank DTR1, location DTR0, then DTR0 + 1
                val v = if (dtr1 == 0 && dtr0 < bank0.size) bank0[dtr0].toInt() and 0xFF else null
                if (dtr0 < 0xFF) dtr0++
                return v
            }
            0xE2 -> if (dt8) { mired = tempMired; rgb = tempRgb; waf = tempWaf }
            0xE7 -> if (dt8 && colourFeatures and 0x02 != 0) tempMired = (dtr1 shl 8) or dtr0
            0xEB -> if (dt8 && colourFeatures and 0x08 != 0) tempRgb = Triple(dtr0, dtr1, dtr2)
            0xEC -> if (dt8 && colourFeatures and 0x08 != 0) tempWaf = Triple(dtr0, dtr1, dtr2)
            0xFC -> return if (deviceType == 8) colourFeatures else null   // answered without ENABLE too
        }
        return null
    }

    /** RESET: levels, fades, groups and scenes back to defaults; short and random address kept. */
    fun reset() {
        level = 254; powerOnLevel = 254; sysFailLevel = 254; minLevel = physMin; maxLevel = 254
        fadeTime = 0; fadeRate = 7; extFadeTime = 0; groups = 0; scenes.fill(255); resets++
    }
}

/**
 * One bus. Default gear i: short address i, random 24-bit random address (unique on the bus), serial
 * [serialBase] + i; gear 1 is DT8 Tc, gear 2 DT8 RGBWAF, all others DT6.
 */
class DaliBus(gearCount: Int, private val random: Random, serialBase: Long = random.nextInt(1 shl 24).toLong() shl 8) {
    val gear = mutableListOf<DaliGear>()
    var searchAddress = 0xFFFFFF
    /** Every forward frame run on this bus, as (address byte, data byte). */
    val log = mutableListOf<Pair<Int, Int>>()
    /** True once a frame has run; [lastReplies] = backward bytes of the gear that answered the last frame. */
    var ran = false
        private set
    var lastReplies: List<Int> = emptyList()
        private set
    /** 0 = nothing ran yet, 0x01 = done, | 0x80 = some gear answered. */
    val lastStatus get() = if (!ran) 0 else if (lastReplies.isEmpty()) 0x01 else 0x81
    /** The backward byte, only when exactly one gear answered (two or more = collision). */
    val lastReply get() = lastReplies.singleOrNull()

    init {
        repeat(gearCount) { i ->
            val (type, features) = when (i) { 1 -> 8 to 0x02; 2 -> 8 to 0x08; else -> 6 to 0 }
            gear += DaliGear(i, newRandomAddress(), type, features, serialBase + i)
        }
    }

    private fun newRandomAddress(): Int {
        while (true) random.nextInt(0xFFFFFF).let { r -> if (gear.none { it.randomAddress == r }) return r }
    }

    /** Runs one forward frame: [a] = address byte, [d] = data byte. */
    @Synchronized
    fun forward(a: Int, d: Int) {
        log += a to d
        val replies = mutableListOf<Int>()
        if (a in 0xA0..0xCB) {
            if (a and 1 == 1) special(a, d, replies)
        } else {
            for (g in gear) if (addressed(g, a)) {
                if (a and 1 == 0) g.arc(d) else g.command(d)?.let { replies += it }
            }
        }
        if (a != 0xC1) gear.forEach { it.enabledDeviceType = null }
        ran = true
        lastReplies = replies
    }

    private fun addressed(g: DaliGear, a: Int) = when (a) {
        in 0x00..0x7F -> g.shortAddress == a shr 1
        in 0x80..0x9F -> (g.groups shr ((a shr 1) and 0x0F)) and 1 == 1
        0xFC, 0xFD -> g.shortAddress == null
        0xFE, 0xFF -> true
        else -> false
    }

    private fun special(a: Int, d: Int, replies: MutableList<Int>) {
        val selected = gear.filter { it.initialised && it.randomAddress == searchAddress }
        when (a) {
            0xA1 -> gear.forEach { it.initialised = false; it.withdrawn = false }
            0xA3 -> gear.forEach { it.dtr0 = d }
            0xA5 -> gear.filter {
                d == 0xFF || (d == 0 && it.shortAddress == null) || (d and 0x81 == 1 && it.shortAddress == d shr 1)
            }.forEach { it.initialised = true; it.withdrawn = false }
            0xA7 -> gear.filter { it.initialised }.forEach { it.randomAddress = newRandomAddress() }
            0xA9 -> gear.filter { it.initialised && !it.withdrawn && it.randomAddress <= searchAddress }.forEach { replies += 0xFF }
            0xAB -> selected.forEach { it.withdrawn = true }
            0xB1 -> searchAddress = (searchAddress and 0x00FFFF) or (d shl 16)
            0xB3 -> searchAddress = (searchAddress and 0xFF00FF) or (d shl 8)
            0xB5 -> searchAddress = (searchAddress and 0xFFFF00) or d
            0xB7 -> selected.forEach { it.shortAddress = if (d == 0xFF) null else (d shr 1) and 0x3F }
            0xB9 -> gear.filter { it.initialised && it.shortAddress == d shr 1 }.forEach { replies += 0xFF }
            0xBB -> selected.forEach { g -> replies += g.shortAddress?.let { (it shl 1) or 1 } ?: 0xFF }
            0xC1 -> gear.forEach { it.enabledDeviceType = d }
            0xC3 -> gear.forEach { it.dtr1 = d }
            0xC5 -> gear.forEach { it.dtr2 = d }
        }
    }
}
