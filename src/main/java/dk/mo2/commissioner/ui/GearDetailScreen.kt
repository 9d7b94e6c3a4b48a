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
    // This list is empty until the store holds gears for this bus, and the passed-in gear is used
    // in the meantime.
    val liveGears = gearsByBus[store.busKey(node, device.uid)] ?: emptyList()
    val scope = rememberCoroutineScope()
    // The lookup is by gearID rather than short address, so the screen keeps following this gear
    // after it is re-addressed.
    val g = liveGears.firstOrNull { it.gearID == gear.gearID } ?: gear
    // These slider values start at fixed defaults and are not read from the gear. Apply sends
    // whatever the slider shows.
    var level by remember { mutableStateOf(128f) }
    var temp by remember { mutableStateOf(4000f) }
    var showAddress by remember { mutableStateOf(false) }
    var showGroups by remember { mutableStateOf(false) }
    var r by remember { mutableStateOf(255f) }; var gr by remember { mutableStateOf(255f) }
    var b by remember { mutableStateOf(255f) }

    // Refresh this gear's data once per gear.
    LaunchedEffect(gear.gearID) {
        store.refreshGear(node, device.uid, gear)
    }

    // Use the gear's reported colour features when known; otherwise assume RGBWAF only for device type 8.
    val supportsTc = g.colourFeatures?.let { DALI.supportsTc(it) } ?: false
    val supportsRGBWAF = g.colourFeatures?.let { DALI.supportsRGBWAF(it) } ?: (g.deviceType == 8)

    Scaffold(
        topBar = { TopAppBar(
            title = { Text("Gear ${g.shortAddress}") },
            navigationIcon = {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
            }
        ) },
    ) { inner ->
        Column(Modifier.padding(inner).fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
               verticalArrangement = Arrangement.spacedBy(16.dp)) {

            Card("CONTROL") {
                Text("Light level ${level.roundToInt()}")
                Slider(value = level, onValueChange = { level = it }, valueRange = 0f..255f)
                // The slider range is 0..255, so the rounded level is always 0..255.
                Button(onClick = { scope.launch { gearCall(store, node, device, g) { send(DALI.DAPC(a = it, level = level.roundToInt())) } } },
                       modifier = Modifier.fillMaxWidth()) { Text("Apply") }
            }

            Card("COLOUR TEMPERATURE") {
                Text("${temp.roundToInt()} K")
                Slider(value = temp, onValueChange = { temp = it }, valueRange = 2700f..6500f)
                Button(onClick = {
                    val x = ((0xA9 + (1e6/temp.roundToInt()-222)/(370-222)*(255-0xA9)).roundToInt()).coerceIn(0,255)
                    scope.launch { gearCall(store, node, device, g) { send(DALI.SetTemporaryXCoord(a = it, coord = x)) } }
                }, enabled = supportsTc, modifier = Modifier.fillMaxWidth()) { Text("Apply") }
                if (!supportsTc) {
                    Text("No Tc feature reported on this device", color = Color.Gray, style = MaterialTheme.typography.labelSmall)
                }
            }

            Card("COLOUR (RGBWAF)") {
                ColourSlider("R", r, Color.Red)   { r = it }
                ColourSlider("G", gr, Color.Green) { gr = it }
                ColourSlider("B", b, Color.Blue)   { b = it }
                Button(onClick = {
                    scope.launch {
                        // These run one after another in a single coroutine, so the three
                        // temporary values are all sent before ActivateColour applies them. Moving
                        // the activate call earlier would apply only the values set up to that
                        // point.
                        gearCall(store, node, device, g) { send(DALI.SetTemporaryRGB(a = it, level = r.roundToInt())) }
                        gearCall(store, node, device, g) { send(DALI.SetTemporaryGreen(a = it, level = gr.roundToInt())) }
                        gearCall(store, node, device, g) { send(DALI.SetTemporaryBlue(a = it, level = b.roundToInt())) }
                        gearCall(store, node, device, g) { send(DALI.ActivateColour(a = it)) }
                    }
                }, enabled = supportsRGBWAF, modifier = Modifier.fillMaxWidth()) { Text("Apply") }
                if (!supportsRGBWAF) {
                    Text("No RGB feature reported on this device",
                         color = Color.Gray, style = MaterialTheme.typography.labelSmall)
                }
            }

            Card("COMMISSIONING") {
                LightButton(text = "Query all", icon = Icons.Default.Search, color = Color(0xFF007AFF)) {
                    scope.launch { gearCall(store, node, device, g) { send(DALI.Query(a = it, cmd = DALI.QUERY_STATUS)) } }
                }
                Spacer(Modifier.height(8.dp))
                LightButton(text = "Set address", icon = Icons.Default.Edit, color = Color(0xFF5856D6)) {
                    showAddress = true
                }
                Spacer(Modifier.height(8.dp))
                LightButton(text = "Groups", icon = Icons.Default.AccountBox, color = Color(0xFF007AFF)) {
                    showGroups = true
                }
                Spacer(Modifier.height(8.dp))
                LightButton(text = "Blink", icon = Icons.Default.NotificationsActive, color = Color(0xFFFF9500)) {
                    scope.launch {
                        // Three on/off cycles at 180 ms per step take about 1.08 s. The last level
                        // sent is 30, so the gear stays at 30 afterwards.
                        for (lvl in listOf(254, 30, 254, 30, 254, 30)) {
                            gearCall(store, node, device, g) { send(DALI.DAPC(a = it, level = lvl)) }
                            kotlinx.coroutines.delay(180)
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                LightButton(text = "Store DTR0", icon = Icons.Default.CheckCircle, color = Color(0xFF34C759)) {
                    scope.launch {
                        // Only the low byte of the gearID's least significant bits is kept, so
                        // dtr0 is always 0..255 and toUByte cannot wrap.
                        val dtr0 = (g.gearID.leastSignificantBits and 0xFF).toInt()
                        // The three frames go out as one compound frame in this order: the raw
                        // value frame, then STORE_DTR, then QUERY_ACTUAL_LEVEL to read the level
                        // back.
                        gearCall(store, node, device, g) { send(
                            dk.mo2.commissioner.protocol.CompoundFrame(listOf(
                                dk.mo2.commissioner.protocol.RawFrame(0x03u, dtr0.toUByte()),
                                dk.mo2.commissioner.protocol.Addressed(it, DALI.STORE_DTR.toUByte()),
                                dk.mo2.commissioner.protocol.Addressed(it, DALI.QUERY_ACTUAL_LEVEL.toUByte()),
                            ))
                        ) }
                    }
                }
            }
        }
    }
    // Both callbacks close the dialog before the address change starts, so the dialog cannot
    // trigger a second change while the first is still running.
    if (showAddress) {
        AddressPickerDialog(
            shortAddress = g.shortAddress,
            usedAddresses = store.usedAddresses(node, device.uid),
            onDismiss = { showAddress = false },
            onAddressSelected = {
                showAddress = false
                scope.launch { setShortAddress(store, node, device, g, it) }
            },
            onAddressConfirmed = {
                showAddress = false
                scope.launch { setShortAddress(store, node, device, g, it) }
            },
        )
    }
    // onConfirm does not close the dialog, so several groups can be joined or left before it is
    // dismissed.
    if (showGroups) {
        GroupPickerDialog(
            groups = g.groups,
            onDismiss = { showGroups = false },
            onConfirm = { group, join ->
                scope.launch { setGroup(store, node, device, g, group, join) }
            },
        )
    }
}

@Composable
fun Card(title: String, content: @Composable ColumnScope.() -> Unit) {
    // clip comes before background so the white fill gets the rounded corners. The padding comes
    // last so the content sits inside the fill.
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Color.White).padding(16.dp)) {
        Text(title.uppercase(), color = Color.Gray, style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.height(12.dp))
        content()
    }
}

@Composable
private fun LightButton(text: String, icon: ImageVector, color: Color, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // clickable comes after clip, so the press ripple stays within the rounded shape.
    Column(
        modifier = modifier.clip(RoundedCornerShape(14.dp)).background(color.copy(alpha = 0.12f)).clickable { onClick() }.height(56.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, null, Modifier.size(20.dp), color)
        Text(text, color = color, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
private fun BigActionButton(text: String, icon: ImageVector, color: Color, modifier: Modifier = Modifier, onClick: () -> Unit) {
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

@Composable
private fun ColourSlider(label: String, value: Float, color: Color, onValueChange: (Float) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.width(18.dp), color = color, fontWeight = FontWeight.Bold)
        // weight(1f) gives the slider whatever width is left beside the fixed 18 dp label and 32
        // dp value.
        Slider(value = value, onValueChange = onValueChange, valueRange = 0f..255f, modifier = Modifier.weight(1f).padding(horizontal = 8.dp))
        Text(value.roundToInt().toString(), modifier = Modifier.width(32.dp), color = Color.Gray, fontFamily = FontFamily.Monospace)
    }
}
