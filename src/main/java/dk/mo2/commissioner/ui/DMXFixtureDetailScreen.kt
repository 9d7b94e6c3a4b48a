/*
 * Shows one DMX fixture reached through an RDM device on a discovered node, reads the fixture's
 * state from CommissionerStore and sends edits back through it. The shown fixture is looked up by
 * dmxKey and uid, so each write followed by a refresh updates the screen when the store publishes
 * new lists. Four boolean flags decide which dialog is open. Each confirm clears its flag and then
 * starts a coroutine that writes first and refreshes second. canCommission turns every editing
 * control on or off, and EditRow and InfoRow lay out the rows of the two cards.
 */
package dk.mo2.commissioner.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import dk.mo2.commissioner.model.DMXFixture
import dk.mo2.commissioner.model.DiscoveredNode
import dk.mo2.commissioner.model.RDMDevice
import dk.mo2.commissioner.vm.CommissionerStore
import kotlinx.coroutines.launch

/**
 * One DMX fixture's detail: live values and writable settings (DMX address,
 * personality, name, reset). The address and personality dialogs are bounded by
 * what the fixture itself reported (footprint / personality count).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DMXFixtureDetailScreen(
    store: CommissionerStore,
    node: DiscoveredNode,
    device: RDMDevice,
    fixture: DMXFixture,
    onBack: () -> Unit
) {
    // Maps a bus key to a list of fixtures. Collecting it here makes the screen recompose whenever
    // the store replaces those lists, which is how refreshed values reach the rows below.
    val allFixtures by store.dmxByBus.collectAsState()
    // Prefer the latest copy from the store, fall back to the one we were opened with.
    val current = allFixtures[store.dmxKey(node, device.uid)]?.find { it.uid == fixture.uid } ?: fixture
    // Coroutines launched from this scope are cancelled when the screen leaves composition, so a
    // write still pending at that moment does not finish.
    val scope = rememberCoroutineScope()
    // This one flag enables or disables the three edit rows, the identify switch and the reset
    // button together.
    val canCommission = store.canCommission
    // Local only: it starts off each time the screen is created and is never read back from the
    // fixture.
    var identify by remember { mutableStateOf(false) }
    var showAddress by remember { mutableStateOf(false) }
    var showPersonality by remember { mutableStateOf(false) }
    var showRename by remember { mutableStateOf(false) }
    var showReset by remember { mutableStateOf(false) }

    // A missing address or footprint falls back to 1, so the dialog always gets a number.
    if (showAddress) {
        DMXAddressDialog(
            addr = current.dmxAddress ?: 1,
            footprint = current.footprint ?: 1,
            onDismiss = { showAddress = false },
            onSet = { address ->
                showAddress = false
                scope.launch {
                    // The dialog closes before this runs, so the UI does not wait for the write.
                    // current is the copy captured when the dialog was confirmed.
                    store.setDMXAddress(node, device.uid, current, address)
                    store.refreshDMXFixture(node, device.uid, current) // refresh personality/footprint
                }
            }
        )
    }
    if (showPersonality) {
        // A missing count becomes 1, and maxOf keeps max at least 1. A reported count of 0 gives
        // the range 1..1, and a count of 4 gives 1..4.
        val count = current.personalityCount ?: 1
        ValueDialog(
            title = "Personality",
            min = 1,
            max = maxOf(1, count),
            value = current.personality ?: 1,
            onDismiss = { showPersonality = false },
            onSet = { personality ->
                showPersonality = false
                scope.launch {
                    // The refresh that follows reads back the fixture, so a personality change
                    // that alters the footprint or address becomes visible.
                    store.setDMXPersonality(node, device.uid, current, personality)
                    store.refreshDMXFixture(node, device.uid, current)
                }
            }
        )
    }
    if (showRename) {
        // This remember lives inside the if block, so the text state is dropped when the dialog
        // closes and each opening starts from the current label.
        var name by remember { mutableStateOf(current.label) }
        AlertDialog(
            onDismissRequest = { showRename = false },
            confirmButton = {
                TextButton(onClick = {
                    showRename = false
                    scope.launch {
                        // The name is sent as typed. The field's change handler keeps only the
                        // first 32 characters, so pasting 40 characters sends the first 32.
                        store.setDMXLabel(node, device.uid, current, name)
                        store.refreshDMXFixture(node, device.uid, current)
                    }
                }) { Text("Set") }
            },
            dismissButton = { TextButton(onClick = { showRename = false }) { Text("Cancel") } },
            title = { Text("Fixture name") },
            text = {
                OutlinedTextField(
                    name,
                    { name = it.take(32) },
                    label = { Text("≤32 chars (ACN)") },
                    singleLine = true
                )
            }
        )
    }
    // Confirmation is needed because the reset cannot be undone from this screen.
    if (showReset) {
        AlertDialog(
            onDismissRequest = { showReset = false },
            confirmButton = {
                TextButton(onClick = {
                    showReset = false
                    scope.launch {
                        // The refresh after the reset pulls back whatever defaults the fixture
                        // reports, which replaces the old address, personality and label in the
                        // store.
                        store.resetDMX(node, device.uid, current)
                        store.refreshDMXFixture(node, device.uid, current)
                    }
                }) { Text("Reset") }
            },
            dismissButton = { TextButton(onClick = { showReset = false }) { Text("Cancel") } },
            title = { Text("Reset fixture settings?") },
            text = { Text("Resets address, personality and name to factory defaults, and stops any identify.") }
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        // The label comes from the freshest copy, so a rename shows here once the
                        // refresh lands.
                        Text("Fixture ${current.label}")
                        // The uid is shown in monospace under the name to tell apart fixtures that
                        // share a label.
                        Text(
                            current.uid.toString(),
                            fontFamily = FontFamily.Monospace,
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                    }
                }
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier.padding(innerPadding).padding(16.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text("Live values", style = MaterialTheme.typography.titleSmall)
                    Spacer(Modifier.height(8.dp))
                    InfoRow("DMX start address", current.dmxAddress?.toString() ?: "?")
                    // A known personality with an unknown count shows as "2 / ?". An unknown
                    // personality shows only "?" no matter what the count is.
                    InfoRow("Personality", current.personality?.let { "$it / ${current.personalityCount ?: "?"}" } ?: "?")
                    InfoRow("Footprint", current.footprint?.toString() ?: "?")
                }
            }
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text("Settings", style = MaterialTheme.typography.titleSmall)
                    Text(
                        if (canCommission) "These write directly to the fixture."
                        else "Read-only — enter the code in Commission to write.",
                        color = Color.Gray,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Spacer(Modifier.height(4.dp))
                    // Same text as the live row. The dialog only opens when canCommission is true,
                    // because EditRow turns off its click handler otherwise.
                    EditRow("DMX start address", current.dmxAddress?.toString() ?: "?", enabled = canCommission, onClick = { showAddress = true })
                    EditRow("Personality", current.personality?.let { "$it / ${current.personalityCount ?: "?"}" } ?: "?", enabled = canCommission, onClick = { showPersonality = true })
                    EditRow("Name", current.label, enabled = canCommission, onClick = { showRename = true })
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("Identify", color = Color.Gray)
                        Spacer(Modifier.weight(1f))
                        // The switch shows the last value the user chose, not a value reported by
                        // the fixture.
                        Switch(
                            checked = identify,
                            enabled = canCommission,
                            onCheckedChange = { on ->
                                identify = on
                                scope.launch {
                                    // Each toggle sends the new state. The local flag has already
                                    // changed before the call, whatever its result.
                                    store.identifyDMX(node, device.uid, current, on)
                                }
                            }
                        )
                    }
                    Row(
                        modifier = Modifier.padding(top = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Opens the confirmation dialog instead of resetting directly.
                        OutlinedButton(
                            onClick = { showReset = true },
                            enabled = canCommission
                        ) { Text("Reset fixture…") }
                    }
                }
            }
        }
    }
}

/**
 * A row that opens an editor when tapped. enabled controls both whether the click is accepted and
 * whether the chevron is drawn, so a disabled row looks and acts read-only.
 */
@Composable
private fun EditRow(label: String, value: String, enabled: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled) { onClick() }
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = Color.Gray)
        Spacer(Modifier.weight(1f))
        Text(value, fontFamily = FontFamily.Monospace)
        // The chevron appears only when the row is clickable.
        if (enabled) {
            Icon(
                Icons.Filled.ChevronRight,
                null,
                modifier = Modifier.size(18.dp),
                tint = Color.Gray
            )
        }
    }
}

/**
 * A label and value row that is left out completely when value is null. Every caller in this
 * screen passes a non-null string, using "?" for unknown values, so these rows always show.
 */
@Composable
private fun InfoRow(label: String, value: String?) {
    if (value != null) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
        ) {
            Text(label, color = Color.Gray)
            Spacer(Modifier.weight(1f))
            Text(value, fontFamily = FontFamily.Monospace)
        }
    }
}
