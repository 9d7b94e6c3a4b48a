/*
 * Shows a full-width, tappable row that lists the groups the given gear belongs to, with a gray
 * hint and icon pushed to the right. Tapping only sets the caller-owned showGroups flag to true.
 * Nothing here sets it back to false, so whoever observes that state must clear it.
 */
package dk.mo2.commissioner.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dk.mo2.commissioner.model.DALIGear

@Composable
fun ColumnScope.GroupsCardContent(
    showGroups: MutableState<Boolean>,
    current: DALIGear,
) {
    // The click handler covers the whole row, not just the icon or hint.
    Row(
        Modifier.fillMaxWidth().clickable { showGroups.value = true },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An empty group list shows a gray placeholder. Without it, joinToString would leave a
        // blank label.
        if (current.groups.isEmpty()) {
            Text(
                "No groups",
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                color = Color.Gray,
            )
        } else {
            // Groups appear in the list's own order, comma separated; for example, [0, 3, 15]
            // renders as "0, 3, 15".
            Text(
                current.groups.joinToString(", "),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary,
            )
        }
        // The weighted spacer takes up the leftover width, which keeps the hint and icon at the
        // right edge.
        Spacer(Modifier.weight(1f))
        Text(
            "Tap to change",
            color = Color.Gray,
        )
        Spacer(Modifier.width(6.dp))
        // A null contentDescription marks the icon as decorative, so accessibility services skip
        // it.
        Icon(
            imageVector = Icons.Filled.GridView,
            contentDescription = null,
            tint = Color.Gray,
        )
    }
}
