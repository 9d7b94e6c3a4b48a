package dk.mo2.commissioner.model

/**
 * Gear profile: typed values extracted from a raw Bank 0 reading, alongside the
 * raw hex itself. Any value may be null.
 */
data class GearProfile(
    val serial: String? = null,
    val deviceType: Int? = null,
    val groups: List<Int> = emptyList(),
    val fadeTime: Int? = null,
    val fadeRate: Int? = null,
    val extFadeTime: Int? = null,
    val minLevel: Int? = null,
    val maxLevel: Int? = null,
    val powerOnLevel: Int? = null,
    val sysFailLevel: Int? = null,
    val physMin: Int? = null,
    val version: Int? = null,
    val lightSource: Int? = null,
    val colourFeatures: Int? = null,
    val scenes: List<Int?> = emptyList(),
    val rawBank0: String? = null,
)
