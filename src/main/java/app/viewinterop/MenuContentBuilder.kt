@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.viewinterop

import androidx.compose.foundation.contextmenu.ContextMenuScope

/** Adds a context menu's items. */
internal typealias MenuContentBuilder = ContextMenuScope.() -> Unit
