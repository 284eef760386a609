/*
 * Lays out an optional icon and a semibold caption side by side, vertically centered, with 22dp of
 * padding on each side.
 */
package app.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class LabeledIconRow(private val icon: ImageVector?, private val tint: Color, private val text: String) {

    /** An optional icon beside a caption, both colored with [tint]. */
    @Composable
    operator fun invoke() {
        // Center arrangement matters only when the row is given more width than its content needs.
        Row(Modifier.padding(horizontal = 22.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            // A null icon also drops the spacer, so no 10dp gap is left before the caption.
            if (icon != null) {
                // A null contentDescription marks the icon as decorative, so accessibility
                // services read only the caption.
                Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = tint)
                Spacer(Modifier.width(10.dp))
            }
            Text(text, color = tint, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
