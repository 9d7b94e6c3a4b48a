/*
 * Forwards a change to one gear's membership in one group to the store, identifying the device
 * only by its uid.
 */
package dk.mo2.commissioner.ui

import dk.mo2.commissioner.model.DALIGear
import dk.mo2.commissioner.model.DiscoveredNode
import dk.mo2.commissioner.model.RDMDevice
import dk.mo2.commissioner.vm.CommissionerStore

internal suspend fun applyGroup(
    store: CommissionerStore,
    node: DiscoveredNode,
    device: RDMDevice,
    gear: DALIGear,
    group: Int,
    member: Boolean,
) {
    store.setGroup(node, device.uid, gear, group, member)
}
