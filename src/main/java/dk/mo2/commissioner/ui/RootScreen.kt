/*
 * Hosts navigation with a remembered snapshot list of Screen values used as a back stack, where
 * the top entry decides which screen composable runs. Each screen gets the shared store plus
 * callbacks. These callbacks either pop or push a new Screen that carries the node, device, gear
 * or fixture chosen so far, so deeper screens never look those up again.
 */
package dk.mo2.commissioner.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateListOf

import dk.mo2.commissioner.vm.CommissionerStore

// Simple screen stack: the last entry is shown, the system back button pops it
// while more than one screen is on the stack.

@Composable
fun RootScreen(store: CommissionerStore) {
    // Because this is a snapshot state list, any push or pop recomposes RootScreen. remember keeps
    // the list across recompositions, and Nodes stays as the bottom entry.
    val stack = remember { mutableStateListOf<Screen>(Screen.Nodes) }
    val current = stack.last()
    // The handler is disabled on the root screen so that back presses there fall through to other
    // back handlers.
    BackHandler(enabled = stack.size > 1) { stack.pop() }
    // Binding current to s lets each branch read the smart-cast screen's fields.
    when (val s = current) {
        is Screen.Nodes -> NodesScreen(
            store = store,
            onNodeClick = { node -> stack.push(Screen.Uids(node)) },
        )
        is Screen.Uids -> UidListScreen(
            store = store,
            node = s.node,
            onBack = { stack.pop() },
            onOpenBus = { dev, channel ->
                store.setChannel(channel)
                stack.push(Screen.Bus(s.node, dev))
            },
            onOpenDmx = { dev -> stack.push(Screen.Dmx(s.node, dev)) },
        )
        is Screen.Bus -> DALIBusScreen(
            store = store,
            node = s.node,
            device = s.device,
            onBack = { stack.pop() },
            onOpen = { gear -> stack.push(Screen.Gear(s.node, s.device, gear)) },
        )
        is Screen.Gear -> GearDetailScreen(
            store = store,
            node = s.node,
            device = s.device,
            gear = s.gear,
            onBack = { stack.pop() },
        )
        is Screen.Dmx -> DMXFixturesScreen(
            store = store,
            node = s.node,
            device = s.device,
            onBack = { stack.pop() },
            onOpen = { fx -> stack.push(Screen.DmxDetail(s.node, s.device, fx)) },
        )
        is Screen.DmxDetail -> DMXFixtureDetailScreen(
            store = store,
            node = s.node,
            device = s.device,
            fixture = s.fixture,
            onBack = { stack.pop() },
        )
    }
}

private fun androidx.compose.runtime.snapshots.SnapshotStateList<Screen>.push(s: Screen) {
    add(s)
}

private fun androidx.compose.runtime.snapshots.SnapshotStateList<Screen>.pop() {
    // The size guard keeps the root Nodes entry, so stack.last() above never runs on an empty
    // list, even if an onBack callback fires at the root.
    if (size > 1) removeAt(size - 1)
}
