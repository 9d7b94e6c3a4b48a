/*
 * Text button labelled Clear that sets the shared rename state to null, so no fixture stays
 * selected for renaming.
 */
package dk.mo2.commissioner.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dk.mo2.commissioner.model.DMXFixture

@Composable
fun ClearRenameButton(
    renameFx: MutableState<DMXFixture?>,
) {
    TextButton(
        onClick = { renameFx.value = null },
    ) { Text("Clear") }
}
