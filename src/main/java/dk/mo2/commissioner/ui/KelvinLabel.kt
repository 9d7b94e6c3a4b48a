/*
 * Draws a preset Kelvin value as small Compose text.
 */
package dk.mo2.commissioner.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/** Label of a preset Kelvin button. */
class KelvinLabel(private val k: Int) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // For k = 2700 the label reads 2700K, at 11 sp.
        Text("${k}K", fontSize = 11.sp)
    }
}
