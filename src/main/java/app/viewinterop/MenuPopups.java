/*
 * Gives callers one static method that shows Compose's context menu popup. The method passes the
 * position provider, dismiss callback, modifier, colours, item builder, composer and change flags
 * straight through.
 */
package app.viewinterop;

import androidx.compose.foundation.contextmenu.ContextMenuColors;
import androidx.compose.foundation.contextmenu.ContextMenuUi_androidKt;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.window.PopupPositionProvider;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/** Shows Compose's context menu popup, a composable called with an explicit Composer. */
public final class MenuPopups {
    /**
     * The constructor is private because the class only holds the static call.
     */
    private MenuPopups() {
    }

    public static void show(PopupPositionProvider positionProvider, Function0<Unit> onDismiss, Modifier modifier,
                            ContextMenuColors colors, Function1 contentBuilder, Composer composer, int changed) {
        // The final 0 tells the popup that none of its parameters takes its default value.
        ContextMenuUi_androidKt.ContextMenuPopup(positionProvider, onDismiss, modifier, colors, contentBuilder,
                composer, changed, 0);
    }
}
