/*
 * Draws the action buttons of a DALI bus top bar. Reload and Install only set `MutableState`
 * flags, and the caller acts on them. Compare and Scan start suspend store calls in `scope` for
 * `node` and `device.uid`. The store's `can*` flags decide which buttons appear, and the passed
 * `State` flags decide which are enabled.
 */
package dk.mo2.commissioner.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dk.mo2.commissioner.model.DiscoveredNode
import dk.mo2.commissioner.model.RDMDevice
import dk.mo2.commissioner.vm.CommissionerStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reload, Compare and Install stay disabled while masterBusy, commissioning or scanning is true,
 * Scan while masterBusy or commissioning is.
 */
@Composable
internal fun RowScope.DALIBusTopBarActions(
    store: CommissionerStore,
    scope: CoroutineScope,
    node: DiscoveredNode,
    device: RDMDevice,
    showReload: MutableState<Boolean>,
    masterBusy: State<Boolean>,
    commissioning: State<Boolean>,
    scanning: State<Boolean>,
    showInstall: MutableState<Boolean>
) {
    // Reload does no work here. It only sets `showReload`, so whatever the caller does with that
    // flag decides the result.
    if (store.canReloadMaster) {
        TextButton(
            onClick = {
                showReload.value = true
            },
            enabled = !masterBusy.value && !commissioning.value && !scanning.value,
            content = { Text("Reload") }
        )
    }
    // Compare on-gear masterdata, gated by the store flag like Reload.
    if (store.canCompare) {
        // This launches in `scope` instead of running in the click handler, so the click returns
        // at once and the comparison runs on that scope's lifetime.
        TextButton(
            onClick = { scope.launch { store.compareMasterdata(node, device.uid) } },
            enabled = !masterBusy.value && !commissioning.value && !scanning.value,
            content = { Text("Compare") }
        )
    }
    // Install is only shown when the store allows commissioning.
    if (store.canCommission) {
        TextButton(
            onClick = { showInstall.value = true },
            enabled = !commissioning.value && !scanning.value && !masterBusy.value,
            content = { Text("Install") }
        )
    }
    // While scanning, a spinner takes the place of Scan, so Scan cannot be pressed again until
    // `scanning` turns false. The 12 dp padding on each side of the 24 dp spinner makes a 48 dp
    // slot (12 + 24 + 12).
    if (scanning.value) {
        CircularProgressIndicator(
            modifier = Modifier
                .padding(12.dp)
                .size(24.dp),
            strokeWidth = 2.dp,
        )
    } else {
        // Scan's `enabled` leaves out `scanning` because this branch runs only when `scanning` is
        // false.
        TextButton(
            onClick = { scope.launch { store.scanBus(node, device.uid) } },
            enabled = !commissioning.value && !masterBusy.value,
            content = { Text("Scan") }
        )
    }
}
