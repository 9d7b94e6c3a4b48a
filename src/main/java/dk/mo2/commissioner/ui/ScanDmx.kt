/*
 * Suspending helper that asks the store to scan DMX for the node, passing only the device's UID.
 */
package dk.mo2.commissioner.ui

import dk.mo2.commissioner.model.DiscoveredNode
import dk.mo2.commissioner.model.RDMDevice
import dk.mo2.commissioner.vm.CommissionerStore

suspend fun scanDmx(
    store: CommissionerStore,
    node: DiscoveredNode,
    device: RDMDevice,
) = store.scanDMX(node, device.uid)
