package app.near

import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/** Distinct account IDs from the NearBlocks testnet keys lookup for [publicKey]; empty on any failure. */
suspend fun loadAccountsForKey(publicKey: String): List<String> = try {
    val req = Request.Builder().url("https://api-testnet.nearblocks.io/v1/keys/$publicKey").build()
    NearRpcClient.httpClient.newCall(req).execute().use { res ->
        if (!res.isSuccessful) return@use emptyList<String>()
        // A reply without a "keys" array gives an empty list, not a failure.
        val arr = JSONObject(res.body!!.string()).optJSONArray("keys") ?: JSONArray()
        (0 until arr.length())
            .map { arr.getJSONObject(it).optString("account_id") }
            .filter { it.isNotEmpty() }
            .distinct()
    }
} catch (e: Exception) {
    emptyList()
}
