package dk.mo2.commissioner

import org.junit.Assert.assertEquals
import org.junit.Test

/** J9-J11: the RDM devices of a node. */
class DevicesJobsTest : AppTest() {
    @Test fun j9DiscoverShowsLabelAndUid() {
        openNode()
        waitText("7A70:00000201")
        assertEquals(1, store.nodes.value.single().uidCount)
        // A device with an empty label is shown by its model.
        rig.node.devices[0].label = ""
        tap("↻ Discover"); waitText("Model 0x0101")
    }

    @Test fun j10ResetAfterConfirm() {
        openNode()
        tap("Reset"); tap("Yes")
        waitUntil { rig.node.devices[0].resets == 1 }
    }

    @Test fun j11OpenBusAndDmxFromTheMenu() {
        openNode()
        open("Bus 1"); waitText("Scan bus 1")
        assertEquals(1, store.channel.value)
        back()
        open("DMX"); waitText("DMX Fixtures")
    }
}
