package dk.mo2.commissioner.model

/**
 * A node found on the network, with its name, RDM capability and reachability.
 */
data class DiscoveredNode(
    val ip: String,
    val name: String = "",
    val longName: String = "",
    val rdmSupported: Boolean = false,
    val reachable: Boolean = false,
    /** RDM UIDs on this node; null = unknown. */
    val uidCount: Int? = null,
    val remote: Boolean = false,
)
