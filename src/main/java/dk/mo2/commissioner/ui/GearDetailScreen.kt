/*
 * Shows and drives one DALI control gear reached through an RDM device on a discovered node.
 * GearDetailScreen reads the gear's live copy from the store's gearsByBus flow, asks the store to
 * refresh it, and hands slider values and dialog flags to GearDetailContent as shared MutableState
 * holders. The address and group dialogs are drawn after the Scaffold when their flags are set,
 * and their callbacks launch suspend helpers on the screen's coroutine scope. Card, LightButton,
 * BigActionButton and ColourSlider are the styled pieces the screen's content builds on.
 */
package dk.mo2.commissioner.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AccountBox
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dk.mo2.commissioner.model.DALIGear
import dk.mo2.commissioner.model.DiscoveredNode
import dk.mo2.commissioner.model.RDMDevice
import dk.mo2.commissioner.protocol.DALI
import dk.mo2.commissioner.vm.CommissionerStore
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GearDetailScreen(
    store: CommissionerStore,
    node: DiscoveredNode, device: RDMDevice, gear: DALIGear,
    onBack: () -> Unit,
) {
    // Show the live copy of this gear from the store, falling back to the one passed in.
    val gearsByBus by store.gearsByBus.collectAsState()
    // If the store has no entry for this node and device pair, the list is empty and g falls back
    // to the gear passed in.
    val liveGears = gearsByBus[store.busKey(node, device.uid)] ?: emptyList()
    val scope = rememberCoroutineScope()
    // Matching on gearID rather than shortAddress means a store update that changes the short
    // address still resolves to this gear, so the title follows it.
    val g = liveGears.firstOrNull { it.gearID == gear.gearID } ?: gear
    // Slider values start at fixed values (128 level, 4000 colour temperature, 255 per channel),
    // not from g, and remember without keys keeps them across recompositions.
    val level = remember { mutableStateOf(128f) }
    val temp = remember { mutableStateOf(4000f) }
    // The MutableState objects are passed to GearDetailContent so it can open the dialogs, while
    // the delegated vars here read and clear the same state.
    val addressPicker = remember { mutableStateOf(false) }
    var showAddress by addressPicker
    val groupsPicker = remember { mutableStateOf(false) }
    var showGroups by groupsPicker
    val red = remember { mutableStateOf(255f) }; val green = remember { mutableStateOf(255f) }
    val blue = remember { mutableStateOf(255f) }
    val lastError by store.lastError.collectAsState()

    // Refresh this gear's data once per gear.
    LaunchedEffect(gear.gearID) {
        // The effect is keyed on the passed-in gear's ID, so it reruns only when the screen is
        // given a different gear and is cancelled when it leaves composition.
        store.refreshGear(node, device.uid, gear)
    }

    // Use the gear's reported colour features when known; otherwise assume RGBWAF only for device type 8.
    val supportsTc = g.colourFeatures?.let { DALI.supportsTc(it) } ?: false
    val supportsRGBWAF = g.colourFeatures?.let { DALI.supportsRGBWAF(it) } ?: (g.deviceType == 8)

    Scaffold(
        topBar = { TopAppBar(
            title = { Column { Text("Gear ${g.shortAddress}"); lastError?.let { Text(it, color = Color(0xFFE53935), style = MaterialTheme.typography.bodySmall) } } },
            navigationIcon = {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
            }
        ) },
    ) { inner ->
        GearDetailContent(inner, supportsTc, supportsRGBWAF, g, scope, store, node, device,
            level, temp, red, green, blue, addressPicker, groupsPicker)
    }
    // Each callback clears the flag before launching the action, so the dialog closes at once
    // whether or not the action later succeeds.
    if (showAddress) {
        AddressPickerDialog(
            address = g.shortAddress,
            used = store.usedAddresses(node, device.uid),
            onDismiss = { showAddress = false },
            onReassign = {
                showAddress = false
                scope.launch { applyShortAddress(store, node, device, g, it) }
            },
            onSwap = {
                showAddress = false
                scope.launch { swapShortAddress(store, node, device, g, it) }
            },
        )
    }
    // This dialog stays open across toggles, and each toggle launches its own coroutine using the
    // g captured at that recomposition.
    if (showGroups) {
        GroupPickerDialog(
            member = g.groups,
            onDismiss = { showGroups = false },
            onToggle = { group, join ->
                scope.launch { setGroupAction(store, node, device, g, group, join) }
            },
        )
    }
}

/**
 * The title is upper-cased and grey above a 12 dp gap, and content runs in the Column's scope so
 * callers can use weight and alignment modifiers.
 */
@Composable
fun Card(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Color.White).padding(16.dp)) {
        Text(title.uppercase(), color = Color.Gray, style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.height(12.dp))
        content()
    }
}

/**
 * Clipping comes before background and clickable so both the 12% tint fill and the click ripple
 * follow the rounded corners.
 */
@Composable
internal fun LightButton(label: String, icon: ImageVector, tint: Color, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Column(
        modifier = modifier.clip(RoundedCornerShape(14.dp)).background(tint.copy(alpha = 0.12f)).clickable { onClick() }.height(56.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, null, Modifier.size(20.dp), tint)
        Text(label, color = tint, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Larger variant of LightButton with a 15% fill and a 35% border in the same colour, both clipped
 * to an 18 dp rounded shape.
 */
@Composable
internal fun BigActionButton(text: String, icon: ImageVector, color: Color, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .background(color.copy(alpha = 0.15f))
            .border(1.dp, color.copy(alpha = 0.35f), RoundedCornerShape(18.dp))
            .clickable { onClick() }
            .height(96.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, null, Modifier.size(34.dp), color)
        Spacer(Modifier.height(8.dp))
        Text(text, color = color, style = MaterialTheme.typography.titleSmall)
    }
}

/**
 * The slider spans 0 to 255 and the readout rounds the float, so 127.6 shows as 128, and weight
 * lets the slider take the width left by the two fixed-width labels.
 */
@Composable
internal fun ColourSlider(label: String, value: Float, color: Color, onValueChange: (Float) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.width(18.dp), color = color, fontWeight = FontWeight.Bold)
        Slider(value = value, onValueChange = onValueChange, valueRange = 0f..255f, modifier = Modifier.weight(1f).padding(horizontal = 8.dp))
        Text(value.roundToInt().toString(), modifier = Modifier.width(32.dp), color = Color.Gray, fontFamily = FontFamily.Monospace)
    }
}
