package dk.mo2.commissioner.protocol

import dk.mo2.commissioner.model.GearProfile
import dk.mo2.commissioner.net.RemoteLog

// This file is an excerpt of the Commissioner class. It holds readAllProfile, which gathers the
// full profile of one gear by reading its bank 0 data and a series of query values in turn.
// Members used here but declared in other parts of the class:
//   suspend fun queryColourFeatures(ip: String, uid: RDMUID, channel: Int, shortAddr: Int): Int?
//   suspend fun queryGroups(ip: String, uid: RDMUID, channel: Int, shortAddr: Int): List<Int>
//   suspend fun readBank0(ip: String, uid: RDMUID, channel: Int, shortAddr: Int, <last Int parameter defaulted>): List<Int?>
//   private suspend fun q1(ip: String, uid: RDMUID, channel: Int, shortAddress: Int, command: Int, <last Int parameter defaulted>): Int?
class Commissioner {

    /** Reads bank 0, device type, groups, levels, fade settings and scene levels of one gear. */
    suspend fun readAllProfile(ip: String, uid: RDMUID, channel: Int, shortAddr: Int): GearProfile {
        // q1 takes this converted address, while readBank0, queryGroups and queryColourFeatures
        // take the raw shortAddr.
        val shortAddress = DALI.shortAddress(shortAddr)
        val bank0 = readBank0(ip, uid, channel, shortAddr)
        // A missing byte becomes "--", so every byte keeps two characters; [0x0A, null, 0xFF]
        // gives "0A--FF".
        val bank0Hex = bank0.joinToString("") { b -> if (b == null) "--" else "%02X".format(b) }
        // Bytes 11..18 of bank 0 form the serial; any missing byte leaves it unknown.
        val serialBytes = bank0.subList(11, 19)
        // readBank0 must return at least 19 entries, or subList throws. Eight bytes give e.g.
        // "01:02:03:04:05:06:07:08".
        val serial = if (serialBytes.any { it == null }) null
            else serialBytes.joinToString(":") { b -> "%02X".format(b) }
        val deviceType = q1(ip, uid, channel, shortAddress, 153)?.let { DALI.normaliseDeviceType(it) }
        val groups = queryGroups(ip, uid, channel, shortAddr)
        var fadeTime: Int? = null
        var fadeRate: Int? = null
        // One reply holds both fade time and rate; with no reply both stay null.
        q1(ip, uid, channel, shortAddress, 165)?.let {
            val (time, rate) = DALI.fadeTimeRate(it)
            fadeTime = time
            fadeRate = rate
        }
        // Each query stands alone, so a missing reply nulls only its own field.
        val extendedFadeTime = q1(ip, uid, channel, shortAddress, 168)
        val minLevel = q1(ip, uid, channel, shortAddress, 162)
        val maxLevel = q1(ip, uid, channel, shortAddress, 161)
        val powerOnLevel = q1(ip, uid, channel, shortAddress, 163)
        val systemFailureLevel = q1(ip, uid, channel, shortAddress, 164)
        val physicalMinLevel = q1(ip, uid, channel, shortAddress, 154)
        val versionNumber = q1(ip, uid, channel, shortAddress, 151)
        val lightSourceType = q1(ip, uid, channel, shortAddress, 159)
        // Scene levels 0..15; 255 means the scene is not set.
        val scenes = (0..15).map { i ->
            q1(ip, uid, channel, shortAddress, i + 176, 2).let { v -> if (v == null || v == 255) null else v }
        }
        // Colour features are only queried on device type 8 gear.
        val colourFeatures = if (deviceType == 8) {
            // A null device type also skips this query.
            queryColourFeatures(ip, uid, channel, shortAddr)
        } else null

        RemoteLog.log("readAll addr=$shortAddr serial=${serial ?: "nil"} dt=${deviceType ?: "-"}")
        // Arguments are positional and must follow the GearProfile constructor order.
        return GearProfile(
            serial,
            deviceType,
            groups,
            fadeTime,
            fadeRate,
            extendedFadeTime,
            minLevel,
            maxLevel,
            powerOnLevel,
            systemFailureLevel,
            physicalMinLevel,
            versionNumber,
            lightSourceType,
            colourFeatures,
            scenes,
            bank0Hex,
        )
    }

}
