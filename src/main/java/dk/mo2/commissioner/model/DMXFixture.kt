package dk.mo2.commissioner.model

import dk.mo2.commissioner.protocol.RDMUID

/** A DMX/RDM fixture discovered on the bus. */
data class DMXFixture(
    val uid: RDMUID,
    val label: String = "",
    val dmxAddress: Int? = null,       // 1..512
    val footprint: Int? = null,        // DMX slots used
    val personality: Int? = null,      // current personality
    val personalityCount: Int? = null,
    val deviceModel: Int? = null,
    val productCategory: Int? = null,
    val softwareVersion: Long? = null,
)
