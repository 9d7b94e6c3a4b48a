package dk.mo2.commissioner.model

import dk.mo2.commissioner.protocol.RDMUID

/**
 * RDM data for a device, identified by its RDM UID.
 */
data class RDMDevice(
    val uid: RDMUID,
    val label: String = "",
    val deviceModel: Int? = null,
    val softwareVersion: Long? = null,
)
