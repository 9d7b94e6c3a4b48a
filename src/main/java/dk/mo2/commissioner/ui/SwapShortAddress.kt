/*
 * Hands a short-address swap for one gear to the store's swapShortAddress, identifying the device
 * only by its uid.
 */
package dk.mo2.commissioner.ui

import dk.mo2.commissioner.model.DALIGear
import dk.mo2.commissioner.model.DiscoveredNode
import dk.mo2.commissioner.model.RDMDevice
import dk.mo2.commissioner.vm.CommissionerStore

internal suspend fun swapShortAddress(
    store: CommissionerStore,
    node: DiscoveredNode,
    device: RDMDevice,
    gear: DALIGear,
    newAddr: Int,
) {
    store.swapShortAddress(node, device.uid, gear, newAddr)
}
