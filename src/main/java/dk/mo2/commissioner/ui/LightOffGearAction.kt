/*
 * Wraps a per-gear off command as a click handler for the UI.
 */
package dk.mo2.commissioner.ui

import dk.mo2.commissioner.model.DALIGear
import dk.mo2.commissioner.model.DiscoveredNode
import dk.mo2.commissioner.model.RDMDevice
import dk.mo2.commissioner.vm.CommissionerStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Nothing runs until the returned lambda is called, and each call launches its own coroutine, so
 * repeated taps are not merged.
 */
internal fun lightOffGearAction(
    scope: CoroutineScope,
    store: CommissionerStore,
    node: DiscoveredNode,
    device: RDMDevice,
    gear: DALIGear,
): () -> Unit = {
    scope.launch { store.lightOff(node, device.uid, gear) }
}
