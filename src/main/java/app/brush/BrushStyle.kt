/*
 * Pairs a shader brush with an alpha as a text foreground that paints only through the brush, with
 * equality and hashing over both fields.
 */
package app.brush

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ShaderBrush

class BrushStyle(
    val value: ShaderBrush,
    override val alpha: Float,
) : TextForeground {

    override val color: Long
        get() {
            return Color.Unspecified.value.toLong()
        }
    override val brush: Brush get() = value

    /**
     * Alpha is compared with compareTo, so NaN equals NaN while 0.0f and -0.0f differ.
     */
    override fun equals(other: Any?): Boolean = other === this || (other is BrushStyle && this.value == other.value && this.alpha.compareTo(other.alpha) == 0)
    override fun hashCode(): Int = 31 * value.hashCode() + alpha.hashCode()
    override fun toString(): String = "BrushStyle(value=$value, alpha=$alpha)"
}
