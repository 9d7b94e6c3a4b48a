package dk.mo2.commissioner.vm

import dk.mo2.commissioner.model.DALIGear
import dk.mo2.commissioner.model.DiscoveredNode
import dk.mo2.commissioner.protocol.RDMUID

internal class CommissionBusGearAdder(
    private val store: CommissionerStore,
    private val node: DiscoveredNode,
    private val uid: RDMUID,
) {
    /** Appends gear found at the given short address, keeping the list sorted by short address. */
    suspend operator fun invoke(shortAddress: Int) {
        store.mutateGears(node, uid) { gears ->
            val updated = (gears + DALIGear(shortAddress = shortAddress))
                .sortedBy { it.shortAddress }
            updated
        }
    }
}
