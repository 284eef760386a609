/*
 * Renders one of three UI fragments chosen by index, taking its inputs as untyped Any arguments
 * that each branch casts to the type it needs. Index 0 draws navigation bar items for navItems,
 * index 1 draws a top-bar icon button, and any other index draws an icon above bold text. Callers
 * must pass arguments that match the branch, since a wrong type fails with ClassCastException at
 * the cast.
 */
package app.navigation

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.account.Destination

/**
 * Covers the casts to a function type and to MutableState<Boolean>, whose generic parameters are
 * erased and not checked at runtime.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun ComposableSwitchLambda(index: Int, composableItem: Any, composableText: Any, scope: Any) {
    when (index) {
        // Index 0 needs a RowScope scope and a (Destination) -> Unit callback; composableItem is
        // the current screen, matched by equality.
        0 -> with(scope as RowScope) {
            val onNavigate = composableText as (Destination) -> Unit
            navItems.forEach { item ->
                val onClick = remember(onNavigate, item) { { onNavigate(item.screen) } }
                NavigationBarItem(
                    selected = composableItem == item.screen,
                    onClick = onClick,
                    icon = { Icon(item.icon, contentDescription = item.label) },
                    label = { Text(item.label) },
                    colors = NavigationBarItemDefaults.colors(
                        indicatorColor = AccentColor.copy(alpha = 0.25f),
                        selectedIconColor = AppTheme.colors.content,
                        selectedTextColor = AppTheme.colors.content,
                        unselectedIconColor = AppTheme.colors.muted,
                        unselectedTextColor = AppTheme.colors.muted
                    )
                )
            }
        }

        1 -> {
            // For index 1, composableItem must be a MutableState<Boolean> and composableText a
            // Context; both go to handleTopBarAction on click.
            val state = composableItem as MutableState<Boolean>
            val context = composableText as Context
            val onClick = remember(state, context) { { handleTopBarAction(state, context) } }
            IconButton(onClick = onClick) {
                TopBarActionIcon()
            }
        }

        else -> {
            // Any other index, negative ones included, expects an ImageVector and a String; the
            // icon has no content description, so the text is its only label.
            Icon(composableItem as ImageVector, contentDescription = null, modifier = Modifier.size(22.dp))
            Spacer(Modifier.height(18.dp))
            Text(composableText as String, fontWeight = FontWeight.Bold)
        }
    }
}
