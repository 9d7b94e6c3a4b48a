package dk.mo2.commissioner.ui

import dk.mo2.commissioner.model.DMXFixture
import dk.mo2.commissioner.model.DiscoveredNode
import dk.mo2.commissioner.model.RDMDevice
import dk.mo2.commissioner.vm.CommissionerStore

/** Writes the DMX personality for the selected fixture. */
internal class SetDmxPersonalityAction(
    private val store: CommissionerStore,
    private val node: DiscoveredNode,
    private val device: RDMDevice,
    private val fixture: DMXFixture,
    private val personality: Int,
) {
    /**
     * Suspends until the store call returns; personality is passed unchanged, with no range check made
     * here.
     */
    suspend fun run() {
        store.setDMXPersonality(node, device.uid, fixture, personality)
    }
}
