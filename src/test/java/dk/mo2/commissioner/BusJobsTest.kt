package dk.mo2.commissioner

import dk.mo2.commissioner.model.MasterCompare
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import org.junit.Test

/** One DALI bus of the node stand-in's first device. */
class BusJobsTest : AppTest() {
    /**
     * A getter rather than a stored list, so each use re-reads rig.node; index 0 of the result is
     * the first gear on bus 0 of the first device.
     */
    private val gear get() = rig.node.devices[0].buses[0].gear

    private fun scanBus0() {
        openNode(); open("Bus 0"); tap("Scan Bus")
        // Waits for the scan flag to be clear and for exactly three gear in the store; the flag
        // alone could read false before the scan has started.
        waitUntil { !store.scanningBus.value && store.gearsFor(bus().first, bus().second).size == 3 }
    }

    private fun login(user: String) {
        // The password is the user name with "-pass" appended, so login("admin") sends
        // "admin-pass"; it returns only once "Logged in" is shown.
        type("Username", user); type("Password", "$user-pass"); tap("Log in"); waitText("Logged in")
    }

    @Test fun scanShowsEachGearWithTypeAndGroups() {
        // 0b1001 sets bits 0 and 3, which the store must report as the group list [0, 3] for gear
        // 1.
        gear[1].groups = 0b1001
        scanBus0()
        waitUntil { ui.onAllNodesWithText("Gear Info").fetchSemanticsNodes().size == 3 }
        val live = store.gearsFor(bus().first, bus().second)
        assertEquals(listOf(0, 1, 2), live.map { it.shortAddress })
        assertEquals(listOf(6, 8, 8), live.map { it.deviceType })
        assertEquals(listOf(0, 3), live[1].groups)
    }

    @Test fun newInstallationAddressesEveryGear() {
        // Starts from a mixed bus, with one gear at a high address (40), one with no short address
        // and one at 7; install must still end with addresses 0..2.
        gear[0].shortAddress = 40; gear[1].shortAddress = null; gear[2].shortAddress = 7
        openNode(); open("Bus 0")
        tap("Install"); tapOnly("Install", inDialog = true)
        // Install takes longer, hence the 60 s limit; the wait needs neither commissioning nor a
        // scan running and three gear in the store.
        waitUntil(60_000) { !store.commissioning.value && !store.scanningBus.value && store.gearsFor(bus().first, bus().second).size == 3 }
        // Compared as a set because which physical gear ends up at which address is not fixed; the
        // store list is then checked in address order.
        assertEquals(setOf(0, 1, 2), gear.map { it.shortAddress }.toSet())
        assertEquals(listOf(0, 1, 2), store.gearsFor(bus().first, bus().second).map { it.shortAddress })
    }

    @Test fun scanAndInstallLeftMidwayRunAgain() {
        // Leaves the screen while a scan is part way (first gear seen) and later while an install
        // runs, then checks that a fresh install still completes.
        openNode(); open("Bus 0"); tap("Scan Bus")
        waitUntil { store.gearsFor(bus().first, bus().second).isNotEmpty() }
        back()
        // The wait after back() checks that the scan flag still clears once the screen is gone.
        waitUntil { !store.scanningBus.value }
        open("Bus 0"); tap("Install"); tapOnly("Install", inDialog = true)
        waitUntil { store.commissioning.value }
        back()
        waitUntil { !store.commissioning.value }
        open("Bus 0"); tap("Install"); tapOnly("Install", inDialog = true)
        waitUntil(60_000) { !store.commissioning.value && !store.scanningBus.value && store.gearsFor(bus().first, bus().second).size == 3 }
        assertEquals(setOf(0, 1, 2), gear.map { it.shortAddress }.toSet())
    }

    @Test fun theInstallOverlayTakesEveryTap() {
        openNode(); open("Bus 0")
        tap("Install"); tapOnly("Install", inDialog = true)
        // Waits for the gear cards while commissioning is still true, so the taps below land while
        // the install overlay is up.
        waitUntil(60_000) { seen("Gear Info") }
        assertTrue(store.commissioning.value)
        // A raw touch rather than performClick, so the tap goes to whatever is drawn on top; the
        // Off button must not reach the gear.
        ui.onAllNodesWithText("Off")[0].performTouchInput { click() }
        ui.onAllNodesWithText("Scan")[0].assertIsNotEnabled()
        waitUntil(60_000) { !store.commissioning.value && !store.scanningBus.value && store.gearsFor(bus().first, bus().second).size == 3 }
        assertEquals(listOf(254, 254, 254), gear.map { it.level })
    }

    @Test fun readGearsRefreshesTheGrid() {
        scanBus0()
        gear[0].groups = 1 shl 5
        tap("Read gears")
        // 1 shl 5 is group 5 only, so the store must show [5] for gear 0 after Read gears.
        waitUntil { store.gearsFor(bus().first, bus().second).firstOrNull()?.groups == listOf(5) }
        // Reading gears must not write anything to the gateway's masterdata.
        assertTrue(rig.gateway.masterdata.isEmpty())
    }

    @Test fun reloadThenCompareMasterdata() {
        // Reload is run as a logged-in user, so the admin login comes first.
        login("admin"); scanBus0()
        tap("Reload"); tapOnly("Reload", inDialog = true)
        waitText("Masterdata reloaded — 3 devices.", 60_000)
        val stored = rig.gateway.masterdata.values.single()
        // Bytes 11..18 of memory bank 0, as colon-separated upper-case hex, are what the gateway
        // must store per gear under "serial".
        assertEquals(gear.map { it.bank0.copyOfRange(11, 19).joinToString(":") { "%02X".format(it) } }.toSet(),
            stored.map { it.getString("serial") }.toSet())

        // Puts a group mask on the stored record of gear 1 that the gear on the bus does not have,
        // so Compare reports one changed gear.
        stored.first { it.getInt("shortAddr") == 1 }.put("groupsMask", 0x40)
        tap("Compare")
        waitText("Compared: 1 changed, 0 missing.", 60_000)
        assertEquals(MasterCompare.DRIFT, store.gearsFor(bus().first, bus().second)[1].compare)
    }

    @Test fun gearAndBusLightButtons() {
        scanBus0()
        gear.forEach { it.level = 0 }
        // The second argument picks among matching nodes: index 0 is the bus-wide button and 1 is
        // gear 0's, as the level checks show.
        tap("Max", 1)
        waitUntil { gear[0].level == 254 }
        assertEquals(listOf(0, 0), gear.drop(1).map { it.level })
        tap("Max", 0)
        waitUntil { gear.all { it.level == 254 } }
        // Index 2 hits gear 1 only, so index n + 1 maps to gear n.
        tap("Off", 2)
        waitUntil { gear[1].level == 0 }
        tap("Off", 0)
        waitUntil { gear.all { it.level == 0 } }
    }

    @Test fun readdressToAFreeAddressThenSwap() {
        scanBus0()
        // Tapping the short-address text "1" opens the address picker; 5 is free, so gear 1 moves
        // without a swap.
        tapOnly("1"); tapOnly("5", inDialog = true)
        waitUntil { gear[1].shortAddress == 5 }
        // Address 2 belongs to gear 2, so Swap exchanges the two gears' addresses instead of a
        // plain move.
        tapOnly("0"); tapOnly("2", inDialog = true); tap("Swap")
        waitUntil { gear[0].shortAddress == 2 && gear[2].shortAddress == 0 }
        // The store lists gear in address order, which after the swap and move is [0, 2, 5].
        waitUntil { store.gearsFor(bus().first, bus().second).map { it.shortAddress } == listOf(0, 2, 5) }
    }

    @Test fun groupPickerTogglesMembership() {
        scanBus0()
        // grid[0], the first clickable node with text "15", is taken as gear 0's group button.
        val grid = ui.onAllNodes(androidx.compose.ui.test.hasText("15") and androidx.compose.ui.test.hasClickAction())
        grid[0].performClick(); ui.waitForIdle()
        tapOnly("3", inDialog = true)
        waitUntil { gear[0].groups == 1 shl 3 }
        tapOnly("3", inDialog = true)
        waitUntil { gear[0].groups == 0 && store.gearsFor(bus().first, bus().second)[0].groups.isEmpty() }
    }
}
