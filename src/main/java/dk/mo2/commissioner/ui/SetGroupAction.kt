package dk.mo2.commissioner.ui

import dk.mo2.commissioner.model.DALIGear
import dk.mo2.commissioner.model.DiscoveredNode
import dk.mo2.commissioner.model.RDMDevice
import dk.mo2.commissioner.vm.CommissionerStore

/**
 * Switches the gear's membership of group [grp] on or off.
 */
suspend fun setGroupAction(
    store: CommissionerStore,
    node: DiscoveredNode,
    device: RDMDevice,
    gear: DALIGear,
    grp: Int,
    on: Boolean,
) {
    // Only device.uid reaches the store; grp and on pass through unchanged.
    store.setGroup(node, device.uid, gear, grp, on)
}
