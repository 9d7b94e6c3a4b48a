/*
 * Click handler that, when editing is allowed, stores its fixture in the shared rename state;
 * otherwise clicks are ignored.
 */
package dk.mo2.commissioner.ui

import androidx.compose.runtime.MutableState
import dk.mo2.commissioner.model.DMXFixture

private class RenameClick(
    private val canEdit: Boolean,
    private val fx: DMXFixture,
    private val renameFx: MutableState<DMXFixture?>,
) : () -> Unit {
    override fun invoke() {
        if (canEdit) {
            renameFx.value = fx
        }
    }
}
