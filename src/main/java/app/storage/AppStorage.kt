package app.storage

import android.content.Context
import app.near.TxRecord
import app.near.WalletAccount
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's preferences: the account list ("accounts"), the active account ("active"), each
 * account's on-device history ("hist_<id>"), the payment contract ("contract") and the settings
 * ("theme", "rp", "app_lock", "haptics").
 */
class AppStorage(context: Context) {
    val prefs = context.getSharedPreferences("meldavel", Context.MODE_PRIVATE)

    fun saveAccounts(accounts: List<WalletAccount>) {
        val arr = JSONArray()
        for (a in accounts) {
            // A missing passkey id is left out, since optString would read a JSON null as "null".
            arr.put(JSONObject().put("id", a.id).put("pk", a.publicKey).put("src", a.source).putOpt("pkc", a.passkeyCredentialId))
        }
        prefs.edit().putString("accounts", arr.toString()).apply()
    }

    /** Newest first. */
    fun loadHistory(accountId: String): List<TxRecord> {
        val arr = JSONArray(prefs.getString("hist_$accountId", "[]"))
        return (0 until arr.length()).map { arr.getJSONObject(it) }.map { j ->
            TxRecord(j.getString("hash"), j.getString("signer"), j.getString("receiver"),
                j.optString("amount").toBigIntegerOrNull(), j.getLong("ts"), j.getBoolean("ok"),
                j.optString("method").ifEmpty { null })
        }
    }

    /** Adds [record] unless its hash is already there, keeping the newest [MAX_RECORDS]. */
    fun addHistory(accountId: String, record: TxRecord) {
        val records = (loadHistory(accountId).filter { it.hash != record.hash } + record)
            .sortedByDescending { it.timestampMs }.take(MAX_RECORDS)
        val arr = JSONArray()
        for (r in records) {
            arr.put(JSONObject().put("hash", r.hash).put("signer", r.signer).put("receiver", r.receiver)
                .putOpt("amount", r.amount?.toString()).put("ts", r.timestampMs).put("ok", r.success).putOpt("method", r.method))
        }
        prefs.edit().putString("hist_$accountId", arr.toString()).apply()
    }

    /** The payment contract that one-time requests go through; empty when none is set. */
    fun loadContract(): String = prefs.getString("contract", "").orEmpty()

    companion object {
        private const val MAX_RECORDS = 100
    }
}
