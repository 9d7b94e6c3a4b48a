/*
 * Provides shared Compose building blocks: a translucent rounded card modifier, a 4×4 grid that
 * marks which of the cells 0–15 appear in a list, and a two-column lazy grid wrapper with 12 dp
 * gaps. GroupGrid and CardGrid hold no state of their own. They draw only what their parameters
 * supply and recompose when callers pass new values.
 */
package dk.mo2.commissioner.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Clipping comes before the background so the fill follows the rounded corners, and the border
 * uses the same shape so the outline lines up with it.
 */
fun Modifier.glassCard(corner: Int = 16): Modifier =
    this
        .clip(RoundedCornerShape(corner.dp))
        .background(Color.White.copy(alpha = 0.06f))
        .border(1.dp, Color.White.copy(alpha = 0.10f), RoundedCornerShape(corner.dp))

/** 4×4 grid of cells 0-15, highlighting those contained in [groups]. */
@Composable
fun GroupGrid(groups: List<Int>) {
    Column(
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        for (row in 0 until 4) {
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
                for (col in 0 until 4) {
                    // Cells are numbered row by row; for example, row 2, column 3 gives cell 11.
                    val g = row * 4 + col
                    // Entries outside 0–15 highlight nothing, and a duplicate entry has the same
                    // effect as a single one.
                    val on = g in groups
                    Box(
                        modifier = Modifier
                            .size(13.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(
                                if (on) Color(0xFF4CAF50).copy(alpha = 0.85f) else Color.Gray.copy(alpha = 0.55f),
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The text colour switches with the fill so the number stays readable on
                        // both green and gray.
                        Text(
                            "$g",
                            fontSize = 8.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = if (on) Color.White else Color.Black,
                        )
                    }
                }
            }
        }
    }
}

/** 2-column card grid. */
@Composable
fun CardGrid(modifier: Modifier = Modifier, content: LazyGridScope.() -> Unit) {
    // Callers add items through the LazyGridScope block, and the grid composes those items lazily.
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}
