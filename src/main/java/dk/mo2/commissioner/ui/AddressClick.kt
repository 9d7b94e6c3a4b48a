/*
 * Click handler that, when editing is allowed, stores its fixture in the shared address state;
 * otherwise a click does nothing.
 */
package dk.mo2.commissioner.ui

import androidx.compose.runtime.MutableState
import dk.mo2.commissioner.model.DMXFixture

private class AddressClick(
    private val canEdit: Boolean,
    private val fx: DMXFixture,
    private val addrFx: MutableState<DMXFixture?>,
) : () -> Unit {
    override fun invoke() {
        if (canEdit) {
            addrFx.value = fx
        }
    }
}
