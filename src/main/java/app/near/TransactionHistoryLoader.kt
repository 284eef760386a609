/*
 * Fetches one page of NearBlocks transactions for an account and maps each JSON entry to a
 * TxRecord. Missing fields fall back to empty strings, null or defaults instead of failing. A
 * non-2xx reply raises a WalletException carrying the status code.
 */
package app.near

import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigInteger

/**
 * Testnet transaction history for [accountId], newest first, from NearBlocks (`/txns-only`),
 * 25 per page.
 */
suspend fun loadTransactionHistory(accountId: String): List<TxRecord> {
    val url = "https://api-testnet.nearblocks.io/v1/account/$accountId/txns-only" +
        "?per_page=25&order=desc"
    val req = Request.Builder().url(url).build()
    NearRpcClient.httpClient.newCall(req).execute().use { res ->
        if (!res.isSuccessful) throw WalletException("NearBlocks ${res.code}")
        val arr = JSONObject(res.body!!.string()).optJSONArray("txns") ?: JSONArray()
        return (0 until arr.length()).map { i ->
            val tx = arr.getJSONObject(i)
            val actions = tx.optJSONArray("actions")
            var deposit: BigInteger? = null
            var method: String? = null
            if (actions != null) {
                for (j in 0 until actions.length()) {
                    val a = actions.getJSONObject(j)
                    // Sum the deposits of all actions; remember the last called method.
                    val amount = a.optString("deposit").toBigDecimalOrNull()
                    // Deposits are parsed as decimals and truncated to whole numbers before
                    // summing, so "1000" and "250" give 1250. The amount stays null when no action
                    // has a parseable deposit.
                    if (amount != null) deposit = (deposit ?: BigInteger.ZERO) + amount.toBigInteger()
                    if (a.optString("action") == "FUNCTION_CALL") method = a.optString("method")
                }
            }
            // block_timestamp is divided by 1_000_000 to turn nanoseconds into milliseconds, so
            // 1700000000000000000 becomes 1700000000000. An unparseable timestamp gives 0, and a
            // missing outcomes object counts as success.
            TxRecord(
                hash = tx.optString("transaction_hash"),
                signer = tx.optString("signer_account_id", tx.optString("predecessor_account_id")),
                receiver = tx.optString("receiver_account_id"),
                amount = deposit,
                timestampMs = (tx.optString("block_timestamp").toBigDecimalOrNull()?.toLong() ?: 0L) / 1_000_000,
                success = tx.optJSONObject("outcomes")?.optBoolean("status", true) ?: true,
                method = method,
            )
        }
    }
}
