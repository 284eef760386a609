/*
 * Lays out the main screen area inside the scaffold padding, cross-fading between destinations as
 * screenState changes and overlaying two optional layers. When pendingKey holds a key and a
 * message, a modal dialog shows the recovery key until the user confirms, which calls
 * clearAccountCreated on the view model. A message banner fades in whenever eventState holds a
 * non-null string. Box stacks its children in order, so the dialog and the banner draw over the
 * animated screen.
 */
package app.navigation

import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import app.account.Destination
import app.account.MainViewModel
import app.nfc.NfcState
import chain.tx.Ed25519Key

@Composable
fun NavGraphContent(
    screenState: State<Destination>,
    navigator: MainViewModel,
    context: Context,
    nfcState: State<NfcState>,
    isSetUp: State<Boolean>,
    pendingKey: State<Pair<Ed25519Key, String>?>,
    clipboard: ClipboardManager,
    eventState: MutableState<String?>,
    padding: PaddingValues
) {
    Box(Modifier.padding(padding).fillMaxSize()) {
        val screen = screenState.value
        AnimatedContent(
            targetState = screen,
            transitionSpec = remember<AnimatedContentTransitionScope<Destination>.() -> ContentTransform> {
                { fadeIn() togetherWith fadeOut() }
            },
            label = "nav"
        ) { target ->
            ScreenContent(target, navigator, context, nfcState, isSetUp)
        }
        // Reading pendingKey.value here makes the dialog appear or disappear when the pair is set
        // or cleared.
        val pending = pendingKey.value
        if (pending != null) {
            val key = pending.first
            val message = pending.second
            // The dialog can only be closed through its confirm button.
            val onDismissRequest = remember { {} }
            AlertDialog(
                onDismissRequest = onDismissRequest,
                confirmButton = {
                    TextButton(onClick = { navigator.clearAccountCreated() }) {
                        Text("I saved it")
                    }
                },
                title = { Text(message) },
                text = { RecoveryKeyContent(key, 1, clipboard)() }
            )
        }
        // AnimatedVisibility keeps its content composed during the fade-out, so MessageBanner can
        // still be drawn after eventState has turned null.
        AnimatedVisibility(visible = eventState.value != null, enter = fadeIn(), exit = fadeOut()) {
            MessageBanner(eventState)
        }
    }
}
