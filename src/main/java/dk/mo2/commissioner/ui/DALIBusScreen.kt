/*
 * Shows the DALI control gear of one bus as a grid of cards and drives bus work from it. The grid
 * reads the per-bus gear list and status flows from CommissionerStore. Taps either launch store
 * actions in a coroutine scope tied to the screen or set local state that opens a dialog. The
 * install, reload, readdress and group dialogs are all driven by that local state; each closes
 * itself before its action is launched. While commissioning or masterdata work runs, an overlay
 * covers the grid, and a bottom banner then keeps the last masterdata status visible.
 */
package dk.mo2.commissioner.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import dk.mo2.commissioner.model.DALIGear
import dk.mo2.commissioner.model.DiscoveredNode
import dk.mo2.commissioner.model.MasterCompare
import dk.mo2.commissioner.model.RDMDevice
import dk.mo2.commissioner.vm.CommissionerStore

import kotlinx.coroutines.launch

// Lists the DALI control gear of one bus of an RDM device, with dialogs for a new installation,
// masterdata reload, readdressing and group assignment.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DALIBusScreen(
    store: CommissionerStore,
    node: DiscoveredNode,
    device: RDMDevice,
    onBack: () -> Unit,
    onOpen: (DALIGear) -> Unit,
) {
    val gearsAll by store.gearsByBus.collectAsState()
    // The map is keyed by store.busKey for this node and device UID; a bus with no entry yet
    // counts as having no gears, so the empty state appears until a scan fills it.
    val gears = gearsAll[store.busKey(node, device.uid)] ?: emptyList()
    val scanning by store.scanningBus.collectAsState()
    val channel by store.channel.collectAsState()
    val commissioning by store.commissioning.collectAsState()
    val commissionStatus by store.commissionStatus.collectAsState()
    val masterBusy by store.masterBusy.collectAsState()
    val masterStatus by store.masterStatus.collectAsState()
    val scope = rememberCoroutineScope()
    // The MutableState object itself is kept, not just the delegated var, so it can be handed to
    // DALIBusTopBarActions; that composable can open the dialog by writing the same state that
    // showInstall reads.
    val installDialog = remember { mutableStateOf(false) }
    var showInstall by installDialog
    val reloadDialog = remember { mutableStateOf(false) }
    var showReload by reloadDialog
    val lastError by store.lastError.collectAsState()
    var readdressGear by remember { mutableStateOf<DALIGear?>(null) }
    var groupsGear by remember { mutableStateOf<DALIGear?>(null) }

    // A non-null readdressGear is what shows the picker. Both callbacks clear it before launching,
    // so the dialog closes at once, and the gear g captured at tap time stays the target even if a
    // rescan replaces the list.
    readdressGear?.let { g ->
        AddressPickerDialog(g.shortAddress, store.usedAddresses(node, device.uid),
            onDismiss = { readdressGear = null },
            onReassign = { t -> readdressGear = null; scope.launch { applyShortAddress(store, node, device, g, t) } },
            onSwap = { t -> readdressGear = null; scope.launch { swapShortAddress(store, node, device, g, t) } })
    }
    // Unlike the address picker, toggling a group does not clear groupsGear, so the dialog stays
    // open and several groups can be toggled in a row. Each toggle launches its own coroutine.
    groupsGear?.let { g ->
        GroupPickerDialog(g.groups, onDismiss = { groupsGear = null },
            onToggle = { gi, on -> scope.launch { applyGroup(store, node, device, g, gi, on) } })
    }

    // Confirming closes the dialog first and then launches the reload, so the overlay driven by
    // masterBusy is what shows progress, not this dialog.
    if (showReload) {
        AlertDialog(
            onDismissRequest = { showReload = false },
            confirmButton = { TextButton(onClick = { showReload = false; scope.launch { reloadMasterdataAction(store, node, device) } }) { Text("Reload") } },
            dismissButton = { TextButton(onClick = { showReload = false }) { Text("Cancel") } },
            title = { Text("Reload masterdata — bus $channel?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Compares the live bus with the installation masterdata and lets you push the installed state to the gears that have drifted (changed DT/SHD parameters). Gear with no install yet are only reported; duplicates are blocked.")
                }
            },
        )
    }
    if (showInstall) {
        AlertDialog(
            onDismissRequest = { showInstall = false },
            confirmButton = {
                Button(
                    onClick = {
                        showInstall = false
                        scope.launch { store.commissionBus(node, device.uid, true); reloadMasterdataAction(store, node, device) }
                    },
                ) { Text("Install") }
            },
            dismissButton = {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // This path rescans the live bus without the install flag, which is why the
                    // dialog text says it writes no masterdata.
                    TextButton(onClick = { showInstall = false; scope.launch { scanBusAction(store, node, device) } }) { Text("Read gears") }
                    TextButton(onClick = { showInstall = false }) { Text("Cancel") }
                }
            },
            title = { Text("New DALI installation — bus $channel?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Replaces existing masterdata for all gears on this bus.")
                    Text("If you only changed DT/SHD parameters, use Reload masterdata instead (leaves non-gears and ambiguous cases untouched). \"Read gears\" only refreshes the live bus state for the grid and writes no masterdata.",
                        color = Color.Gray, style = MaterialTheme.typography.bodySmall)
                }
            },
        )
    }

    // The title is left empty. The top bar actions get the raw State objects for masterBusy,
    // commissioning and scanningBus and the two dialog states, so they can disable themselves and
    // open the dialogs.
    Scaffold(topBar = { TopAppBar(
        title = { },
        navigationIcon = { BackButton(onBack) },
        actions = {
            DALIBusTopBarActions(store, scope, node, device, reloadDialog, store.masterBusy.collectAsState(),
                store.commissioning.collectAsState(), store.scanningBus.collectAsState(), installDialog)
        },
    ) }) { pv ->
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The empty state needs both conditions. During a scan with no gears yet, the grid
            // branch is shown with only its header rows, so the user does not see "No Gears Found"
            // mid-scan.
            if (gears.isEmpty() && !scanning) {
                Column(Modifier.fillMaxSize().padding(pv).padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Filled.Lightbulb, null, modifier = Modifier.size(48.dp), tint = Color.Gray)
                    Spacer(Modifier.height(12.dp))
                    Text("No Gears Found", style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(4.dp))
                    Text("Scan bus $channel for addressed DALI control gear.", color = Color.Gray, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(16.dp))
                    Button(onClick = { scope.launch { scanBusAction(store, node, device) } }) { Text("Scan Bus") }
                }
            } else {
                CardGrid(Modifier.fillMaxSize().padding(pv)) {
                    // GridItemSpan(2) makes the header, error and all-gear rows span two columns
                    // of the grid instead of sitting in a single cell beside a gear card.
                    item(span = { GridItemSpan(2) }) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text("DALI gear lights", style = MaterialTheme.typography.titleMedium)
                            Spacer(Modifier.weight(1f))
                            TextButton(onClick = { scope.launch { scanBusAction(store, node, device) } }) { Text("Read gears") }
                        }
                    }
                    // The error row exists only while lastError is non-null, so it takes no space
                    // when there is no error.
                    lastError?.let { item(span = { GridItemSpan(2) }) { Text(it, color = Color(0xFFE53935)) } }
                    item(span = { GridItemSpan(2) }) { AllGearLightButtons(scope, store, node, device) }
                    // Keying by gearID keeps each card's identity across rescans even when the
                    // list order or short addresses change.
                    items(gears, key = { it.gearID }) { g ->
                        GearCard(g,
                            onOff = { scope.launch { turnOffGear(store, node, device, g) } },
                            onMax = { scope.launch { store.lightMax(node, device.uid, g) } },
                            onAddress = { readdressGear = g },
                            onGroups = { groupsGear = g },
                            onOpen = { onOpen(g) })
                    }
                }
            }
            // This is drawn after the content in the same Box, so it overlays the grid for the
            // whole install, reload or commissioning run, and takes every touch meant for it.
            if (commissioning || masterBusy) {
                // The padding(pv) keeps the dim layer below the top bar, so the back button and
                // actions stay visible above it.
                Box(Modifier.fillMaxSize().padding(pv).background(Color.Black.copy(alpha = 0.5f)).pointerInput(Unit) {}, contentAlignment = Alignment.Center) {
                    Surface(shape = MaterialTheme.shapes.large, tonalElevation = 6.dp) {
                        Column(Modifier.padding(horizontal = 32.dp, vertical = 20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            CircularProgressIndicator()
                            Spacer(Modifier.height(12.dp))
                            // The elvis applies only in the else branch. For example, with
                            // commissioning false and masterStatus null, the text is the preparing
                            // message; with commissioning true and commissionStatus null, it is an
                            // empty string.
                            Text(if (commissioning) commissionStatus.orEmpty() else masterStatus ?: "Preparing DALI bus \u2026")
                            Spacer(Modifier.height(4.dp))
                            Text("Bus $channel", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
            // This banner takes over once masterBusy goes false and stays as long as masterStatus
            // is non-null. It has no pointer handling, so the grid under it stays usable.
            if (!masterBusy && masterStatus != null) {
                Box(Modifier.fillMaxSize().padding(pv), contentAlignment = Alignment.BottomCenter) {
                    Surface(modifier = Modifier.padding(bottom = 12.dp), shape = MaterialTheme.shapes.extraLarge, tonalElevation = 3.dp) {
                        Text(masterStatus ?: "", modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp), textAlign = TextAlign.Center)
                    }
                }
            }
        }
    }
}

// Card for one gear: device type badge, tappable group grid and address, Off/Max buttons and a
// full-width button below. Gear that drifted from the masterdata gets a tinted border and fill.
@Composable
private fun GearCard(
    gear: DALIGear,
    onOff: () -> Unit,
    onMax: () -> Unit,
    onAddress: () -> Unit,
    onGroups: () -> Unit,
    onOpen: () -> Unit,
) {
    // Only DRIFT changes the look; every other MasterCompare value renders as a plain card.
    val drift = gear.compare == MasterCompare.DRIFT
    val driftColor = Color(0xFFA37D0D)
    // The order sets the layering. The border is added only when the gear has drifted. The tinted
    // fill uses the same 16 dp corner as the border, and padding comes last so the content sits
    // inside both.
    Column(
        modifier = Modifier.fillMaxWidth().glassCard().then(if (drift) Modifier.border(2.5.dp, driftColor, RoundedCornerShape(16.dp)) else Modifier).background(if (drift) driftColor.copy(alpha = 0.16f) else Color.Transparent, RoundedCornerShape(16.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            DeviceTypeBadge(gear.deviceType, 34.dp)
            Spacer(Modifier.weight(1f))
            // The whole group grid is a single tap target that opens the group dialog, not one
            // target per group cell.
            Box(Modifier.clickable { onGroups() }) {
                GroupGrid(gear.groups)
            }
            Spacer(Modifier.weight(1f))
            // The short address is drawn as a number and doubles as the tap target for the
            // readdress picker.
            Text(
                gear.shortAddress.toString(),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.clickable { onAddress() },
            )
        }
        // Off/Max share the row width at a fixed height.
        Row(Modifier.fillMaxWidth().height(64.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            GearLightButton("Off", Color.LightGray, onClick = onOff, modifier = Modifier.weight(1f).fillMaxHeight())
            GearLightButton("Max", Color(0xFFFF9800), onClick = onMax, modifier = Modifier.weight(1f).fillMaxHeight())
        }
        // The button fills the width, so the Gear Info target spans the whole card below the
        // Off/Max row.
        TextButton(onClick = onOpen, modifier = Modifier.fillMaxWidth()) {
            Text("Gear Info", style = MaterialTheme.typography.labelMedium)
        }
    }
}

// Tinted rounded button with semibold text in the tint colour; the caller supplies the sizing modifier.
@Composable
fun GearLightButton(title: String, color: Color, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Clipping comes before background and clickable so both the fill and the press ripple follow
    // the rounded corners. The vertical padding is applied after clickable, so it still counts as
    // part of the tap area.
    Box(modifier.clip(RoundedCornerShape(12.dp)).background(color.copy(alpha = 0.16f)).clickable(onClick = onClick).padding(vertical = 10.dp), contentAlignment = Alignment.Center) {
        Text(title, fontWeight = FontWeight.SemiBold, color = color)
    }
}
