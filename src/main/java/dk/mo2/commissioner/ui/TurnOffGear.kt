/*
 * Switches one DALI gear off by handing its node, the RDM device's UID and the gear to the store's
 * lightOff call.
 */
package dk.mo2.commissioner.ui

import dk.mo2.commissioner.model.DALIGear
import dk.mo2.commissioner.model.DiscoveredNode
import dk.mo2.commissioner.model.RDMDevice
import dk.mo2.commissioner.vm.CommissionerStore

internal suspend fun turnOffGear(
    store: CommissionerStore, node: DiscoveredNode, device: RDMDevice, gear: DALIGear,
) {
    store.lightOff(node, device.uid, gear)
}
