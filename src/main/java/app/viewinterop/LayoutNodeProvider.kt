@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE", "EXPOSED_SUPER_INTERFACE")

package app.viewinterop

import android.content.Context
import android.view.View
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.saveable.SaveableStateRegistry
import androidx.compose.ui.node.Owner
import androidx.compose.ui.viewinterop.ViewFactoryHolder as AndroidViewHolder
import kotlin.jvm.internal.Lambda

/** Creates a view holder for the factory and returns its layout node. */
class LayoutNodeProvider(
    @JvmField val context: Context,
    @JvmField val factory: (Context) -> View,
    @JvmField val state: CompositionContext,
    @JvmField val state2: SaveableStateRegistry?,
    @JvmField val compositeKeyHash: Int,
    @JvmField val composeNode: View,
) : Lambda<Any?>(0), () -> Any? {
    /**
     * Each call builds a new holder and returns only its layout node; composeNode must implement
     * Owner or the cast throws ClassCastException.
     */
    override fun invoke(): Any? {
        val owner = composeNode as Owner
        return AndroidViewHolder(
            context,
            factory,
            state,
            state2,
            compositeKeyHash,
            owner,
        ).layoutNode
    }
}
