package dk.mo2.commissioner

import dk.mo2.commissioner.net.AccessClient
import dk.mo2.commissioner.protocol.Commissioner
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Calls no screen makes, run from code against the stand-ins. */
class NoScreenJobsTest : AppTest() {
    @Test fun levelAllAdoptIdentifyAndRawFrame() = runBlocking {
        openNode()
        val (node, uid) = bus()
        val device = rig.node.devices[0]
        store.setLevelAll(node, uid, 77)
        assertEquals(listOf(77, 77, 77), device.buses[0].gear.map { it.level })

        val commissioner = Commissioner()
        assertTrue(commissioner.setRDMIdentify(rig.node.ip, uid, true))
        assertTrue(device.identify)
        // Address byte 0xFF is an odd broadcast address, so data 0x00 runs as the off command on
        // every gear.
        assertTrue(commissioner.daliSendRaw(rig.node.ip, uid, 0xFF, 0x00))
        assertEquals(listOf(0, 0, 0), device.buses[0].gear.map { it.level })

        // The masterdata key joins the node IP, the UID in dotted form and bus index 0 with "|".
        rig.gateway.masterdata["${node.ip}|${uid.dotted}|0"] =
            mutableListOf(JSONObject().put("daliUuid", "uuid-1").put("serial", "AA").put("activeSerial", "AA"))
        val access = AccessClient(ui.activity.application)
        access.login("admin", "admin-pass", null)
        // adopt must return the record with the new active serial and also write it to the
        // gateway's store.
        assertEquals("BB", access.adopt("uuid-1", "BB")?.activeSerial)
        assertEquals("BB", rig.gateway.masterdata.values.single().single().getString("activeSerial"))
    }
}
