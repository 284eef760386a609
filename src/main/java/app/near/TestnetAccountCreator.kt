package app.near

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Create a `.testnet` account [newAccountId] with [newAccountPublicKey] via the testnet helper
 * (POST https://helper.testnet.near.org/account). Returns null when created, else a
 * human-readable reason.
 */
suspend fun createTestnetAccount(newAccountId: String, newAccountPublicKey: String): String? = try {
    val body = JSONObject()
        .put("newAccountId", newAccountId)
        .put("newAccountPublicKey", newAccountPublicKey)
        .toString()
    val req = Request.Builder()
        .url("https://helper.testnet.near.org/account")
        .post(body.toRequestBody(NearRpcClient.jsonMediaType))
        .build()
    NearRpcClient.httpClient.newCall(req).execute().use { res ->
        val raw = res.body?.string() ?: ""
        when {
            // This is checked before isSuccessful because a 429 is also unsuccessful but gets its
            // own message.
            res.code == 429 -> "Testnet account helper is rate-limited right now — try again later"
            !res.isSuccessful -> {
                // An error body may not be JSON or may lack "message", so the raw text is used
                // instead, cut to 120 characters.
                val msg = runCatching { JSONObject(raw).optString("message", raw) }
                    .getOrDefault(raw)
                "Helper refused: ${msg.take(120)}"
            }
            // Success status: a Failure in status means the account wasn't actually created on-chain.
            else -> {
                // A success body that can't be parsed counts as created, so null is returned.
                val failed = runCatching {
                    val status = JSONObject(raw).optJSONObject("status")
                    status != null && status.has("Failure")
                }.getOrDefault(false)
                if (failed) "Account creation failed on-chain" else null
            }
        }
    }
} catch (e: Exception) {
    "Can't reach the testnet helper (${e.message?.take(60) ?: "network"})"
}
