/*
 * Shows the DMX fixtures found behind one RDM device on a discovered node, and lets the user scan
 * for them, change a fixture's address or personality, and rename it. DMXFixturesScreen reads the
 * fixture lists, the scanning flag and the status text from the store's state flows, then picks
 * this device's list using the store's key. It holds, for each of three dialogs, the fixture that
 * dialog is editing, if any. Setting one of those states shows its dialog; confirming clears it
 * and launches the matching action in a coroutine scope tied to the composition. DMXCard draws one
 * fixture and reports taps through callbacks, while DMXAddressDialog and ValueDialog are slider
 * pickers that hand the chosen whole number to onSet.
 */
package dk.mo2.commissioner.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import dk.mo2.commissioner.model.DMXFixture
import dk.mo2.commissioner.model.DiscoveredNode
import dk.mo2.commissioner.model.RDMDevice
import dk.mo2.commissioner.vm.CommissionerStore
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * The opt-in covers the experimental Material 3 API used here by TopAppBar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DMXFixturesScreen(
    store: CommissionerStore,
    node: DiscoveredNode,
    device: RDMDevice,
    onBack: () -> Unit,
    onOpen: (DMXFixture) -> Unit,
) {
    val dmxByBus by store.dmxByBus.collectAsState()
    val scanning by store.scanningDMX.collectAsState()
    val status by store.dmxStatus.collectAsState()
    // A missing entry for this node and device gives an empty list, so the screen falls back to
    // its empty state instead of failing.
    val fixtures = dmxByBus[store.dmxKey(node, device.uid)].orEmpty()
    val scope = rememberCoroutineScope()
    // This single flag gates every edit tap on every card.
    val canCommission = store.canCommission
    // Each of these three states holds the fixture its dialog is editing, and null means that
    // dialog is closed; remember keeps them across recompositions but not across configuration
    // changes.
    var addrFx by remember { mutableStateOf<DMXFixture?>(null) }
    var persFx by remember { mutableStateOf<DMXFixture?>(null) }
    var renameFx by remember { mutableStateOf<DMXFixture?>(null) }

    // Keyed on the node's IP, so the transport is prepared on entry and again only if the IP
    // changes, never on plain recomposition.
    LaunchedEffect(node.ip) { store.prepareTransport(node) }

    // The dialog opens at the fixture's current address and footprint, using 1 when either is
    // unknown; the state is cleared before launching so the dialog closes at once while the action
    // runs.
    addrFx?.let { fx ->
        DMXAddressDialog(fx.dmxAddress ?: 1, fx.footprint ?: 1, onDismiss = { addrFx = null }, onSet = {
            addrFx = null
            scope.launch { SetDmxAddressAction(store, node, device, fx, it).run() }
        })
    }
    persFx?.let { fx ->
        val max = maxOf(1, fx.personalityCount ?: 1)
        ValueDialog("Personality", 1, max, fx.personality ?: 1, onDismiss = { persFx = null }, onSet = {
            persFx = null
            scope.launch { setDmxPersonality(store, node, device, fx, it) }
        })
    }
    renameFx?.let { fx ->
        var text by remember { mutableStateOf(fx.label) }
        AlertDialog(
            onDismissRequest = { renameFx = null },
            confirmButton = { TextButton(onClick = { renameFx = null; scope.launch { store.setDMXLabel(node, device.uid, fx, text) } }) { Text("Save") } },
            dismissButton = { TextButton(onClick = { renameFx = null }) { Text("Cancel") } },
            title = { Text("Rename fixture") },
            text = { OutlinedTextField(value = text, onValueChange = { text = it.take(32) }, singleLine = true, label = { Text("Label") }) },
        )
    }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text("DMX Fixtures") },
            navigationIcon = { BackButton(onBack) },
            actions = {
                TopBarActions(scope, store, node, device, store.scanningDMX.collectAsState())
            },
        )
    }) { inner ->
        Box(Modifier.fillMaxSize()) {
            // The empty state shows only when nothing is listed and no scan is running; during a
            // scan the grid stays in place beneath the overlay, even if it is empty.
            if (fixtures.isEmpty() && !scanning) {
                Column(
                    Modifier.fillMaxSize().padding(inner).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    Icon(Icons.Filled.Lightbulb, null, Modifier.size(48.dp), tint = Color.Gray)
                    Spacer(Modifier.height(12.dp))
                    Text("No DMX Fixtures", style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(16.dp))
                    Button(onClick = { scope.launch { scanDmx(store, node, device) } }) { Text("Scan for DMX Fixtures") }
                }
            } else {
                CardGrid(Modifier.fillMaxSize().padding(inner)) {
                    // Items are keyed by the fixture UID's id, so each card follows its fixture
                    // when the list changes order.
                    items(fixtures.size, key = { fixtures[it].uid.id }) { index ->
                        val fx = fixtures[index]
                        DMXCard(
                            fixture = fx,
                            canEdit = canCommission,
                            onAddress = { addrFx = fx },
                            onPersonality = { persFx = fx },
                            onRename = { renameFx = fx },
                            onDetails = { onOpen(fx) },
                        )
                    }
                }
            }
            // Drawn after the content in the same Box, so it sits on top; the dimmed layer covers
            // the padded content area but leaves the top bar uncovered.
            if (scanning) {
                Box(Modifier.fillMaxSize().padding(inner).background(Color.Black.copy(alpha = 0.5f)), contentAlignment = Alignment.Center) {
                    Surface(shape = MaterialTheme.shapes.large, tonalElevation = 6.dp) { ScanStatus(status) }
                }
            }
        }
    }
}

/** Spinner with the scan's progress text, shown over the grid while a scan runs. */
@Composable
private fun ScanStatus(status: String?) {
    Column(Modifier.padding(horizontal = 32.dp, vertical = 20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        CircularProgressIndicator()
        Spacer(Modifier.height(12.dp))
        // A generic text shows until the store provides a status message.
        Text(status ?: "Scanning…")
    }
}

/**
 * The name row opens rename, the address column opens the address dialog, the personality chip
 * opens the picker, and the button opens details; all taps except Details are inert when canEdit
 * is false.
 */
@Composable
private fun DMXCard(
    fixture: DMXFixture,
    canEdit: Boolean,
    onAddress: () -> Unit,
    onPersonality: () -> Unit,
    onRename: () -> Unit,
    onDetails: () -> Unit,
) {
    // The label wins when non-empty; otherwise the model number is shown as four-digit hex, e.g.
    // 10 gives "Model 0x000A", and with no model a generic name is used.
    val name = if (fixture.label.isNotEmpty()) fixture.label else fixture.deviceModel?.let { "Model 0x%04X".format(it) } ?: "DMX Fixture"
    // A null count is treated as 0, so the chip is only tappable when more than one personality is
    // known and editing is allowed.
    val canPick = canEdit && (fixture.personalityCount ?: 0) > 1
    Column(
        Modifier.fillMaxWidth().defaultMinSize(minHeight = 160.dp).glassCard().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(Modifier.clickable(enabled = canEdit, onClick = onRename), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(Icons.Filled.Lightbulb, null, tint = MaterialTheme.colorScheme.primary)
            Text(name, Modifier.weight(1f), maxLines = 2, style = MaterialTheme.typography.titleSmall)
            if (canEdit) Icon(Icons.Filled.Edit, null, Modifier.size(14.dp), tint = Color.Gray)
        }
        Text(fixture.uid.description, style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace, color = Color.Gray, maxLines = 1)
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
            Column(Modifier.clickable(enabled = canEdit, onClick = onAddress), horizontalAlignment = Alignment.Start) {
                Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text("DMX", style = MaterialTheme.typography.labelSmall, color = Color.Gray)
                    Text(fixture.dmxAddress?.toString() ?: "—", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                }
                // The range line appears only when both values are known, e.g. address 10 with
                // footprint 6 gives "ch 10..15 (6)".
                fixture.dmxAddress?.let { addr ->
                    fixture.footprint?.let { fp ->
                        Text("ch $addr..${addr + fp - 1} ($fp)", style = MaterialTheme.typography.labelSmall, color = Color.Gray)
                    }
                }
            }
            Spacer(Modifier.weight(1f))
            Column(
                Modifier.clip(RoundedCornerShape(8.dp)).background(Color.Gray.copy(alpha = 0.12f)).clickable(enabled = canPick, onClick = onPersonality).padding(horizontal = 8.dp, vertical = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("pers", style = MaterialTheme.typography.labelSmall, color = Color.Gray)
                // Shows "3/8" when both the personality and the count are known, "3" without a
                // count, and a dash without a personality.
                Text(fixture.personality?.let { "$it" + (fixture.personalityCount?.let { "/$it" } ?: "") } ?: "—", style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
            }
        }
        // The weighted spacer pushes Details to the card's bottom when the 160 dp minimum height
        // leaves spare room.
        Spacer(Modifier.weight(1f))
        GearLightButton("Details", color = MaterialTheme.colorScheme.primary, modifier = Modifier.fillMaxWidth(), onClick = onDetails)
    }
}

/**
 * A slider picks a start channel that keeps the whole footprint inside one universe, and the
 * rounded start is returned through onSet.
 */
@Composable
fun DMXAddressDialog(addr: Int, footprint: Int, onDismiss: () -> Unit, onSet: (Int) -> Unit) {
    // Highest start channel that still fits the whole footprint into a 512-channel universe
    val maxStart = maxOf(1, 512 - maxOf(0, footprint - 1))
    // The stored address is clamped into 1..maxStart, e.g. footprint 6 gives maxStart 507, so
    // address 510 opens at 507; footprints of 0 or less still allow 512, and footprints over 512
    // pin the range to 1..1.
    var value by remember { mutableStateOf(addr.coerceIn(1, maxStart).toFloat()) }
    // The slider moves in floats, and rounding here gives the whole channel that is both displayed
    // and sent, so the label and Set always agree.
    val startCh = value.roundToInt()
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = MaterialTheme.shapes.large, tonalElevation = 6.dp) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Text(text = "DMX Address", style = MaterialTheme.typography.titleMedium)
                // The end channel is start plus footprint minus one, e.g. start 507 with footprint
                // 6 ends at 512.
                Text(text = "start u1  ch $startCh..${startCh + footprint - 1}  · $footprint ch", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Slider(value = value, onValueChange = { value = it }, valueRange = 1f..maxStart.toFloat())
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = onDismiss) { Text("Cancel") }
                    Spacer(Modifier.width(8.dp))
                    Button(onClick = { onSet(startCh) }) { Text("Set") }
                }
            }
        }
    }
}

@Composable
fun ValueDialog(title: String, min: Int, max: Int, value: Int, onDismiss: () -> Unit, onSet: (Int) -> Unit) {
    // coerceIn throws if min exceeds max, so callers must pass a valid range; an out-of-range
    // current value opens at the nearest bound.
    var v by remember { mutableStateOf(value.coerceIn(min, max).toFloat()) }
    // Rounding the float slider position gives the integer that is both shown and passed to onSet.
    val vi = v.roundToInt()
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = MaterialTheme.shapes.large, tonalElevation = 6.dp) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text("$vi", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                Slider(value = v, onValueChange = { v = it }, valueRange = min.toFloat()..max.toFloat())
                Row(horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    TextButton(onDismiss) { Text("Cancel") }
                    Spacer(Modifier.width(8.dp))
                    Button({ onSet(vi) }) { Text("Set") }
                }
            }
        }
    }
}
