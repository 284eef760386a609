/*
 * Small stateless composables for overlays and cards. BusyOverlay dims the screen and blocks input
 * behind a spinner. DismissibleMessage shows a message with a dismiss hint. NfcDiagnosticsRows
 * turns an NfcDiagnostics snapshot into label/value rows. Each reads only what it is given.
 */
package app.navigation

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.nfc.NfcDiagnostics
import app.ui.PulseHalo

// Full-screen busy overlay with an optional status line.
@Composable
internal fun AnimatedVisibilityScope.BusyOverlay(message: State<String?>) {
  // The 0.85 alpha lets the screen underneath show faintly through the dimmed background.
  Box(
    modifier = Modifier
      .fillMaxSize()
      .background(AppTheme.colors.background.copy(alpha = 0.85f))
      // Swallows taps so nothing underneath reacts while the overlay is up.
      .clickable { },
    contentAlignment = Alignment.Center,
  ) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
      PulseHalo(size = 160) {
        CircularProgressIndicator()
      }
      // A null message renders as empty text, so the column keeps its shape. Reading message.value
      // here recomposes the overlay when the status changes.
      Text(text = message.value ?: "", color = AppTheme.colors.muted)
    }
  }
}

// Card body for a one-shot message that the user taps away.
@Composable
internal fun ColumnScope.DismissibleMessage(message: String) {
  // There is no click handler in this composable, so the container must handle the tap that
  // dismisses it.
  Text(text = message, fontSize = 13.sp)
  Text(
    text = "Tap to dismiss",
    modifier = Modifier.padding(top = 4.dp),
    color = AppTheme.colors.muted,
    fontSize = 11.sp,
  )
}

// Card body listing the NFC diagnostics as label/value rows.
@Composable
internal fun ColumnScope.NfcDiagnosticsRows(diagnostics: State<NfcDiagnostics>) {
  // The State is read once, so every row in one composition comes from the same snapshot.
  val diag = diagnostics.value
  // List order is row order. The two adapter lookups show "present"/"null", and the other booleans
  // show "yes"/"no".
  listOf(
    "Result" to diag.state.name,
    "NfcManager adapter" to (if (diag.adapterViaManager) "present" else "null"),
    "getDefaultAdapter" to (if (diag.adapterViaDefault) "present" else "null"),
    "NFC enabled" to (if (diag.enabled) "yes" else "no"),
    "FEATURE_NFC" to (if (diag.featureNfc) "yes" else "no"),
    "FEATURE_NFC_HCE" to (if (diag.featureHce) "yes" else "no"),
    "FEATURE_NFC_HCE_F" to (if (diag.featureHceF) "yes" else "no"),
    "MeldaVel HCE service registered" to (if (diag.serviceRegistered) "yes" else "no"),
    "MeldaVel default for its AID" to when (diag.isDefaultForAid) {
      // A null value prints "n/a", which keeps "not applicable" apart from a real "no".
      null -> "n/a"
      true -> "yes"
      false -> "no"
    },
    "Preferred service requested" to (if (diag.preferredRequested) "yes (Receive open)" else "no"),
    "Reader mode active" to (if (diag.readerModeActive) "yes" else "no"),
    "Android" to diag.androidVersion,
    "Device" to diag.device,
  ).forEach { (label, value) ->
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
      // Label and value each take weight 1f, so each gets half the row width.
      Text(
        text = label,
        modifier = Modifier.weight(1f),
        color = AppTheme.colors.muted,
        fontSize = 12.sp,
      )
      // The value is monospaced and right-aligned, so values line up at the right edge.
      Text(
        text = value,
        modifier = Modifier.weight(1f),
        fontSize = 12.sp,
        fontFamily = FontFamily.Monospace,
        textAlign = TextAlign.End,
      )
    }
  }
}
