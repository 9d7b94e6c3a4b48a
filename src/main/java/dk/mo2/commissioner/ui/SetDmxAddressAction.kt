package dk.mo2.commissioner.ui

import dk.mo2.commissioner.model.DMXFixture
import dk.mo2.commissioner.model.DiscoveredNode
import dk.mo2.commissioner.model.RDMDevice
import dk.mo2.commissioner.vm.CommissionerStore

/** Writes the DMX address for the selected fixture. */
internal class SetDmxAddressAction(
    private val store: CommissionerStore,
    private val node: DiscoveredNode,
    private val device: RDMDevice,
    private val fixture: DMXFixture,
    private val address: Int,
) {
    /**
     * address is forwarded unchanged and unchecked; only the device's uid, not the device itself,
     * reaches the store.
     */
    suspend fun run() {
        store.setDMXAddress(node, device.uid, fixture, address)
    }
}
