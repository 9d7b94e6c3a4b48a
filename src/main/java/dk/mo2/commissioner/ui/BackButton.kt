/*
 * Composable icon button that shows the auto-mirrored back arrow, which flips for right-to-left
 * layouts, and calls onBack when tapped.
 */
package dk.mo2.commissioner.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
fun BackButton(
    onBack: () -> Unit,
) {
    IconButton(onClick = onBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }
}
