/*
 * Calls internal Compose view-interop pieces directly, which the file-level Suppress makes
 * reachable. They are the AndroidView content block, the ViewSetter setters, the saved-state and
 * callback actions, the layout-node provider, and the AnimatedVisibility and context-menu blocks.
 * Each test composes with the compose rule and finds the ViewFactoryHolder around the created
 * TextView. It then checks the holder and the calls list, which records the update, reset and
 * release callbacks in the order they run.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.viewinterop

import android.content.Context
import android.os.Parcelable
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.updateTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.contextmenu.ContextMenuColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.rememberCompositionContext
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.viewinterop.ViewFactoryHolder
import androidx.compose.ui.window.PopupPositionProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InteropTest {
    @get:Rule val rule = createComposeRule()

    /**
     * Callback names in the order they ran; the assertions compare whole lists, so order matters.
     */
    private val calls = mutableListOf<String>()
    /**
     * Both are set during composition: text by the factory and parent by
     * rememberCompositionContext.
     */
    private lateinit var text: TextView
    private lateinit var parent: CompositionContext

    /** Composes AndroidView through its restart block; returns the holder around the TextView. */
    @Suppress("UNCHECKED_CAST")
    private fun composeAndroidView(): ViewFactoryHolder<View> {
        // Id 7 and freezesText let the TextView's text go into its saved state under key 7.
        val factory = { c: Context -> TextView(c).apply { id = 7; freezesText = true; text = "abc" }.also { text = it } }
        val update = { _: View -> calls += "update" }
        rule.setContent {
            parent = rememberCompositionContext()
            // Invoking the block with currentComposer runs it inside this composition, like a call
            // from composable code.
            InteropContent(factory, Modifier, { _: View -> calls += "reset" }, { _: View -> calls += "release" }, update, 0, 0)
                .invoke(currentComposer, 0)
        }
        rule.waitForIdle()
        // The factory's view is added to the holder, so its parent is the holder.
        return text.parent as ViewFactoryHolder<View>
    }

    @Test fun settersAndStateActionsReachTheViewHolder() {
        val holder = composeAndroidView()
        // Composition ran update once, and neither reset nor release.
        assertEquals(listOf("update"), calls)
        rule.runOnIdle {
            val node = holder.layoutNode
            ViewSetter.LayoutDirectionSetter(node, LayoutDirection.Rtl)
            assertEquals(View.LAYOUT_DIRECTION_RTL, holder.rawLayoutDirection)
            ViewSetter.DensitySetter(node, Density(3f))
            assertEquals(3f, holder.density.density)
            ViewSetter.UpdateBlockSetter(node, { v: View -> (v as TextView).text = "u" })
            assertEquals("u", text.text.toString())
            // ModifierSetter needs a Modifier, so a String fails the cast. A LayoutNode with no
            // holder makes DensitySetter throw.
            assertThrows(ClassCastException::class.java) { ViewSetter.ModifierSetter(node, "x") }
            assertThrows(IllegalStateException::class.java) { ViewSetter.DensitySetter(LayoutNode(), Density(1f)) }

            // Action 0 returns the saved view state, which holds an entry under the TextView's id
            // 7.
            val saved = ViewStateAction(holder, 0).invoke() as SparseArray<Parcelable>
            assertTrue(saved.get(7) != null)
            ViewStateAction(holder, 2).invoke()
            ViewStateAction(holder, 1).invoke()
            // The calls list shows that action 2 ran reset and action 1 ran release.
            assertEquals(listOf("update", "reset", "release"), calls)
            ViewStateAction(holder, 3).invoke()
            // After action 3 the text is still the "u" set by the update block.
            assertEquals("u", text.text.toString())
        }
    }

    @Test fun nodeProviderBuildsAHolderForTheFactory() {
        val holder = composeAndroidView()
        rule.runOnIdle {
            val owner = holder.layoutNode.owner as View
            // Builds a fresh node for a new TextView factory. The last argument must be the
            // compose owner view, because passing the TextView fails with ClassCastException.
            val node = LayoutNodeProvider(owner.context, { c: Context -> TextView(c) }, parent, null, 42, owner).invoke()
            assertTrue(InteropCalls.requireHolder(node as LayoutNode).view is TextView)
            assertThrows(ClassCastException::class.java) { LayoutNodeProvider(owner.context, { c: Context -> TextView(c) }, parent, null, 42, text).invoke() }
        }
    }

    @Test fun animatedVisibilityAndMenuRestartsCompose() {
        val content: @Composable AnimatedVisibilityScope.() -> Unit = { calls += "content" }
        // Places the popup at the origin whatever the anchor and sizes are.
        val corner = object : PopupPositionProvider {
            override fun calculatePosition(anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize) = IntOffset.Zero
        }
        val colors = ContextMenuColors(Color.White, Color.Black, Color.Black, Color.Gray, Color.Gray)
        rule.setContent {
            // One transition is visible and one is not, so content should run only for the visible
            // one.
            for (visible in listOf(true, false)) {
                InteropContent(updateTransition(visible, null), Modifier, fadeIn(), fadeOut(), content, 0, 1).invoke(currentComposer, 0)
            }
            InteropContent(corner, {}, Modifier, colors, {}, 0).invoke(currentComposer, 0)
        }
        rule.waitForIdle()
        // Only the visible transition composes its content.
        assertEquals(listOf("content"), calls)
        // The menu block must show exactly one popup.
        assertEquals(1, rule.onAllNodes(isPopup()).fetchSemanticsNodes().size)
    }
}
