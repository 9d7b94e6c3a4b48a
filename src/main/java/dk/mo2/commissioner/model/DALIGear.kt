package dk.mo2.commissioner.model

import java.util.UUID

/**
 * Represents one DALI gear on the bus.
 */
data class DALIGear(
    val gearID: UUID = UUID.randomUUID(),       // stable identifier across short-address re-assignments
    val shortAddress: Int,                      // 0–63
    val groups: List<Int> = emptyList(),        // DALI groups this gear belongs to (0–15)
    val fadeTime: Int? = null,                  // raw DALI fade-time value (0–15)
    val deviceType: Int? = null,                // DALI device type
    val colourFeatures: Int? = null,            // colour feature byte
    val identifying: Boolean = false,           // true while in identification / blinking state
    val serial: String? = null,                 // serial number
    // Sparse: null/empty = "not read yet".
    val fadeRate: Int? = null,        // 0..15
    val extFadeTime: Int? = null,
    val minLevel: Int? = null,        // 0..254
    val maxLevel: Int? = null,        // 0..254
    val powerOnLevel: Int? = null,    // 0..255
    val sysFailLevel: Int? = null,    // 0..255; 255=unchanged
    val physMin: Int? = null,         // hardware min 0..254
    val version: Int? = null,
    val lightSource: Int? = null,
    val scenes: List<Int?> = emptyList(),
    val rawBank0: String? = null,     // raw memory bank dump, kept for diffing
    val compare: MasterCompare = MasterCompare.UNKNOWN,
    // Stable per-device identity. null = not read yet.
    val daliUUID: String? = null,
) {
    // Bitmask of [groups]: bit i set = member of group i
    val groupsMask: Int
        get() {
            // Recomputed from groups on every read; an empty list gives 0, meaning no group
            // membership.
            var mask = 0
            for (group in groups) {
                // OR makes repeats harmless: groups [0, 3, 3] give 0b1001 = 9. With groups kept in
                // 0..15 the mask fits in 16 bits.
                mask = mask or (1 shl group)
            }
            return mask
        }
}
