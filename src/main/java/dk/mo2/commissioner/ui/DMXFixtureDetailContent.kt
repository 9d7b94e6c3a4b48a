package dk.mo2.commissioner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import dk.mo2.commissioner.model.DMXFixture
import dk.mo2.commissioner.model.DiscoveredNode
import dk.mo2.commissioner.model.RDMDevice
import dk.mo2.commissioner.vm.CommissionerStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Dialog visibility lives in MutableStates owned by the caller, so this composable only sets
 * flags.
 */
@Composable
internal fun DMXFixtureDetailContent(
    padding: PaddingValues,
    fixture: DMXFixture,
    canEdit: Boolean,
    scope: CoroutineScope,
    store: CommissionerStore,
    node: DiscoveredNode,
    device: RDMDevice,
    identifying: MutableState<Boolean>,
    showReset: MutableState<Boolean>,
    showAddr: MutableState<Boolean>,
    showPers: MutableState<Boolean>,
    showRename: MutableState<Boolean>,
) = Column(
    modifier = Modifier
        .fillMaxSize()
        .padding(padding)
        .padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(16.dp),
    horizontalAlignment = Alignment.Start,
) {
    // Title / UID.
    Text(
        fixture.label.ifEmpty { "DMX Fixture" },
        style = MaterialTheme.typography.titleLarge,
    )
    Text(
        fixture.uid.description,
        style = MaterialTheme.typography.bodySmall,
        color = Color.Gray,
        fontFamily = FontFamily.Monospace,
    )

    // Without edit rights the Identify/Reset row is left out entirely. The options card still
    // renders and gets canEdit passed down.
    if (canEdit) {
        // Identify + Reset side-by-side at half-width each.
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            GearLightButton(
                label = if (identifying.value) "Identifying…" else "Identify",
                color = Color(0xFFFFC107), // Amber
                modifier = Modifier.weight(1f),
                onClick = {
                    identifying.value = !identifying.value
                    scope.launch {
                        // identifying has already been flipped before this launch, so
                        // identifyFixture receives the new value, not the old one.
                        identifyFixture(store, node, device, fixture, identifying)
                    }
                },
            )
            // Only raises the showReset flag; no reset call is made here.
            GearLightButton(
                label = "Reset",
                color = Color(0xFFE53935), // Red
                modifier = Modifier.weight(1f),
                onClick = { showReset.value = true },
            )
        }
    }

    // Options card — Address / Personality / Rename.
    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
        DMXFixtureOptionsCard(
            fixture = fixture,
            canEdit = canEdit,
            showAddress = showAddr,
            showPersonality = showPers,
            showRename = showRename,
        )
    }

    // Footprint / model / category / firmware.
    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            // A null field passes null to InfoRow instead of a formatted string.
            InfoRow("Footprint",     fixture.footprint?.let { "$it ch" })
            // Zero-padded to at least four hex digits, so 260 shows "0x0104". Wider values print
            // all their digits.
            InfoRow("Model",         fixture.deviceModel?.let { "0x%04X".format(it) })
            InfoRow("Category",      fixture.productCategory?.let { "0x%04X".format(it) })
            // Bits 31–24 give the major number, 23–16 the minor and 15–0 the build, so 0x01020003
            // reads "1.2 build 3". The masks keep each part non-negative even when the top bit is
            // set.
            InfoRow("Firmware",      fixture.softwareVersion?.let {
                "${(it shr 24) and 0xFF}.${(it shr 16) and 0xFF} build ${it and 0xFFFF}"
            })
        }
    }
}
