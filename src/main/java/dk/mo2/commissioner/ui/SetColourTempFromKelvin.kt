package dk.mo2.commissioner.ui

import androidx.compose.runtime.MutableState

import dk.mo2.commissioner.model.DALIGear
import dk.mo2.commissioner.model.DiscoveredNode
import dk.mo2.commissioner.model.RDMDevice
import dk.mo2.commissioner.vm.CommissionerStore

import kotlin.math.roundToInt

/** Sets colour temperature from the slider's Kelvin value, rounded to a whole number. */
suspend fun setColourTempFromKelvin(
    store: CommissionerStore, node: DiscoveredNode, device: RDMDevice,
    gear: DALIGear, kelvin: MutableState<Float>,
) {
    // roundToInt rounds halves up, so 2700.5 becomes 2701 and 2699.4 becomes 2699; a NaN value
    // throws IllegalArgumentException.
    store.setColourTemp(
        node, device.uid, gear, kelvin.value.roundToInt()
    )
}
