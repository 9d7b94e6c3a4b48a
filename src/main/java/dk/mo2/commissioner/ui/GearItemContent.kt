package dk.mo2.commissioner.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dk.mo2.commissioner.model.DALIGear
import dk.mo2.commissioner.model.DiscoveredNode
import dk.mo2.commissioner.model.RDMDevice
import dk.mo2.commissioner.vm.CommissionerStore
import kotlinx.coroutines.CoroutineScope

/**
 * Renders one grid cell per index; the store, scope and dialog state are shared by every cell.
 */
internal class GearItemContent(
    private val items: List<DALIGear>,
    private val scope: CoroutineScope,
    private val store: CommissionerStore,
    private val node: DiscoveredNode,
    private val device: RDMDevice,
    private val onOpen: (DALIGear) -> Unit,
    private val readdressGear: MutableState<DALIGear?>,
    private val groupsGear: MutableState<DALIGear?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
        // index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val g = items[index]
        // Every callback is built from this same g, so each action targets this card's gear.
        GearCard(
            g = g,
            onOn = onSetGroupOn(scope, store, node, device, g),
            onOff = onSetGroupOff(scope, store, node, device, g),
            onReaddress = onReaddress(g, readdressGear),
            onGroups = onGroups(g, groupsGear),
            onOpen = onOpenGear(onOpen, g),
        )
    }
}
