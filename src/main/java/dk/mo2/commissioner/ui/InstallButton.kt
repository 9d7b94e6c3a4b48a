/*
 * Shows an "Install" text button for one device on a node; a click sets the shared showInstall
 * state to false, then starts store.commissionBus with the flag true on the given scope.
 */
package dk.mo2.commissioner.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dk.mo2.commissioner.model.DiscoveredNode
import dk.mo2.commissioner.model.RDMDevice
import dk.mo2.commissioner.vm.CommissionerStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class InstallButton(
    private val scope: CoroutineScope,
    private val store: CommissionerStore,
    private val node: DiscoveredNode,
    private val device: RDMDevice,
    private val showInstall: MutableState<Boolean>,
) {
    /**
     * Because of the operator invoke, an instance can be called like a composable function.
     */
    @Composable
    operator fun invoke() {
        // showInstall becomes false at once, before the suspending commissionBus call runs in its
        // coroutine.
        TextButton(
            onClick = { showInstall.value = false; scope.launch { store.commissionBus(node, device.uid, true) } },
            content = { Text("Install") },
        )
    }
}
