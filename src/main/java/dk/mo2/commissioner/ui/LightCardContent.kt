/*
 * Draws the controls for one gear on an RDM device: a row of Off, Min and Max buttons, a
 * brightness slider with a number beside it, and a row of Dim − and Dim + buttons. Each button and
 * the end of a slider drag launch a coroutine on the given scope, so taps return at once and the
 * store calls run later. Most actions call CommissionerStore directly with device.uid. Off and Dim
 * + instead go through turnOffGear and lightUpGear, which take the whole device. The slider
 * position is kept in the caller's levelState, which both the slider and the number read.
 */
package dk.mo2.commissioner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Brightness6
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import dk.mo2.commissioner.model.DALIGear
import dk.mo2.commissioner.model.DiscoveredNode
import dk.mo2.commissioner.model.RDMDevice
import dk.mo2.commissioner.vm.CommissionerStore
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The ColumnScope receiver means the rows and spacers are placed into the caller's Column.
 * levelState is read and written here but belongs to the caller, who sets its starting value.
 */
@Composable
internal fun ColumnScope.LightCardContent(
    scope: CoroutineScope,
    store: CommissionerStore,
    node: DiscoveredNode,
    device: RDMDevice,
    current: DALIGear,
    levelState: MutableState<Float>,
) {
    Row(
        Modifier,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each button has weight 1f, so the buttons share the row width equally after the 10 dp
        // gaps.
        LightButton(
            label = "Off",
            icon = Icons.Filled.PowerSettingsNew,
            tint = Color.Gray,
            modifier = Modifier.weight(1f),
            onClick = { scope.launch { turnOffGear(store, node, device, current) } },
        )
        LightButton(
            label = "Min",
            icon = Icons.Filled.DarkMode,
            tint = Color(0xFF2196F3),
            modifier = Modifier.weight(1f),
            onClick = { scope.launch { store.lightMin(node, device.uid, current) } },
        )
        LightButton(
            label = "Max",
            icon = Icons.Filled.WbSunny,
            tint = Color(0xFFFF9800),
            modifier = Modifier.weight(1f),
            onClick = { scope.launch { store.lightMax(node, device.uid, current) } },
        )
    }

    Spacer(Modifier.height(12.dp))

    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Filled.Brightness6, null, tint = Color.Gray)
        // onValueChange only updates levelState, so dragging sends nothing. One setLevel call goes
        // out when the drag ends, with the value rounded: 127.6 is sent as 128. The 0..254 range
        // means no level above 254 is ever sent.
        Slider(
            value = levelState.value,
            onValueChange = { levelState.value = it },
            onValueChangeFinished = { scope.launch { store.setLevel(node, device.uid, current, levelState.value.roundToInt()) } },
            valueRange = 0f..254f,
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 8.dp),
        )
        // The number is rounded the same way as the value sent on release, so it always shows the
        // level that will be sent.
        Text(
            levelState.value.roundToInt().toString(),
            color = Color.Gray,
            fontFamily = FontFamily.Monospace,
        )
    }

    Spacer(Modifier.height(8.dp))

    Row(
        Modifier,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        LightButton(
            label = "Dim −",
            icon = Icons.Filled.Remove,
            tint = Color.Gray,
            modifier = Modifier.weight(1f),
            onClick = { scope.launch { store.lightDown(node, device.uid, current) } },
        )
        LightButton(
            label = "Dim +",
            icon = Icons.Filled.Add,
            tint = Color.Gray,
            modifier = Modifier.weight(1f),
            onClick = { scope.launch { lightUpGear(store, node, device, current) } },
        )
    }
}
