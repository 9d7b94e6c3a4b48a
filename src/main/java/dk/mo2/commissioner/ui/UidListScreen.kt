/*
 * Shows the RDM devices known for one node and lets the user rediscover them, reset one or open
 * one. UidListScreen reads the store's per-node device map and busy flag, picks the list for
 * node.ip, and starts discovery on first show when that list is empty. It shows either an
 * empty-state panel or a grid of RDMCard items. Each card only reports choices upward. Reset goes
 * through a confirmation dialog owned by the screen before the store is called, while Open choices
 * are passed straight to the caller's navigation callbacks.
 */
package dk.mo2.commissioner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import dk.mo2.commissioner.model.DiscoveredNode
import dk.mo2.commissioner.model.RDMDevice
import dk.mo2.commissioner.vm.CommissionerStore
import kotlinx.coroutines.launch

/**
 * Lists the RDM devices discovered on a node as cards and runs discovery
 * when none are known yet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
public fun UidListScreen(
    store: CommissionerStore,
    node: DiscoveredNode,
    onBack: () -> Unit,
    /**
     * Called with the device and the bus index picked from its Open menu.
     */
    onOpenBus: (RDMDevice, Int) -> Unit,
    /**
     * Called when DMX is picked from a device's Open menu.
     */
    onOpenDmx: (RDMDevice) -> Unit,
) {
    // The map is keyed by node IP, and collecting it as state recomposes the screen whenever the
    // store publishes a new map.
    val uidsByNode by store.uidsByNode.collectAsState()
    val busy by store.busy.collectAsState()
    // A node with no entry yet gets an empty list, so a node that was never discovered shows the
    // empty-state panel rather than failing.
    val nodeUids = uidsByNode[node.ip] ?: emptyList()
    // Coroutines launched here are tied to this composition, so they are cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Holds the device waiting for reset confirmation, and null means no dialog is shown.
    // Confirming launches the reset and closes the dialog at once, without waiting for the reset
    // to finish.
    var resetTarget by remember { mutableStateOf<RDMDevice?>(null) }
    // The dialog captures the device chosen when Reset was tapped, so confirming resets that
    // device even if the list changes while the dialog is open.
    resetTarget?.let { device ->
        AlertDialog(
            onDismissRequest = { resetTarget = null },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch { store.resetRDMDevice(node, device) }
                    resetTarget = null
                }) { Text("Yes") }
            },
            dismissButton = {
                TextButton(onClick = { resetTarget = null }) { Text("No") }
            },
            title = { Text("DMX address reset") },
            text = { Text("Perform DMX address reset on this DMX fixture?") },
        )
    }

    // The effect is keyed on node.ip, so it runs once per node and runs again only if a different
    // node is shown. Returning to a node that already has devices does not rediscover.
    LaunchedEffect(node.ip) {
        // This reads the store's current value directly instead of the collected nodeUids, so the
        // check uses whatever the store holds when the effect starts.
        if ((store.uidsByNode.value[node.ip] ?: emptyList()).isEmpty()) {
            store.discoverUIDs(node)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("RDM Devices", style = MaterialTheme.typography.titleMedium)
                        // The node name is shown in the title, or its IP when the name is empty.
                        Text(
                            node.name.ifEmpty { node.ip },
                            style = MaterialTheme.typography.bodySmall,
                            fontFamily = FontFamily.Monospace,
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) { Text("‹") }
                },
                actions = {
                    TextButton(
                        enabled = !busy,
                        onClick = {
                            scope.launch { store.discoverUIDs(node) }
                        },
                    ) { Text("↻ Discover") }
                },
            )
        },
    ) { padding ->
        if (nodeUids.isEmpty()) {
            // Empty-state panel, shown whenever the list for this node is empty, including while
            // discovery is still running.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.Memory,
                    contentDescription = null,
                    modifier = Modifier.size(48.dp),
                    tint = Color.Gray,
                )
                Spacer(Modifier.height(12.dp))
                // While busy is true, this reads "Discovering…" instead of "No RDM Devices", so an
                // empty list during a scan is not shown as a final result.
                Text(
                    if (busy) "Discovering…" else "No RDM Devices",
                    style = MaterialTheme.typography.titleMedium,
                )
                // The button is hidden rather than disabled while busy. Like the disabled toolbar
                // action, this keeps a second discovery from being started from the UI during a
                // scan.
                if (!busy) {
                    Spacer(Modifier.height(16.dp))
                    Button(onClick = {
                        scope.launch { store.discoverUIDs(node) }
                    }) { Text("Discover Devices") }
                }
            }
        } else {
            CardGrid(Modifier.fillMaxSize().padding(padding)) {
                // Keying items by uid.id keeps each card's remembered state, such as an open menu,
                // attached to the same device when the list is reordered or refreshed.
                items(nodeUids, key = { it.uid.id }) { device ->
                    RDMCard(
                        device = device,
                        onReset = { resetTarget = device },
                        onBus = { bus -> onOpenBus(device, bus) },
                        onDmx = { onOpenDmx(device) },
                    )
                }
            }
        }
    }
}

/**
 * Renders one device with a Reset button and an Open menu. It only calls the given callbacks and
 * performs no store work itself.
 */
@Composable
internal fun RDMCard(
    device: RDMDevice,
    onReset: () -> Unit,
    onBus: (Int) -> Unit,
    onDmx: () -> Unit,
) {
    // Title precedence is the device label, then the model ID, then a generic name. For example,
    // an empty label with deviceModel 18 gives "Model 0x0012", because %04X zero-pads to four
    // uppercase hex digits.
    val label = when {
        device.label.isNotEmpty() -> device.label
        device.deviceModel != null -> "Model 0x%04X".format(device.deviceModel)
        else -> "RDM Device"
    }
    // Per-card menu state for the Open dropdown.
    var showMenu by remember { mutableStateOf(false) }

    // The minimum height keeps cards the same size in the grid, and the weighted spacer below uses
    // the extra height to pin the action row to the bottom.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 132.dp)
            .glassCard()
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(
                imageVector = Icons.Filled.Memory,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
            // Long labels wrap to two lines at most, which keeps card heights bounded.
            Text(label, maxLines = 2, style = MaterialTheme.typography.titleSmall)
        }
        Text(
            device.uid.description,
            style = MaterialTheme.typography.bodySmall,
            fontFamily = FontFamily.Monospace,
            color = Color.Gray,
            maxLines = 1,
        )
        // Push the action row to the bottom of the card.
        Spacer(Modifier.weight(1f))
        // Action row: Reset and the Open menu.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Reset only calls onReset. In UidListScreen that sets resetTarget, so nothing is
            // reset until the user confirms in the dialog.
            GearLightButton(
                "Reset",
                Color(0xFFE53935),
                Modifier.weight(1f),
                onReset,
            )
            // Open dropdown menu — Bus 0, Bus 1, DMX.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // Tapping Open only expands the menu. Navigation happens when a menu item is
                // chosen.
                GearLightButton(
                    "Open",
                    MaterialTheme.colorScheme.primary,
                    Modifier.fillMaxWidth(),
                    { showMenu = true },
                )
                // Wrapping the button and the menu in one Box anchors the dropdown to the Open
                // button's position.
                DropdownMenu(
                    expanded = showMenu,
                    onDismissRequest = { showMenu = false },
                ) {
                    // Each item closes the menu before calling back, so the card's menu is not
                    // left expanded if the user returns to this screen. Bus 0 and Bus 1 are the
                    // only bus indices this card ever passes to onBus.
                    DropdownMenuItem(
                        text = { Text("Bus 0") },
                        onClick = {
                            showMenu = false
                            onBus(0)
                        },
                    )
                    DropdownMenuItem(
                        text = { Text("Bus 1") },
                        onClick = {
                            showMenu = false
                            onBus(1)
                        },
                    )
                    DropdownMenuItem(
                        text = { Text("DMX") },
                        onClick = {
                            showMenu = false
                            onDmx()
                        },
                    )
                }
            }
        }
    }
}
