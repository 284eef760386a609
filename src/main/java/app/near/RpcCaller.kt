/*
 * Sends one JSON-RPC 2.0 request to each URL in NearRpcClient.rpcUrls in order until one returns a
 * result object. rpcCallUrl reports 5xx and 429 replies as "RPC <code>" WalletExceptions. rpcCall
 * treats those, and any other exception, as a reason to try the next URL, but rethrows other
 * WalletExceptions, such as JSON-RPC errors, at once.
 */
package app.near

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Calls [method] on each RPC endpoint in turn, moving on after transport errors and 5xx/429 replies. */
suspend fun rpcCall(method: String, params: JSONObject): JSONObject {
    val payload = JSONObject()
        .put("jsonrpc", "2.0")
        .put("id", "meldavel")
        .put("method", method)
        .put("params", params)
        .toString()
    var lastFallbackable: Throwable? = null
    for (url in NearRpcClient.rpcUrls) {
        try {
            return rpcCallUrl(url, payload)
        } catch (e: Exception) {
            // Only retry on format/transport errors and 5xx/429; surface JSON-RPC
            // errors immediately.
            if (e is WalletException && (e.message ?: "").startsWith("RPC ")) {
                lastFallbackable = e
                continue
            } else if (e is WalletException) {
                throw e
            } else {
                lastFallbackable = e
            }
        }
    }
    // This line is reached only after every endpoint has failed. With an empty URL list, nothing
    // is tried and the message is "Network error".
    throw WalletException(lastFallbackable?.message ?: "Network error")
}

private suspend fun rpcCallUrl(url: String, payload: String): JSONObject {
    val req = Request.Builder().url(url).post(payload.toRequestBody(NearRpcClient.jsonMediaType)).build()
    NearRpcClient.httpClient.newCall(req).execute().use { res ->
        val body = res.body?.string() ?: ""
        if (res.code >= 500 || res.code == 429) throw WalletException("RPC ${res.code}")
        val json = JSONObject(body)
        json.optJSONObject("error")?.let {
            throw WalletException(NearRpcClient.describeRpcError(it))
        }
        // A reply with neither an error nor a result makes getJSONObject throw a JSONException,
        // which rpcCall treats as a reason to try the next endpoint.
        return json.getJSONObject("result")
    }
}
