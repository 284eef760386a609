/*
 * Shared screen pieces: an account-id icon, a halo drawn behind centred content, a centred
 * two-line headline, and a screen that offers setup or settings when there is no account.
 * PulseHalo keeps one infinite transition running. It hands the transition's phase, the pulsing
 * flag and the current content colour to PulseCanvasDraw, which paints on a canvas the size of the
 * box. SetupRequired is built from StatusHeadline and SubmitButton.
 */
package app.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AlternateEmail
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.navigation.AppTheme
import app.navigation.PulseCanvasDraw
import app.ui.components.SubmitButton

val NearIdIcon = Icons.Filled.AlternateEmail

/** [content] centred in a [size] dp square, with expanding rings behind it while [pulsing]. */
@Composable
fun PulseHalo(modifier: Modifier = Modifier, pulsing: Boolean = true, size: Int, content: @Composable () -> Unit) {
    // The phase rises linearly from 0 to 1 over 2400 ms and then jumps back to 0 (Restart), so
    // each cycle starts afresh instead of running backwards.
    val phase = rememberInfiniteTransition(label = "halo").animateFloat(
        0f, 1f, infiniteRepeatable(tween(2400, easing = LinearEasing), RepeatMode.Restart), label = "phase",
    )
    // The box alone sets the square's size; matchParentSize lets the canvas fill that square
    // without changing it.
    Box(modifier.size(size.dp), contentAlignment = Alignment.Center) {
        // The canvas is drawn before content, so the rings sit behind whatever content shows.
        Canvas(Modifier.matchParentSize(), onDraw = PulseCanvasDraw(pulsing, LocalContentColor.current, phase))
        content()
    }
}

/** A centred headline with an optional muted line under it. */
@Composable
fun StatusHeadline(title: String, subtitle: String? = null) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, style = MaterialTheme.typography.headlineMedium, textAlign = TextAlign.Center)
        // When there is no subtitle, only the title is composed, and no empty line is left under
        // it.
        if (subtitle != null) Text(subtitle, color = AppTheme.colors.muted, textAlign = TextAlign.Center)
    }
}

/** Shown instead of a screen that needs an account while there is none. */
@Composable
fun SetupRequired(onSetUp: () -> Unit, onOpenSettings: () -> Unit) {
    // spacedBy with CenterVertically puts 12 dp between the children and centres the whole group
    // vertically in the full-size column.
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        StatusHeadline("Add an account first", "Create or import a NEAR testnet account to use this screen")
        SubmitButton("Set up an account", Modifier.fillMaxWidth(), onClick = onSetUp)
        // The outlined style marks settings as the secondary choice next to setup.
        SubmitButton("App settings", Modifier.fillMaxWidth(), outlined = true, onClick = onOpenSettings)
    }
}
