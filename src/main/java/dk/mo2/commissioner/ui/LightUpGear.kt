package dk.mo2.commissioner.ui

import dk.mo2.commissioner.model.DALIGear
import dk.mo2.commissioner.model.DiscoveredNode
import dk.mo2.commissioner.model.RDMDevice
import dk.mo2.commissioner.vm.CommissionerStore

/** Lights up the given gear on the device. */
suspend fun lightUpGear(
    store: CommissionerStore, node: DiscoveredNode, device: RDMDevice, gear: DALIGear,
) {
    // Only the device's uid reaches the store, not the whole RDMDevice.
    store.lightUp(node, device.uid, gear)
}
