/*
 * Renders a small fixed piece of UI chosen by index, mostly button labels and short notices, with
 * index 1 drawing a snackbar from the SnackbarData passed in slotArg. Index 0 draws nothing, and
 * any index above 11 or below 0 falls to the See all label. Only index 1 reads slotArg, so callers
 * of the other indices can omit it.
 */
package app.navigation

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ScreenSlotContent(indexParam: Int, slotArg: Any? = null) {
    when (indexParam) {
        0 -> Unit

        1 -> {
            // slotArg must be a SnackbarData here; null or another type throws at the cast.
            val data = slotArg as SnackbarData
            val visuals = data.visuals
            val custom = visuals as? AppSnackbarVisuals
            // Custom visuals carry their own title; plain ones show the message as title.
            val title = custom?.title ?: visuals.message
            // Plain visuals get an empty message and are never styled as errors; for example, a
            // standard snackbar with the message Saved shows Saved as its title and nothing below
            // it.
            val message = custom?.message ?: ""
            val isError = custom?.isError ?: false
            // Clicking the snackbar dismisses it; keying on data gives each new snackbar its own
            // callback.
            val onDismiss = remember(data) { { data.dismiss() } }
            AppSnackbar(title = title, message = message, isError = isError, onClick = onDismiss)
        }

        2 -> Text("Cancel", fontWeight = FontWeight.Medium)

        3 -> Text("I saved it")

        4 -> Text("Open NFC settings", color = AppTheme.colors.content)

        5 -> Text(
            "Nothing here yet.",
            modifier = Modifier.padding(24.dp),
            color = AppTheme.colors.muted
        )

        6 -> Text("Remove", color = AppTheme.errorColor)

        7 -> Text("Keep")

        8 -> {
            Text("NEAR testnet", fontWeight = FontWeight.Bold)
            Text(
                "RPC https://rpc.testnet.near.org\nFallback https://test.rpc.fastnear.com\n" +
                        "Explorer testnet.nearblocks.io",
                color = AppTheme.colors.muted,
                fontSize = 12.sp
            )
        }

        9 -> Text("Copy & close")

        10 -> {
            Text("Account not funded yet", fontWeight = FontWeight.Bold)
            Text(
                "Implicit accounts appear on-chain after the first deposit. " +
                        "Tap to open the testnet faucet.",
                color = AppTheme.colors.muted,
                fontSize = 13.sp
            )
        }

        11 -> Text("Open NFC settings", color = AppTheme.colors.content)

        else -> Text("See all", color = AppTheme.colors.content)
    }
}
