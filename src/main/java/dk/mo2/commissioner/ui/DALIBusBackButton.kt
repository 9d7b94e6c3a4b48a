package dk.mo2.commissioner.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * Navigation icon of the top bar; clicking it calls `onBack`.
 */
@Composable
private fun DALIBusBackButton(onBack: () -> Unit) {
    // The content lambda is empty, so no icon is drawn inside the button.
    IconButton(
        onClick = onBack,
        content = {}
    )
}
