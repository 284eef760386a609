/*
 * Builds one row of a lazy account list: it looks up the account at the given index and shows it
 * in a clickable card, passing the view model and the shared selection and toggle states to the
 * card's content.
 */
package app.navigation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.account.MainViewModel
import app.near.WalletAccount
import app.theme.ClickableCard
import androidx.compose.ui.Modifier

class AccountItemContent(private val items: List<WalletAccount>, private val model: MainViewModel, private val selection: MutableState<String?>, private val toggle: MutableState<Boolean>) {

    /**
     * Renders one account row inside the sheet's list; tapping the card selects that account.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
    // The index must lie within items, since an out-of-range index throws
    // IndexOutOfBoundsException.
    val item = items[index]
    ClickableCard(
        Modifier.fillMaxWidth(),
        remember(model, item) { AccountSelectAction(model, item, 0) },
        AccountCardContent(item, model, selection, toggle),
    )
}

}
