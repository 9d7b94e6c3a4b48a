/*
 * Builds the per-index item content lambda for the device grid, drawing each device as an RDMCard
 * whose reset, bus and DMX actions forward to the given callbacks with that device.
 */
package dk.mo2.commissioner.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dk.mo2.commissioner.model.RDMDevice

@Composable
internal fun UidListItemContent(
    items: List<RDMDevice>,
    onOpenBus: (RDMDevice, Int) -> Unit,
    onOpenDmx: (RDMDevice) -> Unit,
    resetTarget: MutableState<RDMDevice?>,
): @Composable LazyGridItemScope.(Int) -> Unit {
    // The index must lie within items, since items[index] throws otherwise.
    return { index ->
        val device = items[index]
        // Reset only stores the device in resetTarget rather than acting directly.
        RDMCard(
            device = device,
            onReset = { resetTarget.value = device },
            onBus = { slot -> onOpenBus(device, slot) },
            onDmx = { onOpenDmx(device) },
        )
    }
}
