/*
 * Renders the scan status area, picking content from the status string. Null shows an editable
 * amount field bound to the amount state. Text containing "Tag ready" shows a spinner above the
 * text. Any other text shows a pulsing NFC halo with centered text. The amount state is the only
 * state held; it is read here and written through StateUpdater.
 */
package app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.icons.NfcIcon
import app.ui.PulseHalo
import app.ui.components.AmountField

/** Content of the status area: amount input while idle, a progress column once a tag is ready, otherwise a framed message. */
class ScanStatusContent(
    @JvmField val amount: MutableState<String>,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, status: String?) {
        // The Box fills the area and centers whichever branch is shown.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Each branch is its own group in the composition, so switching branches
            // replaces the earlier content instead of reusing its slots.
            if (status == null) {
                // Reading amount.value during composition subscribes this block, so each edit
                // recomposes the field with the new text.
                val value = amount.value
                // Remember has no key, so the updater built on first composition is kept on every
                // recomposition.
                val onChange = remember { StateUpdater(amount, 9) }
                AmountField(value, onChange, "NEAR")
            } else {
                // The match is case sensitive: "Tag ready for payment" takes the spinner branch,
                // but "tag ready" falls through to the halo.
                val tagReady = status.contains("Tag ready", ignoreCase = false)
                val centerHorizontally = Alignment.CenterHorizontally
                if (tagReady) {
                    Column(Modifier, Arrangement.Top, centerHorizontally) {
                        CircularProgressIndicator()
                        Spacer(Modifier.height(16.dp))
                        Text(status)
                    }
                } else {
                    Column(Modifier, Arrangement.Top, centerHorizontally) {
                        // The halo here is sized 240.
                        PulseHalo(size = 240) { Icon(NfcIcon, null) }
                        Text(status, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
                    }
                }
            }
        }
    }
}
