/*
 * Supplies the rename dialog's cancel button as a composable function object; pressing it hides
 * the dialog by clearing the shared showRename flag.
 */
package dk.mo2.commissioner.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Rename dialog cancel action. */
private class RenameDismissButton(
    private val showRename: MutableState<Boolean>,
) : @Composable () -> Unit {
    /**
     * Only the flag changes here, and no store call is made.
     */
    @Composable override fun invoke() =
        TextButton(onClick = { showRename.value = false }, content = { Text("Cancel") })
}
