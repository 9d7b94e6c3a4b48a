package dk.mo2.commissioner

import dk.mo2.commissioner.model.NodeStorage
import dk.mo2.commissioner.vm.CommissionerStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The node list. */
class NodesJobsTest : AppTest() {
    @Test fun launchShowsTheNodeList() {
        waitText("Art-Net Nodes"); waitText("Node IP")
    }

    @Test fun addNodeByIpProbesAndSavesIt() {
        type("Node IP", "127.0.0.2"); tap("Add")
        waitText("Online · RDM")
        assertTrue(seen("Node A"))
        // The added IP must already be saved to storage, not only shown.
        assertEquals(listOf("127.0.0.2"), NodeStorage(ui.activity.application).load())
        // Blank and duplicate IPs are ignored.
        type("Node IP", "127.0.0.2"); tap("Add"); type("Node IP", "  "); tap("Add")
        assertEquals(listOf("127.0.0.2"), store.nodes.value.map { it.ip })
    }

    @Test fun removeNode() {
        type("Node IP", "127.0.0.2"); tap("Add"); waitText("Node A")
        tap("Remove")
        waitUntil { !seen("Node A") }
        assertEquals(emptyList<String>(), NodeStorage(ui.activity.application).load())
    }

    @Test fun nodeListSurvivesRestart() {
        type("Node IP", "127.0.0.2"); tap("Add"); waitText("Node A")
        // A second store built on the same application must read the saved list back, as it would
        // after a restart.
        val again = CommissionerStore(ui.activity.application)
        assertEquals(listOf("127.0.0.2"), again.nodes.value.map { it.ip })
    }

    @Test fun refreshAllMarksSilentNodeOffline() {
        type("Node IP", "127.0.0.2"); tap("Add"); waitText("Online")
        rig.node.close()
        tap("Refresh")
        waitText("Offline", 20_000)
    }

    @Test fun scanFindsNodesOnTheLocalSubnet() {
        tap("Scan")
        waitText("Remote B"); waitText("Node A")
        waitUntil { !store.scanningNodes.value }
        assertTrue(store.nodes.value.any { it.ip == "127.0.0.2" && it.reachable && it.rdmSupported })
    }

    @Test fun updateNoticeWhenANewerVersionIsPublished() {
        rig.gateway.versionCode = 11; rig.gateway.versionName = "0.2.0"
        store.checkForUpdate()
        waitText("Update available: 0.2.0")
        assertTrue(seen(rig.gateway.base + "/apk/commissioner.apk"))
    }
}
