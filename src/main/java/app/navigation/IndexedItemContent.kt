package app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.foundation.lazy.LazyItemScope
import app.near.TxRecord
import app.near.WalletAccount

@Composable
fun LazyItemScope.IndexedItemContent(
    history: List<TxRecord>,
    index: Int,
    account: State<WalletAccount?>
) {
    val source = account.value?.id.orEmpty()
    // index must be a valid index into history; a null account passes an empty
    // id.
    HistoryRow(history[index], source)
}
