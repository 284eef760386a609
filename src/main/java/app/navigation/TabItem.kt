package app.navigation

import app.account.Destination

data class TabItem(
    val screen: Destination,
    val label: String,
    val icon: m0.e_2,
) {
    /**
     * Overrides the data-class default, so output starts with "Tab(" and not "TabItem(".
     */
    override fun toString(): String = "Tab(screen=$screen, label=$label, icon=$icon)"
}
