/*
 * Draws a circular badge whose background tint and centre content are chosen from a numeric device
 * type code. The composable picks a background colour, clips a square of the given size to a
 * circle, then picks one centre item. For 0x0008 that item is a rainbow disc painted through the
 * private DrawScope helper at the end of the file. For every other code it is a filled icon at
 * half the badge size, with a tint that depends on the code.
 */
package dk.mo2.commissioner.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun DeviceTypeBadge(deviceType: Int?, size: Dp = 34.dp) {
    // Red appears at both ends of the sweep so the hue wraps round the disc without a visible
    // seam.
    val rainbow: Brush = Brush.sweepGradient(
        colors = listOf(
            Color.Red, Color(0xFFFF9800), Color.Yellow, Color.Green,
            Color.Blue, Color(0xFF9C27B0), Color.Red,
        ),
    )
    // Null and any unmatched code, including values of 0x1000 or more, fall back to the same light
    // grey as 0x0008. Only the two other codes get a half-transparent tint.
    val bg: Color = when (deviceType) {
        0x0008 -> Color(0xFFE0E0E0)
        0x0006 -> Color(0xFFFFF59D).copy(alpha = 0.5f)
        0x0002 -> Color(0xFFFFCC80).copy(alpha = 0.5f)
        else -> Color(0xFFE0E0E0)
    }
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(bg),
        contentAlignment = Alignment.Center,
    ) {
        // Branches are tested top to bottom, so the three exact codes win before the range test.
        // For example, 0x1005 reaches the indigo bulb, while 0x0003 or null gets the grey one.
        when {
            deviceType == 0x0008 -> {
                // Rainbow disc filling the inner circle
                Box(
                    modifier = Modifier
                        .size(size * 0.46f)
                        .clip(CircleShape)
                        .drawBehind { drawCircleBrush(rainbow) },
                )
            }
            deviceType == 0x0006 -> {
                Icon(
                    Icons.Filled.Lightbulb,
                    contentDescription = null,
                    tint = Color(0xFFFBC02D),
                    modifier = Modifier.size(size * 0.5f),
                )
            }
            deviceType == 0x0002 -> {
                Icon(
                    Icons.Filled.WbSunny,
                    contentDescription = null,
                    tint = Color(0xFFFF9800),
                    modifier = Modifier.size(size * 0.5f),
                )
            }
            // The null check is needed because deviceType is nullable, and the comparison needs a
            // plain Int.
            deviceType != null && deviceType >= 0x1000 -> {
                Icon(
                    Icons.Filled.Lightbulb,
                    contentDescription = null,
                    tint = Color(0xFF3F51B5),
                    modifier = Modifier.size(size * 0.5f),
                )
            }
            else -> {
                Icon(
                    Icons.Filled.Lightbulb,
                    contentDescription = null,
                    tint = Color.Gray,
                    modifier = Modifier.size(size * 0.5f),
                )
            }
        }
    }
}

private fun DrawScope.drawCircleBrush(brush: Brush) {
    val center = Offset(size.width / 2f, size.height / 2f)
    // The radius is half the shorter side, so on the inner box (0.46 of the badge, about 15.6 dp
    // for the default 34 dp) the circle touches the edges without spilling over.
    drawCircle(brush = brush, radius = size.minDimension / 2f, center = center)
}
