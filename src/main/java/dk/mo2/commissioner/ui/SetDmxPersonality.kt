/*
 * Suspending helper that forwards a chosen personality number for the fixture to the store, naming
 * the device only by its UID.
 */
package dk.mo2.commissioner.ui

import dk.mo2.commissioner.model.DMXFixture
import dk.mo2.commissioner.model.DiscoveredNode
import dk.mo2.commissioner.model.RDMDevice
import dk.mo2.commissioner.vm.CommissionerStore

suspend fun setDmxPersonality(
    store: CommissionerStore,
    node: DiscoveredNode,
    device: RDMDevice,
    fixture: DMXFixture,
    personality: Int,
) = store.setDMXPersonality(node, device.uid, fixture, personality)
