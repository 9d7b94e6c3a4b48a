package dk.mo2.commissioner

import org.junit.Assert.assertEquals
import org.junit.Test

/** The RDM devices of a node. */
class DevicesJobsTest : AppTest() {
    @Test fun discoverShowsLabelAndUid() {
        openNode()
        waitText("7A70:00000201")
        assertEquals(1, store.nodes.value.single().uidCount)
        // A device with an empty label is shown by its model.
        rig.node.devices[0].label = ""
        tap("↻ Discover"); waitText("Model 0x0101")
    }

    @Test fun resetAfterConfirm() {
        openNode()
        tap("Reset"); tap("Yes")
        waitUntil { rig.node.devices[0].resets == 1 }
    }

    @Test fun openBusAndDmxFromTheMenu() {
        openNode()
        open("Bus 1"); waitText("Scan bus 1")
        assertEquals(1, store.channel.value)
        back()
        open("DMX"); waitText("DMX Fixtures")
    }
}
