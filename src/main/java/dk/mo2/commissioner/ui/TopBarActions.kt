/*
 * Top-bar action slot that shows either a spinner or a refresh button, depending on a scanning
 * flag. Tapping refresh launches scanDmx in the given coroutine scope, so the scan runs outside
 * composition and the tap handler returns at once. The flag is only read here, never set, so
 * whatever updates it decides when the spinner shows.
 */
package dk.mo2.commissioner.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dk.mo2.commissioner.model.DiscoveredNode
import dk.mo2.commissioner.model.RDMDevice
import dk.mo2.commissioner.vm.CommissionerStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun RowScope.TopBarActions(
    scope: CoroutineScope,
    store: CommissionerStore,
    node: DiscoveredNode,
    device: RDMDevice,
    scanning: State<Boolean>,
) {
    // Reading scanning.value here subscribes this composable to the flag, so it recomposes and
    // swaps views whenever the flag changes.
    if (scanning.value) {
        CircularProgressIndicator(
            modifier = Modifier
                .padding(12.dp)
                .size(24.dp),
            strokeWidth = 2.dp,
        )
    } else {
        // The click lambda is remembered with scope, store, node and device as keys, so the same
        // instance is reused across recompositions until one of them changes.
        IconButton(
            onClick = remember(scope, store, node, device) {
                { scope.launch { scanDmx(store, node, device) } }
            },
        ) { Icon(Icons.Filled.Refresh, contentDescription = "Rescan") }
    }
}
