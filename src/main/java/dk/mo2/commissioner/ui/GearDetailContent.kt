/*
 * Builds the scrollable detail screen for one DALI gear reached through an RDM device on a
 * discovered node. The public entry point lays out a header, a light card, optional colour
 * temperature and RGB cards, Identify and Reset buttons, and short address, fade time and groups
 * cards. Each card receives the same store, node, device and gear. The caller owns all slider
 * values and dialog flags as MutableState, so this content only reads and writes them. Each change
 * reaches the gear by launching a suspend store call in the given scope, so composition never
 * waits on it.
 */
package dk.mo2.commissioner.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dk.mo2.commissioner.model.DALIGear
import dk.mo2.commissioner.model.DiscoveredNode
import dk.mo2.commissioner.model.RDMDevice
import dk.mo2.commissioner.protocol.DALI
import dk.mo2.commissioner.vm.CommissionerStore
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shows the Kelvin value and its mired equivalent, a slider and preset buttons. While the slider
 * is dragged it only writes kelvinState, and one command goes to the gear when the drag ends; a
 * preset updates the state and sends its command at once.
 */
@Composable
private fun ColumnScope.ColourTemperatureCardContent(
    scope: CoroutineScope, store: CommissionerStore, node: DiscoveredNode, device: RDMDevice,
    current: DALIGear, kelvinState: MutableState<Float>,
) {
    Row(Modifier, verticalAlignment = Alignment.CenterVertically) {
        Text(
            "${kelvinState.value.roundToInt()} K",
            fontSize = 28.sp, fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.weight(1f))
        // Uses the same rounded value as the large readout, so both labels always describe the
        // same temperature.
        Text("${DALI.miredFromKelvin(kelvinState.value.roundToInt())} mired", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
    }
    // Compose counts steps as the positions strictly between the two ends. 75 steps plus both
    // endpoints gives 77 values, and 3800 K over 76 gaps is 50 K each, so 2700, 2750 … 6500 are
    // reachable.
    Slider(
        value = kelvinState.value,
        onValueChange = { kelvinState.value = it },
        valueRange = 2700f..6500f,
        steps = 75, // 50 K notches
        onValueChangeFinished = {
            scope.launch { setColourTempFromKelvin(store, node, device, current, kelvinState) }
        },
    )

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier) {
        for (k in listOf(2700, 3000, 4000, 5000, 6500)) {
            // The state is set before launching, so the slider and readout jump to the preset
            // without waiting for the store call to finish.
            OutlinedButton(
                onClick = {
                    kelvinState.value = k.toFloat()
                    scope.launch { setColourTempPreset(store, node, device, current, k) }
                },
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
            ) {
                KelvinLabel(k)(this)
            }
        }
    }
}

/**
 * Modifier order matters here. The caller's padding comes before the grey background, so nothing
 * is painted under it. The inner 16 dp padding comes after verticalScroll, so it scrolls with the
 * content instead of staying fixed.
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
            // deviceType is null until it has been read from the gear, so a placeholder text is
            // shown in place of the type name.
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
    // The colour cards appear only when the caller's flags allow them; the light card is always
    // shown.
    if (supportsTc) Card("Colour Temperature") { ColourTemperatureCardContent(scope, store, node, device, gear, kelvin) }
    if (supportsRgb) Card("Colour (RGB)") { ColourRgbCardContent(scope, store, node, device, gear, red, green, blue) }

    Row(
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both actions address the gear through the node and the device's UID and are launched
        // without waiting, so repeated taps start repeated calls.
        BigActionButton(
            "Identify",
            Icons.Filled.AutoFixHigh,
            Color(0xFFFBC02D),
            Modifier.weight(1f),
        ) { scope.launch { store.identify(node, device.uid, gear) } }
        BigActionButton(
            "Reset",
            Icons.Filled.RestartAlt,
            Color(0xFFE53935),
            Modifier.weight(1f),
        ) { scope.launch { store.reset(node, device.uid, gear) } }
    }

    // The short address and groups cards only ever set their flags to true; nothing here sets them
    // back.
    Card("Short Address") { ShortAddressCardContent(showPicker, gear) }
    Card("Fade Time") { FadeTimeCardContent(gear, scope, store, node, device) }
    Card("Groups") { GroupsCardContent(showGroups, gear) }
}

/** Red, green and blue sliders; Apply sends the three levels to the gear as one colour. */
@Composable
private fun ColumnScope.ColourRgbCardContent(
    scope: CoroutineScope, store: CommissionerStore, node: DiscoveredNode, device: RDMDevice,
    current: DALIGear, red: MutableState<Float>, green: MutableState<Float>, blue: MutableState<Float>,
) {
    // Moving these sliders only updates the three states; nothing reaches the gear until Apply is
    // pressed.
    ColourSlider("R", red.value, Color.Red) { red.value = it }
    ColourSlider("G", green.value, Color.Green) { green.value = it }
    ColourSlider("B", blue.value, Color.Blue) { blue.value = it }
    Button(
        onClick = {
            scope.launch {
                // Slider floats are rounded to whole levels: 127.6 becomes 128 and 127.4 becomes
                // 127.
                store.setColour(node, device.uid, current, red.value.roundToInt(), green.value.roundToInt(), blue.value.roundToInt())
            }
        },
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Apply colour") }
}

/** The gear's short address; tapping the row opens the address picker. */
@Composable
private fun ColumnScope.ShortAddressCardContent(showPicker: MutableState<Boolean>, current: DALIGear) {
    // The whole row is clickable, not just the number, and a tap only raises showPicker.
    Row(Modifier.fillMaxWidth().clickable { showPicker.value = true }, verticalAlignment = Alignment.CenterVertically) {
        Text("${current.shortAddress}", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.weight(1f))
        Text("Tap to change", color = Color.Gray)
    }
}

/** The gear's fade time; tapping the row offers the 16 fade-time values. */
@Composable
private fun ColumnScope.FadeTimeCardContent(
    current: DALIGear, scope: CoroutineScope, store: CommissionerStore, node: DiscoveredNode, device: RDMDevice,
) {
    // Unlike the hoisted states, menu visibility is local to this card.
    var open by remember { mutableStateOf(false) }
    // The Box anchors the dropdown menu to the row it opens from.
    Box {
        Row(Modifier.fillMaxWidth().clickable { open = true }, verticalAlignment = Alignment.CenterVertically) {
            // A null fadeTime means the value has not been read yet.
            Text(current.fadeTime?.let { DALI.fadeTimeLabel(it) } ?: "Not read", fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            Text("Tap to change", color = Color.Gray)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Offers every value from 0 to 15; each item closes the menu before launching
            // setFadeTime with its number.
            for (n in 0..15) {
                DropdownMenuItem(
                    text = { Text("$n: ${DALI.fadeTimeLabel(n)}") },
                    onClick = { open = false; scope.launch { store.setFadeTime(node, device.uid, current, n) } },
                )
            }
        }
    }
}
