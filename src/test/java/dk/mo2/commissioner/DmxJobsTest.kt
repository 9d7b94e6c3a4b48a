package dk.mo2.commissioner

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** DMX fixtures behind the node stand-in's first device. */
class DmxJobsTest : AppTest() {
    private val fixtures get() = rig.node.devices[0].fixtures

    private fun scanDmx() {
        openNode(); open("DMX"); tap("Scan for DMX Fixtures")
        waitText("Fixture 2"); waitUntil { !store.scanningDMX.value }
    }

    private fun slideDialog(value: Float) {
        // Takes the first node with a SetProgress action, the open dialog's slider; the value
        // passed is the target setting itself, such as personality 2 or address 100.
        ui.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(value) }
        ui.waitForIdle()
    }

    @Test fun scanListsFixturesSortedByAddress() {
        // Moving fixture 1 to channel 300 puts fixture 2 (at 17) first, so the store's sort by
        // address shows in the label order.
        fixtures[0].address = 300
        scanDmx()
        waitText("ch 17..20 (4)"); waitText("ch 300..303 (4)")
        assertEquals(listOf(17, 300), store.dmxFixtures(bus().first, bus().second).map { it.dmxAddress })
        assertEquals(listOf("Fixture 2", "Fixture 1"), store.dmxFixtures(bus().first, bus().second).map { it.label })
    }

    // A text field in a dialog never idles under Robolectric when the screen size is set (its issue 8460).
    @Config(qualifiers = "en")
    @Test fun writesFromTheCardAreReadBack() {
        scanDmx()
        // The "1/3" chip is personality 1 of 3; choosing 2 changes the footprint to 8 channels
        // starting at 1.
        tap("1/3"); slideDialog(2f); tap("Set")
        waitText("ch 1..8 (8)")
        assertEquals(2, fixtures[0].personality)

        tap("ch 1..8 (8)"); slideDialog(100f); tap("Set")
        waitText("ch 100..107 (8)")
        assertEquals(100, fixtures[0].address)

        tap("Fixture 2"); type("Label", "Stage left with a label over thirty-two chars"); tapOnly("Save", inDialog = true)
        waitText("Stage left with a label over thi")
        assertEquals("Stage left with a label over thi", fixtures[1].label)
    }

    @Test fun identifyAndResetFromTheDetailScreen() {
        // Personality 3 makes "1 / 3" after the reset proof that the reset took the fixture back
        // to personality 1.
        fixtures[0].personality = 3
        scanDmx()
        tap("Details", 0); waitText("Live values")
        // The only clickable node in the Off toggle state is the identify switch.
        click(ui.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.OnClick) and SemanticsMatcher.expectValue(
            androidx.compose.ui.semantics.SemanticsProperties.ToggleableState, androidx.compose.ui.state.ToggleableState.Off)))
        waitUntil { fixtures[0].identify }
        tap("Reset fixture…"); tapOnly("Reset", inDialog = true)
        waitUntil { fixtures[0].resets == 1 }
        waitText("1 / 3")
        assertTrue(!fixtures[0].identify)
    }

    @Test fun detailShowsLiveValuesAfterAWrite() {
        scanDmx()
        tap("Details", 0); waitText("Live values")
        tap("DMX start address", 1); slideDialog(200f); tap("Set")
        waitUntil { fixtures[0].address == 200 }
        waitText("200")
        // The store, not just the screen, must hold the new start address of Fixture 1.
        assertEquals(200, store.dmxFixtures(bus().first, bus().second).first { it.label == "Fixture 1" }.dmxAddress)
    }
}
