package app.brush

/** A text foreground: a packed color in [color], or a [brush] drawn at [alpha]. */
interface TextForeground {
    val color: Long
    val brush: androidx.compose.ui.graphics.Brush?
    val alpha: Float
}
