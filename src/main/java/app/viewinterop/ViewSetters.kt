/*
 * Seven shared setter objects, one per kind. Each takes a layout node and a value, gets the node's
 * view holder through InteropCalls.requireHolder and copies the value onto one holder property.
 * Instances keep no state besides kind, so the companion singletons can be reused for every node.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE", "EXPOSED_SUPER_INTERFACE")

package app.viewinterop

import android.view.View
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.lifecycle.LifecycleOwner
import androidx.savedstate.SavedStateRegistryOwner
import kotlin.jvm.internal.Lambda

/** Copies one AndroidView parameter onto the view holder of a layout node; [kind] selects the parameter. */
class ViewSetter(arity: Int, @JvmField val kind: Int) : Lambda<Unit>(arity), (LayoutNode, Any?) -> Unit {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(node: LayoutNode, value: Any?) {
        // Kinds 0 to 5 assign holder fields with unchecked casts; any other kind reads value as a
        // LayoutDirection.
        when (kind) {
            0 -> InteropCalls.requireHolder(node).updateBlock = value as (View) -> Unit
            1 -> InteropCalls.requireHolder(node).releaseBlock = value as (View) -> Unit
            2 -> InteropCalls.requireHolder(node).modifier = value as Modifier
            3 -> InteropCalls.requireHolder(node).density = value as Density
            4 -> InteropCalls.requireHolder(node).lifecycleOwner = value as LifecycleOwner
            5 -> InteropCalls.requireHolder(node).savedStateRegistryOwner =
                value as SavedStateRegistryOwner
            else -> {
                // The holder is assigned to a View, so it is itself a view and takes the direction
                // directly.
                val view: View = InteropCalls.requireHolder(node)
                // Compose's two-value enum is mapped to the platform constants; the when covers
                // both values, so no else is needed.
                view.layoutDirection = when (value as LayoutDirection) {
                    LayoutDirection.Ltr -> android.util.LayoutDirection.LTR
                    LayoutDirection.Rtl -> android.util.LayoutDirection.RTL
                }
            }
        }
    }

    /**
     * Arity 2 matches the two-argument invoke; each constant's kind matches the branch its name
     * describes.
     */
    companion object {
        @JvmField
        val UpdateBlockSetter = ViewSetter(2, 0)

        @JvmField
        val ReleaseBlockSetter = ViewSetter(2, 1)

        @JvmField
        val ModifierSetter = ViewSetter(2, 2)

        @JvmField
        val DensitySetter = ViewSetter(2, 3)

        @JvmField
        val LifecycleOwnerSetter = ViewSetter(2, 4)

        @JvmField
        val SavedStateOwnerSetter = ViewSetter(2, 5)

        @JvmField
        val LayoutDirectionSetter = ViewSetter(2, 6)
    }
}
