/*
 * Suspending helper that sends the fixture's new label to the store, reading the text state's
 * value at call time, so later edits to that state are not sent.
 */
package dk.mo2.commissioner.ui

import androidx.compose.runtime.MutableState
import dk.mo2.commissioner.model.DMXFixture
import dk.mo2.commissioner.model.DiscoveredNode
import dk.mo2.commissioner.model.RDMDevice
import dk.mo2.commissioner.vm.CommissionerStore

suspend fun setDmxLabel(
    store: CommissionerStore,
    node: DiscoveredNode,
    device: RDMDevice,
    fixture: DMXFixture,
    labelText: MutableState<String>,
) = store.setDMXLabel(node, device.uid, fixture, labelText.value)
