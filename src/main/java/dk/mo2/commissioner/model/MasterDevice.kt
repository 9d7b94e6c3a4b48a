package dk.mo2.commissioner.model

/**
 * Per-master DALI bookkeeping, identified by its `daliUuid`.
 * All fields after `status` are optional and stay null when not known.
 */
data class MasterDevice(
    /** Master's identity (DALI-UUID). Always present. */
    val daliUuid: String,
    /** User label; empty by default. */
    val label: String = "",
    /** Serial of the gateway currently serving this master, if any. */
    val activeSerial: String? = null,
    /** Status; "active" by default. */
    val status: String = "active",
    // Optional fields — null = not reported:
    val shortAddr: Int? = null,
    val deviceType: Int? = null,
    val groupsMask: Int? = null,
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
    /** Scene levels; empty = none. */
    val scenes: List<Int?> = emptyList(),
)
