/*
 * Suspending helper that forwards a bus scan for the device to the store; the caller supplies the
 * coroutine.
 */
package dk.mo2.commissioner.ui

import dk.mo2.commissioner.model.DiscoveredNode
import dk.mo2.commissioner.model.RDMDevice
import dk.mo2.commissioner.vm.CommissionerStore

internal suspend fun scanBusAction(store: CommissionerStore, node: DiscoveredNode, device: RDMDevice) {
    store.scanBus(node, device.uid)
}
