/*
 * Restart lambda for three composables. Each instance captures one call's arguments and, when
 * invoked with a Composer, calls the same composable again. Kind 0 goes to
 * InteropCalls.androidView, kind 1 to InteropCalls.animatedVisibility, and any other to
 * MenuPopups.show. Field meanings shift with kind, and the second constructor packs the menu
 * arguments into the shared slots. The file-level suppressions allow references to Compose members
 * not normally visible.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE", "EXPOSED_SUPER_INTERFACE")

package app.viewinterop

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.Transition
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.foundation.contextmenu.ContextMenuColors
import androidx.compose.ui.window.PopupPositionProvider
import kotlin.jvm.internal.Lambda

/** Restart block that calls an interop composable again with its captured arguments; [kind] selects which one. */
class InteropContent : Lambda<Any?>, (Composer, Int) -> Any? {
    /**
     * Only the first constructor can give 0 or 1; the second always sets 2.
     */
    @JvmField
    val kind: Int

    /**
     * Kind 0: factory function; kind 1: Transition; menu: MenuContentBuilder.
     */
    @JvmField
    val source: Any?

    @JvmField
    val modifier: Modifier

    /**
     * Slots mean the three view callbacks for kind 0, enter, exit and content for kind 1, and
     * provider, dismiss callback and colors for the menu.
     */
    @JvmField
    val firstBlock: Any?

    @JvmField
    val secondBlock: Any?

    @JvmField
    val thirdBlock: Any?

    @JvmField
    val changedFlags: Int

    /**
     * thirdBlock is taken as a Function here; kind 1 later casts it to ComposableLambdaImpl.
     */
    constructor(
        source: Any?,
        modifier: Modifier,
        firstBlock: Any?,
        secondBlock: Any?,
        thirdBlock: Function<*>,
        changedFlags: Int,
        kind: Int,
    ) : super(2) {
        this.kind = kind
        this.source = source
        this.modifier = modifier
        this.firstBlock = firstBlock
        this.secondBlock = secondBlock
        this.thirdBlock = thirdBlock
        this.changedFlags = changedFlags
    }

    /**
     * Colors go into thirdBlock and the content builder into source; the else branch casts them
     * back from those same slots.
     */
    constructor(
        positionProvider: PopupPositionProvider,
        onDismiss: () -> Unit,
        modifier: Modifier,
        colors: ContextMenuColors,
        contentBuilder: MenuContentBuilder,
        changedFlags: Int,
    ) : super(2) {
        this.kind = 2
        this.firstBlock = positionProvider
        this.secondBlock = onDismiss
        this.modifier = modifier
        this.thirdBlock = colors
        this.source = contentBuilder
        this.changedFlags = changedFlags
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Composer, flags: Int): Any? {
        when (kind) {
            0 -> {
                // Setting bit 0 marks the replayed call as forced, so the callee does not skip it.
                val changed = updateChangedFlags(changedFlags or 1)
                InteropCalls.androidView(
                    source as (Any?) -> Any?,
                    modifier,
                    firstBlock as (Any?) -> Any?,
                    secondBlock as (Any?) -> Any?,
                    thirdBlock as (Any?) -> Any?,
                    composer,
                    changed,
                )
            }
            1 -> {
                val changed = updateChangedFlags(changedFlags or 1)
                InteropCalls.animatedVisibility(
                    source as Transition<*>,
                    modifier,
                    firstBlock as EnterTransition,
                    secondBlock as ExitTransition,
                    thirdBlock as ComposableLambdaImpl,
                    composer,
                    changed,
                )
            }
            else -> {
                val changed = updateChangedFlags(changedFlags or 1)
                MenuPopups.show(
                    firstBlock as PopupPositionProvider,
                    secondBlock as () -> Unit,
                    modifier,
                    thirdBlock as ContextMenuColors,
                    source as MenuContentBuilder,
                    composer,
                    changed,
                )
            }
        }
        // Every branch ends here, so the result is always Unit.
        return Unit
    }
}
