package dk.mo2.commissioner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Colour-temperature controls for one gear; the readout, the slider and the presets all read and
 * write kelvinState.
 */
@Composable
private fun ColumnScope.GearDetailContent(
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
        // Uses the same rounded kelvin as the readout beside it.
        Text("${DALI.miredFromKelvin(kelvinState.value.roundToInt())} mired", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
    }
    // Dragging only updates local state, and the command is sent once when the gesture ends, not
    // on every frame. steps = 75 gives 76 intervals over 3800 K, so each notch is 50 K.
    Slider(
        value = kelvinState.value,
        onValueChange = { kelvinState.value = it },
        valueRange = 2700f..6500f,
        steps = 75, // 50 K notches
        onValueChangeFinished = {
            scope.launch { applyColorTemperature(store, node, device, current, kelvinState) }
        },
    )

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier) {
        // The presets lie within the slider range, so setting kelvinState here never puts the
        // slider out of bounds.
        for (k in listOf(2700, 3000, 4000, 5000, 6500)) {
            OutlinedButton(
                onClick = {
                    kelvinState.value = k.toFloat()
                    scope.launch { applyKelvin(store, node, device, current, k) }
                },
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
            ) {
                KelvinButtonLabel(k)
            }
        }
    }
}
