/*
 * Passes a short-address change for one gear to the store, naming the bus by node and device uid.
 */
package dk.mo2.commissioner.ui

import dk.mo2.commissioner.model.DALIGear
import dk.mo2.commissioner.model.DiscoveredNode
import dk.mo2.commissioner.model.RDMDevice
import dk.mo2.commissioner.vm.CommissionerStore

private suspend fun setShortAddressAction(
    store: CommissionerStore, node: DiscoveredNode, device: RDMDevice, gear: DALIGear, addr: Int,
) {
    store.setShortAddress(node, device.uid, gear, addr)
}
