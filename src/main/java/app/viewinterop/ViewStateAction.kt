/*
 * Zero-argument actions bound to one ViewFactoryHolder, where kind picks save, release, reset or
 * update. Only save returns a value, a SparseArray of view state; every other kind returns Unit.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE", "EXPOSED_SUPER_INTERFACE")

package app.viewinterop

import android.os.Parcelable
import android.util.SparseArray
import android.view.View
import androidx.compose.ui.viewinterop.ViewFactoryHolder
import kotlin.jvm.internal.Lambda

class ViewStateAction(
    @JvmField val holder: ViewFactoryHolder<View>,
    @JvmField val kind: Int,
) : Lambda<Any?>(0), () -> Any? {
    override fun invoke(): Any? =
        when (kind) {
            // saveHierarchyState stores state only for views that have an id, keyed by that id.
            0 -> { // save view state
                val bundle = SparseArray<Parcelable>()
                holder.view.saveHierarchyState(bundle)
                bundle
            }
            1 -> { // release + dispose
                holder.release.invoke()
                Unit
            }
            2 -> { // reset
                val view = holder.view
                holder.resetBlock.invoke(view)
                Unit
            }
            else -> { // update
                val view = holder.view
                holder.updateBlock.invoke(view)
                Unit
            }
        }
}
