@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE", "EXPOSED_SUPER_INTERFACE")

package app.viewinterop

import android.content.Context
import android.view.View
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.saveable.SaveableStateRegistry
import androidx.compose.ui.node.Owner
import androidx.compose.ui.viewinterop.ViewFactoryHolder
import kotlin.jvm.internal.Lambda

/** Creates a view holder for the factory and returns its layout node. */
class LayoutNodeProvider(
    @JvmField val context: Context,
    @JvmField val factory: (Context) -> View,
    @JvmField val parentContext: CompositionContext,
    @JvmField val stateRegistry: SaveableStateRegistry?,
    @JvmField val compositeKeyHash: Int,
    @JvmField val ownerView: View,
) : Lambda<Any?>(0), () -> Any? {
    /**
     * Each call builds a new holder and returns only its layout node; ownerView must implement
     * Owner or the cast throws ClassCastException.
     */
    override fun invoke(): Any? {
        val owner = ownerView as Owner
        return ViewFactoryHolder(
            context,
            factory,
            parentContext,
            stateRegistry,
            compositeKeyHash,
            owner,
        ).layoutNode
    }
}
