package app.viewinterop

import android.os.Parcelable
import android.util.SparseArray
import kotlin.jvm.internal.Lambda

/**
 * Deferred action on a holder's view; kind 0 returns the saved hierarchy state, the others run one
 * block and return Unit.
 */
class ViewStateAction(
    @JvmField val holder: AndroidViewHolder,
    @JvmField val kind: Int,
) : Lambda<Any?>(0), () -> Any? {
    override fun invoke(): Any? =
        when (kind) {
            0 -> { // save view state
                val bundle = SparseArray<Parcelable>()
                holder.view.saveHierarchyState(bundle)
                bundle
            }
            // The release block runs before dispose, while the holder is still intact.
            1 -> { // release + dispose
                val view = holder.view
                holder.releaseBlock(view)
                holder.dispose()
                Unit
            }
            2 -> { // reset
                val view = holder.view
                holder.resetBlock(view)
                Unit
            }
            else -> { // update
                val view = holder.view
                holder.updateBlock(view)
                Unit
            }
        }
}
