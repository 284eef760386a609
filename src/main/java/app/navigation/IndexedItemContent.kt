package app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.foundation.lazy.LazyItemScope
import app.near.TxRecord
import app.near.WalletAccount

@Composable
fun LazyItemScope.IndexedItemContent(
    accountHandler: List<TxRecord>,
    accountArgs: Int,
    composableItem: State<WalletAccount?>
) {
    val source = composableItem.value?.id.orEmpty()
    // accountArgs must be a valid index into accountHandler; a null account passes an empty
    // id.
    accountsScreen(accountHandler[accountArgs], source)
}
