/*
 * Sends a preset Kelvin value unchanged to the store as the colour temperature of one gear on a
 * device.
 */
package dk.mo2.commissioner.ui

import dk.mo2.commissioner.model.DALIGear
import dk.mo2.commissioner.model.DiscoveredNode
import dk.mo2.commissioner.model.RDMDevice
import dk.mo2.commissioner.vm.CommissionerStore

/** Sets colour temperature to a preset Kelvin value. */
suspend fun setColourTempPreset(
    store: CommissionerStore, node: DiscoveredNode, device: RDMDevice,
    gear: DALIGear, k: Int,
) {
    // k is already a whole number, so it needs no rounding.
    store.setColourTemp(node, device.uid, gear, k)
}
