package dk.mo2.commissioner.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dk.mo2.commissioner.model.DALIGear
import dk.mo2.commissioner.model.DiscoveredNode
import dk.mo2.commissioner.model.RDMDevice
import dk.mo2.commissioner.protocol.DALI
import dk.mo2.commissioner.vm.CommissionerStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Modifier order matters: the outer padding comes before background so the caller's insets stay
 * unpainted, and the inner 16.dp padding comes after verticalScroll so it scrolls with the
 * content.
 */
@Composable
fun GearDetailContent(
    padding: PaddingValues,
    supportsTc: Boolean,
    supportsRgb: Boolean,
    gear: DALIGear,
    scope: CoroutineScope,
    store: CommissionerStore,
    node: DiscoveredNode,
    device: RDMDevice,
    level: MutableState<Float>,
    kelvin: MutableState<Float>,
    red: MutableState<Float>,
    green: MutableState<Float>,
    blue: MutableState<Float>,
    showPicker: MutableState<Boolean>,
    showGroups: MutableState<Boolean>,
) = Column(
    modifier = Modifier
        .fillMaxSize()
        .padding(padding)
        .background(Color(0xFFF2F2F7))
        .verticalScroll(rememberScrollState())
        .padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(16.dp),
    horizontalAlignment = Alignment.Start,
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DeviceTypeBadge(gear.deviceType, size = 40.dp)
        Spacer(Modifier.width(12.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // A null deviceType is shown as a placeholder label until the type has been read.
            Text(
                gear.deviceType?.let { DALI.deviceTypeName(it) } ?: "Reading type…",
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                "Short address ${gear.shortAddress}",
                style = MaterialTheme.typography.bodySmall,
                color = Color.Gray,
            )
        }
    }

    Card("Light") { LightCardContent(scope, store, node, device, gear, level) }
    // The colour cards appear only when the caller's support flags allow them. Their state holders
    // are passed in either way, so values survive while a card is hidden.
    if (supportsTc) Card("Colour Temperature") { ColourTemperatureCardContent(scope, store, node, device, gear, kelvin) }
    if (supportsRgb) Card("Colour (RGB)") { ColourRgbCardContent(scope, store, node, device, gear, red, green, blue) }

    Row(
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both buttons take weight(1f), so they split the row width equally. Each click starts a
        // coroutine in the caller's scope, so the suspending action runs outside composition.
        BigActionButton(
            "Identify",
            Icons.Filled.AutoFixHigh,
            Color(0xFFFBC02D),
            Modifier.weight(1f),
        ) { scope.launch { IdentifyAction(store, node, device, gear) } }
        BigActionButton(
            "Reset",
            Icons.Filled.RestartAlt,
            Color(0xFFE53935),
            Modifier.weight(1f),
        ) { scope.launch { ResetAction(store, node, device, gear) } }
    }

    Card("Short Address") { ShortAddressCardContent(showPicker, gear) }
    Card("Fade Time") { FadeTimeCardContent(gear, scope, store, node, device) }
    Card("Groups") { GroupsCardContent(showGroups, gear) }
}
