package dk.mo2.commissioner

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.SemanticsMatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.performScrollTo
import org.junit.Test

/** The detail screen of one gear on bus 0. */
class GearDetailJobsTest : AppTest() {
    private val gear get() = rig.node.devices[0].buses[0].gear

    /** Scans bus 0 and opens gear [index] (0: DT6, 1: DT8 with Tc, 2: DT8 with RGBWAF). */
    private fun openGear(index: Int) {
        openNode(); open("Bus 0"); tap("Scan Bus")
        // Counting three Gear Info cards makes sure the list is drawn, not only stored, before a
        // card is tapped by index.
        waitUntil { !store.scanningBus.value && ui.onAllNodesWithText("Gear Info").fetchSemanticsNodes().size == 3 }
        tap("Gear Info", index); waitText("Short address $index")
    }

    private fun slide(index: Int, value: Float) {
        val slider = ui.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[index]
        // runCatching lets the slide go ahead when the slider cannot be scrolled to.
        runCatching { slider.performScrollTo() }
        slider.performSemanticsAction(SemanticsActions.SetProgress) { it(value) }
        ui.waitForIdle()
    }

    @Test fun openingRefreshesTypeGroupsFadeAndColourFeatures() {
        // 1 shl 2 is group 2; both it and fade time 3 must show up in the store after the screen
        // opens.
        gear[1].groups = 1 shl 2; gear[1].fadeTime = 3
        openGear(1)
        waitText("Colour control"); waitText("COLOUR TEMPERATURE")
        val live = store.gearsFor(bus().first, bus().second)[1]
        assertEquals(listOf(2), live.groups)
        assertEquals(3, live.fadeTime)
        // 0x02 is the colour-temperature bit alone, so the RGB section must stay hidden.
        assertEquals(0x02, live.colourFeatures)
        assertTrue(!seen("COLOUR (RGB)"))
    }

    @Test fun lightButtonsSliderAndDimSteps() {
        openGear(0)
        tap("Off"); waitUntil { gear[0].level == 0 }
        tap("Max"); waitUntil { gear[0].level == 254 }
        tap("Min"); waitUntil { gear[0].level == gear[0].minLevel }
        // The slider value is the arc level itself; Dim + and Dim − then step it by one.
        slide(0, 100f); waitUntil { gear[0].level == 100 }
        tap("Dim +"); waitUntil { gear[0].level == 101 }
        tap("Dim −"); waitUntil { gear[0].level == 100 }
    }

    @Test fun colourTemperaturePreset() {
        openGear(1)
        tap("2700K")
        // 1,000,000 / 2700 is about 370.4 mired, sent as 370.
        waitUntil { gear[1].mired == 370 }
    }

    @Test fun rgbColour() {
        openGear(2)
        waitText("COLOUR (RGB)")
        // Slider 0 is the level, so sliders 1..3 are red, green and blue; the gear is checked only
        // after Apply colour.
        slide(1, 10f); slide(2, 20f); slide(3, 30f)
        tap("Apply colour")
        waitUntil { gear[2].rgb == Triple(10, 20, 30) }
    }

    @Test fun identifyAndReset() {
        openGear(0)
        tap("Identify"); waitUntil { gear[0].identify }
        tap("Reset"); waitUntil { gear[0].resets > 0 }
    }

    @Test fun shortAddressAndGroupsCards() {
        openGear(0)
        // The "Tap to change" cards are told apart by index: 0 is the short address, 1 the fade
        // time, 2 the groups.
        tap("Tap to change", 0); tapOnly("9", inDialog = true)
        waitUntil { gear[0].shortAddress == 9 }
        waitText("Short address 9")
        tap("Tap to change", 2); tapOnly("4", inDialog = true)
        waitUntil { gear[0].groups == 1 shl 4 }
    }

    @Test fun fadeTimePicker() {
        openGear(0)
        // Fade time 4 is labelled "2.0 s", which the card must show afterwards.
        tap("Tap to change", 1); tap("4: 2.0 s")
        waitUntil { gear[0].fadeTime == 4 }
        waitText("2.0 s")
    }
}
