package dk.mo2.commissioner.ui

import dk.mo2.commissioner.model.DiscoveredNode
import dk.mo2.commissioner.model.RDMDevice
import dk.mo2.commissioner.vm.CommissionerStore

/**
 * Reloads the master data of the device on the node.
 */
suspend fun reloadMasterdataAction(
    store: CommissionerStore,
    node: DiscoveredNode,
    device: RDMDevice,
) {
    // Only device.uid reaches the store, alongside the node it sits on.
    store.reloadMasterdata(node, device.uid)
}
