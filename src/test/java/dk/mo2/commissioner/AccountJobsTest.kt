package dk.mo2.commissioner

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Gateway login and remote nodes through the relay. */
class AccountJobsTest : AppTest() {
    @Test fun loginWithOneTimeCodeEnrollAndLogout() {
        type("Username", "tech"); type("Password", "wrong"); tap("Log in")
        waitText("invalid credentials")

        type("Username", "otp"); type("Password", "otp-pass"); tap("Log in")
        waitText("Enter the code sent to o***@example.com")
        type("One-time code", "246810"); tap("Log in")
        waitText("Logged in — role: admin")
        assertTrue(store.canReloadMaster)

        tap("Log out"); waitText("Gateway login")
        type("Username", "newbie"); type("Password", "pw"); type("Enrolment code", "ENROL-1"); tap("Enroll")
        waitText("Logged in — role: super")
        assertEquals("super", rig.gateway.users["newbie"]?.role)

        tap("Log out"); waitText("Gateway login"); rig.gateway.close()
        tap("Log in"); waitText("gateway unreachable")
    }

    @Test fun remoteNodeGoesThroughTheRelayAndLocalNodesDoNot() {
        val gear = rig.node.devices[0].buses[0].gear
        type("Node IP", rig.node.ip); tap("Add"); waitText("Online")
        tap("Node A"); waitText("7A70:00000201"); open("Bus 0"); tap("Scan Bus")
        waitUntil { !store.scanningBus.value && seen("Gear Info") }
        back(); back()
        type("Username", "admin"); type("Password", "admin-pass"); tap("Log in")
        waitText("Remote nodes"); tap("Remote B")
        waitText("7A70:00000301")
        assertTrue(rig.relay.sent > 0)
        waitUntil { !store.busy.value }

        back()
        val viaRelay = rig.relay.sent
        tap("Refresh")
        // The local node's devices and gear are cached: its commands go out directly all the same.
        tap("Node A"); waitText("7A70:00000201"); open("Bus 0")
        tap("Off", 1)
        waitUntil { gear[0].level == 0 }
        assertEquals(viaRelay, rig.relay.sent)
    }
}
