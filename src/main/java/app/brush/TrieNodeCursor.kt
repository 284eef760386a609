package app.brush

/** A text foreground: a packed color in [style], or a [brush] drawn at [alpha]. */
interface TrieNodeCursor {
    val style: Long
    val brush: androidx.compose.ui.graphics.Brush?
    val alpha: Float
}
