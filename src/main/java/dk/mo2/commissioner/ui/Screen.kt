/*
 * Enumerates the screen states as a sealed set, each variant holding the node, device, DALI gear
 * or DMX fixture it is about; Nodes holds none.
 */
package dk.mo2.commissioner.ui

import dk.mo2.commissioner.model.DALIGear
import dk.mo2.commissioner.model.DMXFixture
import dk.mo2.commissioner.model.DiscoveredNode
import dk.mo2.commissioner.model.RDMDevice

sealed interface Screen {
    data object Nodes : Screen
    data class Bus(val node: DiscoveredNode, val device: RDMDevice) : Screen
    data class Gear(val node: DiscoveredNode, val device: RDMDevice, val gear: DALIGear) : Screen
    data class Dmx(val node: DiscoveredNode, val device: RDMDevice) : Screen
    data class DmxDetail(val node: DiscoveredNode, val device: RDMDevice, val fixture: DMXFixture) : Screen
    /**
     * Uids holds only the node, with no device.
     */
    data class Uids(val node: DiscoveredNode) : Screen
}
