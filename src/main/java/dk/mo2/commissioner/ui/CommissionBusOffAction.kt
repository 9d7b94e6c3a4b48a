package dk.mo2.commissioner.ui

import dk.mo2.commissioner.model.DiscoveredNode
import dk.mo2.commissioner.model.RDMDevice
import dk.mo2.commissioner.vm.CommissionerStore

/**
 * Delegates to store.commissionBus with the flag set to false.
 */
suspend fun commissionBusOffAction(
    store: CommissionerStore,
    node: DiscoveredNode,
    device: RDMDevice,
) {
    // false here pairs with the true passed by the Install button.
    store.commissionBus(node, device.uid, false)
}
