/*
 * Pairs a navigation destination with its tab label and icon.
 */
package app.navigation

import androidx.compose.ui.graphics.vector.ImageVector
import app.account.Destination

data class TabItem(
    val screen: Destination,
    val label: String,
    val icon: ImageVector,
) {
    override fun toString(): String = "Tab(screen=$screen, label=$label, icon=$icon)"
}
