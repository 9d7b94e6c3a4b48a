/*
 * Click handler that stores its fixture in the shared personality state only when editing is
 * allowed and the fixture has more than one personality.
 */
package dk.mo2.commissioner.ui

import androidx.compose.runtime.MutableState
import dk.mo2.commissioner.model.DMXFixture

private class PersonalityClick(
    private val canEdit: Boolean,
    private val fx: DMXFixture,
    private val persFx: MutableState<DMXFixture?>,
) : () -> Unit {
    override fun invoke() {
        if (canEdit) {
            // A null personalityCount counts as 0, so a count of 0, 1 or unknown is ignored, while
            // 2 or more selects the fixture.
            if ((fx.personalityCount ?: 0) > 1) {
                persFx.value = fx
            }
        }
    }
}
