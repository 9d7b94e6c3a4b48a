/*
 * Renders one card row with a grey ALL label and two equal-width buttons that send an off or max
 * command for the whole device. Each click launches a coroutine in the caller's scope, so the
 * store call runs outside composition and the click handler returns at once.
 */
package dk.mo2.commissioner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dk.mo2.commissioner.model.DiscoveredNode
import dk.mo2.commissioner.model.RDMDevice
import dk.mo2.commissioner.vm.CommissionerStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ALL off / max row acting on every gear of the device
@Composable
internal fun LazyGridItemScope.AllGearLightButtons(
    scope: CoroutineScope,
    store: CommissionerStore,
    node: DiscoveredNode,
    device: RDMDevice,
) {
    // Padding comes after glassCard in the modifier chain, so the 12 dp inset sits inside the card
    // rather than around it.
    Row(
        modifier = Modifier.fillMaxWidth().glassCard().padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "ALL",
            style = MaterialTheme.typography.labelMedium,
            color = Color.Gray,
        )
        // weight(1f) on both buttons splits the width left over after the label evenly between
        // them.
        GearLightButton(
            title = "Off",
            color = Color.LightGray,
            modifier = Modifier.weight(1f),
            onClick = { scope.launch { store.lightOffAll(node, device.uid) } },
        )
        GearLightButton(
            title = "Max",
            color = Color(0xFFFF9800),
            modifier = Modifier.weight(1f),
            onClick = { scope.launch { store.lightMaxAll(node, device.uid) } },
        )
    }
}
