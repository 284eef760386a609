package app.viewinterop;

import android.view.View;

import androidx.compose.animation.AnimatedVisibilityKt;
import androidx.compose.animation.EnterTransition;
import androidx.compose.animation.ExitTransition;
import androidx.compose.animation.core.Transition;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.node.LayoutNode;
import androidx.compose.ui.viewinterop.AndroidView_androidKt;
import androidx.compose.ui.viewinterop.ViewFactoryHolder;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

/**
 * Calls into Compose that Kotlin source cannot make: composables called with an explicit Composer,
 * and the internal view holder of a layout node.
 */
public final class InteropCalls {
    private InteropCalls() {
    }

    /** AndroidView(factory, modifier, onReset, onRelease, update) with every argument given. */
    @SuppressWarnings("unchecked")
    public static void androidView(Function1 factory, Modifier modifier, Function1 onReset, Function1 onRelease,
                                   Function1 update, Composer composer, int changed) {
        AndroidView_androidKt.AndroidView(factory, modifier, onReset, onRelease, update, composer, changed, 0);
    }

    /**
     * AnimatedVisibility of a Transition<Boolean> whose state is the visibility. Only the forced
     * bit of changed is passed on: the captured flags leave out the visibility lambda added here.
     */
    @SuppressWarnings("unchecked")
    public static void animatedVisibility(Transition transition, Modifier modifier, EnterTransition enter,
                                          ExitTransition exit, Function3 content, Composer composer, int changed) {
        AnimatedVisibilityKt.AnimatedVisibility(transition, visible -> (Boolean) visible, modifier, enter, exit,
                content, composer, changed & 1, 0);
    }

    /** The view holder that AndroidView set on the node; IllegalStateException if there is none. */
    @SuppressWarnings("unchecked")
    public static ViewFactoryHolder<View> requireHolder(LayoutNode node) {
        Object holder = node.getInteropViewFactoryHolder$ui_release();
        if (holder == null) {
            throw new IllegalStateException("Required value was null.");
        }
        return (ViewFactoryHolder<View>) holder;
    }
}
