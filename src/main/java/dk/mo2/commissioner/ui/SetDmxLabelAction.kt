/*
 * Sends the rename dialog's text to the store as the fixture's DMX label, passing only the
 * device's uid rather than the device.
 */
package dk.mo2.commissioner.ui

import androidx.compose.runtime.MutableState
import dk.mo2.commissioner.model.DMXFixture
import dk.mo2.commissioner.model.DiscoveredNode
import dk.mo2.commissioner.model.RDMDevice
import dk.mo2.commissioner.vm.CommissionerStore

/** Saves the DMX fixture label from the rename dialog. */
internal class SetDmxLabelAction(
    private val store: CommissionerStore,
    private val node: DiscoveredNode,
    private val device: RDMDevice,
    private val fixture: DMXFixture,
    private val renameText: MutableState<String>,
) {
    suspend fun run() {
        // renameText.value is read when run executes, not at construction, so later edits are
        // sent; blank text is passed on unchecked.
        store.setDMXLabel(node, device.uid, fixture, renameText.value)
    }
}
