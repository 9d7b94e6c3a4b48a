package dk.mo2.commissioner

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import dk.mo2.commissioner.model.DiscoveredNode
import dk.mo2.commissioner.model.MasterCompare
import dk.mo2.commissioner.net.AccessClient
import dk.mo2.commissioner.protocol.RDMUID
import dk.mo2.commissioner.vm.CommissionerStore
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sign-in error paths, role guards and masterdata compare against the [Rig]. */
@RunWith(RobolectricTestRunner::class)
class AccessAndStoreRulesTest {
    @get:Rule val rig = Rig()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val node = DiscoveredNode("127.0.0.2")

    private fun authError(block: suspend () -> Unit): String =
        assertThrows(AccessClient.AuthError::class.java) { runBlocking { block() } }.msg

    @Test fun accessClientErrorPaths() = runBlocking {
        val c = AccessClient(app)
        assertEquals("invalid credentials", authError { c.login("admin", "wrong", null) })
        assertEquals("invalid enrolment code", authError { c.enroll("new", "ENROL-X", "pw") })
        assertFalse(c.isLoggedIn)

        assertEquals("otp_required", authError { c.login("otp", "otp-pass", "") })
        assertEquals("o***@example.com", c.otpSentTo)
        assertFalse(c.isLoggedIn)
        assertEquals("admin", c.login("otp", "otp-pass", "246810"))
        assertTrue(c.isLoggedIn)
        assertEquals("admin", c.me())

        assertEquals("normal", c.login("tech", "tech-pass", null))
        assertEquals("forbidden", authError { c.masterDevices(node.ip, "7a:70:00:00:02:01", 0) })

        c.logout()
        assertFalse(c.isLoggedIn)
        assertNull(c.me())
    }

    @Test fun roleGuardsGateTheJobs() = runBlocking {
        val store = CommissionerStore(app)
        val uid = RDMUID(0x7A70, 0x201L)
        fun guards() = listOf(store.canCommission, store.canCompare, store.canReloadMaster)
        assertEquals(listOf(true, false, false), guards())                     // local use without an account

        assertTrue(store.login("tech", "tech-pass", ""))
        assertEquals(listOf(false, false, false), guards())
        store.commissionBus(node, uid, wipeFirst = false)
        store.compareMasterdata(node, uid)
        assertNull(store.commissionStatus.value)
        assertNull(store.masterStatus.value)

        assertTrue(store.login("super", "super-pass", ""))
        assertEquals(listOf(true, true, false), guards())
        store.reloadMasterdata(node, uid)
        assertNull(store.masterStatus.value)

        assertTrue(store.login("admin", "admin-pass", ""))
        assertEquals(listOf(true, true, true), guards())
    }

    /** Reload stores the live bus; edits to the stored copy then show up as DRIFT / NEW / missing. */
    @Test fun compareAgainstStoredMasterdata() = runBlocking {
        val store = CommissionerStore(app)
        store.discoverUIDs(node)
        val uid = store.uidsByNode.value.getValue(node.ip).single().uid
        assertTrue(store.login("admin", "admin-pass", ""))
        store.reloadMasterdata(node, uid)
        assertEquals("Masterdata reloaded — 3 devices.", store.masterStatus.value)
        assertEquals(List(3) { MasterCompare.MATCH }, store.gearsFor(node, uid).map { it.compare })

        val stored = rig.gateway.masterdata.getValue("${node.ip}|${uid.dotted}|0")
        stored[0].put("groupsMask", 0x10)                                      // drift
        stored[1].remove("fadeTime")                                           // not reported: no drift
        val dropped = stored.removeAt(2)                                       // gear 2 becomes NEW
        stored.add(JSONObject().put("daliUuid", "gone").put("activeSerial", "FF:FF:FF:FF:FF:FF:FF:FF").put("shortAddr", 9))
        store.compareMasterdata(node, uid)

        val gears = store.gearsFor(node, uid)
        assertEquals(listOf(MasterCompare.DRIFT, MasterCompare.MATCH, MasterCompare.NEW), gears.map { it.compare })
        assertEquals(listOf(stored[0].getString("daliUuid"), stored[1].getString("daliUuid"), null), gears.map { it.daliUUID })
        assertEquals(dropped.getString("activeSerial"), gears[2].serial)
        assertEquals("Compared: 1 changed, 1 missing.", store.masterStatus.value)
    }

    /** A relay that stops answering ends a bus scan with no gear instead of leaving it running. */
    @Test fun busScanThroughAFailedRelayEnds() = runBlocking {
        val store = CommissionerStore(app)
        assertTrue(store.login("admin", "admin-pass", ""))
        val remote = store.remoteNodes.value.single()
        rig.relay.close()
        store.scanBus(remote, RDMUID(0x7A70, 0x301L))
        assertFalse(store.scanningBus.value)
        assertTrue(store.gearsFor(remote, RDMUID(0x7A70, 0x301L)).isEmpty())
    }
}
