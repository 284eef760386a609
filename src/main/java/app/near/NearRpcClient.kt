/*
 * Builds, signs and submits NEAR testnet transactions and runs read-only queries over JSON-RPC.
 * Every public call goes through sendRpc, which posts one JSON-RPC body to each URL in rpcUrls in
 * turn until one answers. Balance, metadata and payment lookups use "query" requests, and contract
 * views are decoded from the byte array that callViewFunction returns. signAndSendTransaction
 * first fetches the access key's nonce and a recent block hash. It then Borsh-serializes and
 * Ed25519-signs the transaction and submits it with "send_tx".
 */
package app.near

import android.util.Base64
import borsh.BorshWriter
import chain.tx.Action
import chain.tx.AddFullAccessKey
import chain.tx.Base58
import chain.tx.Ed25519Key
import chain.tx.FunctionCall
import chain.tx.Transfer
import java.math.BigInteger
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONObject

object NearRpcClient {
    internal val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(EndpointOverride)
        .build()

    internal val jsonMediaType = "application/json".toMediaType()

    internal val rpcUrls = listOf(
        "https://rpc.testnet.near.org",
        "https://test.rpc.fastnear.com"
    )

    /**
     * Runs on the IO dispatcher because OkHttp's execute() blocks the calling thread. The same
     * request body is posted to each endpoint in list order.
     */
    private suspend fun sendRpc(method: String, params: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        val bodyObject = JSONObject()
            .put("jsonrpc", "2.0")
            .put("id", "dontcare")
            .put("method", method)
            .put("params", params)
        val body = bodyObject
            .toString()
            .toRequestBody(jsonMediaType)

        // Transport, HTTP status and parse failures move on to the next endpoint; a WalletException
        // is a node's answer and is rethrown at once, so a rejected request is never retried elsewhere.
        var lastError: Throwable? = null
        for (rpcUrl in rpcUrls) {
            try {
                val request = Request.Builder()
                    .url(rpcUrl)
                    .post(body)
                    .build()
                val responseText = httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        throw java.io.IOException("RPC HTTP ${response.code}")
                    }
                    response.body?.string().orEmpty()
                }
                val json = JSONObject(responseText)
                if (json.has("error")) {
                    val error = json.getJSONObject("error")
                    // The error object is turned into readable text by describeRpcError.
                    // accountExists relies on that text to tell a missing account from other
                    // failures.
                    throw WalletException(describeRpcError(error))
                }
                return@withContext json.getJSONObject("result")
            } catch (error: Throwable) {
                if (error is WalletException) {
                    throw error
                }
                lastError = error
            }
        }
        throw WalletException("All NEAR RPC endpoints failed: ${lastError?.message ?: "unknown error"}")
    }

    /**
     * Maps a JSON-RPC error to text. For example, a cause name of "UNKNOWN_ACCOUNT" becomes
     * "Account does not exist on testnet". Otherwise an object-valued "data" is shown, cut to 300
     * characters. If "data" is not an object, the code falls back to "data" as text, then to
     * "message", then to "RPC error".
     */
    internal fun describeRpcError(error: JSONObject): String {
        val cause = error.optJSONObject("cause")?.optString("name").orEmpty()
        return when (cause) {
            "UNKNOWN_ACCOUNT" -> "Account does not exist on testnet"
            "UNKNOWN_ACCESS_KEY" -> "This key is not an access key of the account"
            else -> error.optJSONObject("data")?.toString()?.let { data ->
                data.take(300)
            } ?: error.optString("data", error.optString("message", "RPC error"))
        }
    }

    suspend fun getAccountBalance(accountId: String): BigInteger {
        val params = JSONObject()
            .put("request_type", "view_account")
            .put("account_id", accountId)
            .put("finality", "final")
        // The account balance comes back as a decimal string, so BigInteger keeps its full range.
        return sendRpc("query", params).getString("amount").toBigInteger()
    }

    suspend fun getTokenBalance(contractId: String, accountId: String): BigInteger {
        val args = JSONObject().put("account_id", accountId)
        val result = callViewFunction(contractId, "ft_balance_of", args)
        // The view returns the balance as a JSON string such as "\"1500\"". Trimming the quotes
        // leaves 1500.
        return result.trim('"').toBigInteger()
    }

    /**
     * Any failure, such as a missing contract or bad JSON, returns the contract id as the symbol
     * and 24 decimals. A missing field uses the same defaults one at a time.
     */
    suspend fun getTokenMetadata(contractId: String): Pair<String, Int> {
        return try {
            val result = callViewFunction(contractId, "ft_metadata", JSONObject())
            val metadata = JSONObject(result)

            Pair(
                metadata.optString("symbol", contractId),
                metadata.optInt("decimals", 24)
            )
        } catch (e: Exception) {
            Pair(contractId, 24)
        }
    }

    suspend fun accountExists(accountId: String): Boolean {
        return try {
            getAccountBalance(accountId)
            true
        } catch (error: WalletException) {
            // Only the unknown-account message counts as "does not exist". Other RPC errors still
            // propagate to the caller.
            if (error.message?.contains("does not exist") == true) false else throw error
        }
    }

    suspend fun isPaymentReceived(contractId: String, receiverId: String, nonce: String): Boolean {
        return try {
            val args = JSONObject().put("receiver_id", receiverId).put("nonce", nonce)
            val result = callViewFunction(contractId, "get_payment", args)
            // A contract that returns JSON null gives the text "null". Any exception also gives
            // false, so a failed lookup reads the same as an unpaid one.
            result != "null"
        } catch (e: Exception) {
            false
        }
    }

    /**
     * With attempts of 0 the loop never runs and the result is false. Each miss, including errors,
     * waits one second before the next try, even after the last attempt.
     */
    suspend fun pollAccountExists(accountId: String, attempts: Int): Boolean {
        repeat(attempts) {
            val exists = try {
                accountExists(accountId)
            } catch (e: Exception) {
                false
            }
            if (exists) {
                return true
            }
            delay(1000L)
        }
        return false
    }

    internal suspend fun fetchNonceAndBlockHash(accountId: String, publicKeyStr: String): Pair<Long, ByteArray> {
        val params = JSONObject()
            .put("request_type", "view_access_key")
            .put("account_id", accountId)
            .put("public_key", publicKeyStr)
            .put("finality", "final")
        val result = sendRpc("query", params)

        // This handles an error reported inside the result object. Top-level JSON-RPC errors were
        // already thrown by sendRpc.
        if (result.has("error")) {
            throw WalletException(result.getString("error"))
        }
        val nonce = result.getLong("nonce")
        val blockHash = Base58.decode(result.getString("block_hash"))
        return Pair(nonce, blockHash)
    }

    suspend fun signAndSendTransaction(
        signerId: String,
        signerKey: Ed25519Key,
        receiverId: String,
        actions: List<Action>
    ): String {
        val (nonce, blockHash) = fetchNonceAndBlockHash(signerId, signerKey.toPublicKeyString())
        val publicKeyBytes = signerKey.publicKey
        // Both the key and the block hash are written raw with no length prefix, so any other size
        // would corrupt the layout. The check throws before anything is signed.
        require(publicKeyBytes.size == 32 && blockHash.size == 32)

        // Fields are written in transaction field order. The code writes both through bw and
        // directly into its buffer, so the sequence of these calls is the byte order.
        val bw = BorshWriter(14)
        bw.writeString(signerId)
        // Key type tag 0 marks an ED25519 public key.
        bw.writeU8(0)
        val baos = bw.buffer
        baos.write(publicKeyBytes)
        // The transaction must carry a nonce greater than the access key's current nonce. Using
        // nonce + 1 means two sends on the same key can conflict.
        bw.writeU64(nonce + 1)
        bw.writeString(receiverId)
        baos.write(blockHash)

        // Little-endian u32 count prefix
        val actionCount = actions.size.toLong()
        // For example, 2 actions are written as the bytes 02 00 00 00.
        for (shift in 0 until 4) {
            baos.write((actionCount shr (shift * 8) and 0xffL).toInt())
        }
        for (action in actions) {
            when (action) {
                is FunctionCall -> {
                    // Each action starts with a one-byte enum tag: 2 for a function call, 3 for a
                    // transfer and 5 for adding a key. The args are written as a u32 length
                    // followed by the raw bytes.
                    bw.writeU8(2)
                    bw.writeString(action.method)
                    val argsLength = action.args.size.toLong()
                    for (shift in 0 until 4) {
                        baos.write((argsLength shr (shift * 8) and 0xffL).toInt())
                    }
                    baos.write(action.args)
                    bw.writeU64(action.gas)
                    bw.writeU128(action.deposit)
                }

                is Transfer -> {
                    bw.writeU8(3)
                    bw.writeU128(action.deposit)
                }

                is AddFullAccessKey -> {
                    bw.writeU8(5)
                    // The key type is ED25519. The nonce is 0 and the permission tag is 1, which
                    // the code writes for a full access key.
                    bw.writeU8(0)
                    baos.write(action.publicKey)
                    bw.writeU64(0)
                    bw.writeU8(1)
                }
            }
        }
        val txData = baos.toByteArray()

        val signerDigest = MessageDigest.getInstance("SHA-256")
        // The signature covers the SHA-256 hash of the serialized transaction, not the raw bytes.
        // The same hash is the fallback transaction id below.
        val signedTxHash = signerDigest.digest(txData)
        val signature = Ed25519Signer().apply {
            init(true, signerKey.privateKey)
            update(signedTxHash, 0, signedTxHash.size)
        }.generateSignature()

        // The signed form is the transaction bytes, then a 0 tag for the ED25519 signature type,
        // then the signature.
        val signedTx = txData + byteArrayOf(0) + signature
        val signedTxBase64 = Base64.encodeToString(signedTx, Base64.NO_WRAP)

        val sendParams = JSONObject()
            .put("signed_tx_base64", signedTxBase64)
            .put("wait_until", "EXECUTED_OPTIMISTIC")
        val result = sendRpc("send_tx", sendParams)

        // The node can still answer normally for a transaction that failed on chain. In that case
        // the failure sits under status.Failure, so it is thrown here as a WalletException.
        result.optJSONObject("status")?.optJSONObject("Failure")?.let { failure ->
            throw WalletException("Transaction failed: ${failure.toString().take(240)}")
        }
        return result.optJSONObject("transaction")?.optString("hash")
            ?: Base58.encode(signedTxHash)
    }

    /**
     * Args are sent as base64 JSON. The result's "result" is an array of byte values, each
     * narrowed to a byte and decoded as UTF-8 text.
     */
    private suspend fun callViewFunction(accountId: String, methodName: String, args: JSONObject): String {
        val params = JSONObject()
            .put("request_type", "call_function")
            .put("account_id", accountId)
            .put("method_name", methodName)
            .put("args_base64", Base64.encodeToString(args.toString().toByteArray(), Base64.NO_WRAP))
            .put("finality", "final")
        val result = sendRpc("query", params)
        val resultBytes = result.getJSONArray("result")
        return String(ByteArray(resultBytes.length()) { index -> resultBytes.getInt(index).toByte() })
    }
}
