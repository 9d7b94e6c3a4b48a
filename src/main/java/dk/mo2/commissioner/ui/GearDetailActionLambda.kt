package dk.mo2.commissioner.ui

import androidx.compose.runtime.MutableState

import dk.mo2.commissioner.model.DALIGear
import dk.mo2.commissioner.model.DiscoveredNode
import dk.mo2.commissioner.model.RDMDevice
import dk.mo2.commissioner.vm.CommissionerStore

import kotlinx.coroutines.CoroutineScope

// Captures the gear detail screen's state and forwards to gearDetailAction when invoked.
class GearDetailActionLambda(
    val index: Int,
    val scope: CoroutineScope,
    val state: MutableState<Float>,
    val store: CommissionerStore,
    val node: DiscoveredNode,
    val device: RDMDevice,
    val gear: DALIGear,
) : Function0<Any?> {
    /**
     * The MutableState holder itself is passed, not its current value, so gearDetailAction sees
     * whatever value it holds at call time. The result is returned unchanged as Any?.
     */
    override operator fun invoke(): Any? = gearDetailAction(
        this.index, this.scope, this.state, this.store, this.node, this.device, this.gear
    )
}
