/*
 * Merges remote transaction history with on-device records that are not yet in it, publishes the
 * result newest first, and always clears the loading flag.
 */
package app.account

import app.near.loadTransactionHistory
import app.near.WalletAccount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class LoadHistoryAction(
    private val controller: MainViewModel,
    private val account: WalletAccount,
) {
    suspend fun run() {
        try {
            // fetch the remote history off the main thread, then add the
            // on-device transactions that the remote list doesn't contain yet
            val remote = withContext(Dispatchers.IO) { loadTransactionHistory(account.id) }
            val local = controller.storage.loadHistory(account.id)
            val pending = local.filter { a -> remote.none { b -> b.hash == a.hash } }
            // Ties on timestamp sort by hash descending, so hashes "b" and "a" with the same time
            // are listed as "b", then "a".
            controller.history.value = (remote + pending).sortedWith { a, b ->
                if (b.timestampMs != a.timestampMs) b.timestampMs.compareTo(a.timestampMs)
                else b.hash.compareTo(a.hash)
            }
        } catch (error: CancellationException) {
            // Cleared here because the rethrow skips the final clear. On other failures, history
            // keeps its previous value.
            controller.historyLoading.value = false
            throw error
        } catch (_: Exception) {
            controller.reportNotice("History unavailable", "Showing on-device history — NearBlocks couldn't be reached.")
        }
        controller.historyLoading.value = false
    }
}
