/*
 * Wraps a tappable Material card, with 4 dp of vertical space around it. Inside, a column lays out
 * the caller's content inset 16 dp from the card's edges.
 */
package app.theme

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A padded card that reacts to a tap. */
@Composable
fun ClickableCard(modifier: Modifier = Modifier, onClick: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Card(onClick = onClick, modifier = modifier.padding(vertical = 4.dp)) {
        androidx.compose.foundation.layout.Column(Modifier.padding(16.dp), content = content)
    }
}
