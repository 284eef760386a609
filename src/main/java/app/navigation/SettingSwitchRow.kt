package app.navigation

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import app.account.MainViewModel

/**
 * kind 0 builds the haptics row and any other value builds the lock row. Both branches return
 * Unit.
 */
class SettingSwitchRow(
    val viewModel: MainViewModel,
    val checkedState: MutableState<*>,
    val kind: Int,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        when (kind) {
            // Haptics row: weighted label and a trailing switch.
            0 -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Haptics", Modifier.weight(1.0f))
                    val checked = checkedState.value as Boolean
                    // A new ToggleHandler (kind 1) is built only when viewModel changed. Otherwise
                    // the stored instance is reused, so the callback object stays the same across
                    // passes.
                    val onCheckedChange = remember(viewModel) { ToggleHandler(viewModel, checkedState, 1) }
                    Switch(checked, onCheckedChange, colors = SwitchDefaults.colors(checkedTrackColor = AppTheme.primaryColor))
                }
            }
            // Lock row: title and description column, then a trailing switch.
            else -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The column takes weight 1.0f of the row, as the haptics label does, leaving
                    // the switch its own width.
                    Column(Modifier.weight(1.0f)) {
                        Text("Lock on open")
                        Text("Face, fingerprint or screen lock when MeldaVel opens or returns after 30s",
                            color = AppTheme.colors.muted, fontSize = 12.sp)
                    }
                    // This closes the column before the switch is emitted, so the switch sits
                    // beside the text instead of under it.
                    val checked = checkedState.value as Boolean
                    // kind 2 here and kind 1 in the haptics row: each row gets its own
                    // ToggleHandler over the same checkedState.
                    val onCheckedChange = remember(viewModel) { ToggleHandler(viewModel, checkedState, 2) }
                    Switch(checked, onCheckedChange, colors = SwitchDefaults.colors(checkedTrackColor = AppTheme.primaryColor))
                }
            }
        }
    }
}

/** A settings switch's handler: shows the new value and saves it (kind 1 "haptics", kind 2 "app_lock"). */
class ToggleHandler(private val viewModel: MainViewModel, private val state: MutableState<*>, private val kind: Int) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        @Suppress("UNCHECKED_CAST")
        (state as MutableState<Boolean>).value = checked
        viewModel.storage.prefs.edit().putBoolean(if (kind == 1) "haptics" else "app_lock", checked).apply()
    }
}
