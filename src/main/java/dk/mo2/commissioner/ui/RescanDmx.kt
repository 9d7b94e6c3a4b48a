/*
 * Suspending helper that runs the store's DMX scan for the node using the device's UID; it does
 * the same as scanDmx.
 */
package dk.mo2.commissioner.ui

import dk.mo2.commissioner.model.DiscoveredNode
import dk.mo2.commissioner.model.RDMDevice
import dk.mo2.commissioner.vm.CommissionerStore

suspend fun rescanDmx(
    store: CommissionerStore,
    node: DiscoveredNode,
    device: RDMDevice,
) = store.scanDMX(node, device.uid)
