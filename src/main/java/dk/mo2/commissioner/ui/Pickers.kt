/*
 * Two Compose dialogs edit a device: one picks a new address from a fixed grid, and the other
 * toggles membership in groups. Neither dialog changes any data itself; each choice goes out
 * through the callbacks it is given. The address dialog holds a nullable swap target, and while it
 * is set, a confirmation dialog is drawn over the picker. The group dialog keeps its own list of
 * selected groups so a tile recolours as soon as it is tapped, and each tap is also reported to
 * the caller.
 */
package dk.mo2.commissioner.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Reassign-address picker; picking an address in use asks whether to swap. */
@Composable
fun AddressPickerDialog(
    address: Int,
    used: Set<Int>,
    onDismiss: () -> Unit,
    onReassign: (Int) -> Unit,
    onSwap: (Int) -> Unit,
) {
    // Holds the in-use address the user tapped, and while it is non-null the swap confirmation
    // below is shown. It lasts across recompositions but not after this composable leaves the
    // composition.
    var swapTarget by remember { mutableStateOf<Int?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Change device address") },
        text = {
            Column {
                Text("Share-code device address 0..14.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(8.dp))
                Row(Modifier.fillMaxWidth()) {
                    // Columns form the outer loop and rows the inner one, so row * 5 + col numbers
                    // the grid row by row across 0..14. For example, col 2 and row 1 gives address
                    // 7, which sits in the third column of the second row.
                    repeat(5) { col ->
                        Column(Modifier.weight(1f)) {
                            repeat(3) { row ->
                                val a = row * 5 + col
                                // The checks run in order, so tapping the current address only
                                // dismisses even if that address is in used. A tapped address that
                                // another device uses asks to swap, and a free address is
                                // reassigned at once.
                                TextButton(
                                    onClick = {
                                        if (a == address) onDismiss()
                                        else if (a in used) swapTarget = a
                                        else onReassign(a)
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    contentPadding = PaddingValues(4.dp),
                                ) { Text(a.toString()) }
                            }
                        }
                    }
                }
            }
        },
    )
    // This dialog is drawn in addition to the picker, which stays open underneath it. Clearing
    // swapTarget first closes only the confirmation, and the picker closes only if the caller
    // stops showing it.
    swapTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { swapTarget = null },
            confirmButton = {
                TextButton(onClick = { swapTarget = null; onSwap(target) }) { Text("Swap") }
            },
            dismissButton = { TextButton(onClick = { swapTarget = null }) { Text("Cancel") } },
            title = { Text("Address $target is already in use") },
            text = { Text("Swap the two devices?") },
        )
    }
}

/** Group-membership picker: a 4x4 grid of groups 0..15, toggled on tap. */
@Composable
fun GroupPickerDialog(
    member: List<Int>,
    onDismiss: () -> Unit,
    onToggle: (group: Int, joined: Boolean) -> Unit,
) {
    // The copy of member is taken on the first composition only, so later changes to member do not
    // reach this dialog while it stays open. Tile colours come from sel, not from member.
    val sel = remember { mutableStateListOf<Int>().apply { addAll(member) } }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Done") } },
        title = { Text("Group membership") },
        text = {
            Column {
                for (row in 0 until 4) {
                    Row(
                        Modifier.padding(vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        for (col in 0 until 4) {
                            // Groups are numbered row by row: row 2 and col 3 gives group 11.
                            val g = row * 4 + col
                            // The click handler captures this value and uses its opposite as the
                            // new state. A tile that is off therefore adds g, which is absent from
                            // sel, so no duplicate is added. The handler then reports the group
                            // and its new state to onToggle.
                            val on = g in sel
                            Box(
                                modifier = Modifier.weight(1f).aspectRatio(1f)
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(if (on) MaterialTheme.colorScheme.primary else Color(0xFFEFEFEF))
                                    .clickable { val join = !on; if (join) sel.add(g) else sel.remove(g); onToggle(g, join) },
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    g.toString(),
                                    color = if (on) Color.White else Color.DarkGray,
                                    fontWeight = if (on) FontWeight.Bold else FontWeight.Normal,
                                    fontFamily = FontFamily.Monospace,
                                )
                            }
                        }
                    }
                }
            }
        },
    )
}
