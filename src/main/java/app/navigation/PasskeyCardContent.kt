/*
 * Shows the passkey option as a row with a key icon, a title above a status line, and a switch
 * bound to the shared checked flag. The status line comes from statusState, where null means the
 * check has not finished yet. Reading statusState and domain here makes the row recompose when
 * either one changes. The switch's change handler is remembered with enabled as its only key.
 */
package app.navigation

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Key
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import app.meldaVel.NotReady
import app.meldaVel.ResolutionState

class PasskeyCardContent(private val enabled: Boolean, private val statusState: androidx.compose.runtime.State<ResolutionState?>, private val domain: androidx.compose.runtime.State<String>, private val checked: MutableState<Boolean>) {

    @Composable
    operator fun invoke(scope: ColumnScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Key, contentDescription = null)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column whatever width the icon and switch leave, so long
            // status lines wrap instead of pushing the switch off the row.
            Column(Modifier.weight(1f)) {
                Text("Protect with a passkey", fontWeight = FontWeight.Medium)
                Text(
                    // Status line: still checking, usable, or why the passkey can't be used.
                    when (val st = statusState.value) {
                        null -> "Checking ${domain.value}\u2026"
                        is ResolutionState.Ready -> "Every payment also needs your synced passkey"
                        is NotReady -> "Passkey needs the MeldaVel site live \u2014 ${st.reason}. Set your domain in Settings \u2192 Advanced."
                    },
                    color = AppTheme.colors.muted,
                    fontSize = 13.sp,
                )
            }
            // With enabled false the switch is drawn disabled and ignores taps, but it still shows
            // the current checked value.
            Switch(
                checked = checked.value,
                onCheckedChange = remember(enabled) { PasskeyToggleCallback(enabled, checked) },
                enabled = enabled,
                colors = SwitchDefaults.colors(checkedTrackColor = AccentColor),
            )
        }
    }
}
