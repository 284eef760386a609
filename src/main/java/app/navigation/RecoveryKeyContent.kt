package app.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import chain.tx.Ed25519Key

class RecoveryKeyContent(private val subject: Any, private val kind: Int, private val extra: Any) {

    @Composable
    operator fun invoke() {
        // kind decides the casts. 0 needs a String subject and Tone extra, and any other value
        // needs Ed25519Key and ClipboardManager. Mismatched types throw ClassCastException.
        when (kind) {
            // A single line of text in the given tone's color.
            0 -> {
                Text(subject as String, color = (extra as Tone).color)
            }
            // Export recovery key: the whole key is tappable to copy it.
            else -> {
                // Used as a remember key below so the copy action tracks the current key.
                val secretKey = subject as Ed25519Key
                val clipboard = extra as ClipboardManager
                Column {
                    Text("This secret key is the only way to recover the account on another device.", color = AppTheme.colors.muted)
                    Spacer(Modifier.height(12.dp))
                    // The clip comes before the background so the fill is rounded. Clickable comes
                    // before padding so the padded area is also tappable.
                    Text(
                        text = secretKey.toSecretKeyString(),
                        modifier = Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .background(AppTheme.colors.card)
                            .clickable(onClick = remember(clipboard, secretKey) { ClipboardAction(clipboard, 3, secretKey) })
                            .padding(12.dp),
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                    Text("Tap to copy", color = AppTheme.colors.muted, fontSize = 12.sp)
                }
            }
        }
    }
}
