/*
 * Stand-in for the NEAR testnet and the services around it (servers that can't be had here): one
 * HTTP server on 127.0.0.1 that answers NEAR JSON-RPC (query, send_tx), the NearBlocks keys and
 * transactions endpoints, the testnet account helper and each passkey site's assetlinks.json, from
 * an in-memory chain: accounts with balances and access keys, a fungible token, a payment
 * contract. send_tx decodes the Borsh signed transaction, checks key, nonce, block hash and the
 * ed25519 signature over SHA-256 of the transaction, then applies its actions all or nothing.
 * start() points the app at it through the system property meldavel.endpoint.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs an HTTP server on a loopback port and answers each request under a lock on the instance, so
 * the JSON-RPC, indexer, account-helper and assetlinks handlers and the set-up methods all share
 * the in-memory accounts, tokens, payment records and transaction list. A signed transaction goes
 * from rpc through sendTx, which parses and verifies it and advances the key's nonce, then through
 * execute and apply, which snapshot the state and run move and call for each action. If an action
 * fails, apply restores the snapshot and the transaction is still listed as failed.
 */
class TestnetStandIn private constructor() : AutoCloseable {
    class Account(var balance: BigInteger, val keys: MutableMap<String, Long> = linkedMapOf())
    class FungibleToken(val symbol: String, val decimals: Int, val balances: MutableMap<String, BigInteger> = mutableMapOf())
    class ChainTx(val hash: String, val signedBase64: String, val signer: String, val receiver: String, val actions: JSONArray, val involved: Set<String>, val success: Boolean, val timeMs: Long)
    private class ActionFailure(message: String) : Exception(message)

    val accounts = mutableMapOf<String, Account>()
    val tokens = mutableMapOf(TOKEN to FungibleToken("USDC", 6))
    /** Payment contract id -> "receiver|nonce" -> the recorded payment. */
    val payments = mutableMapOf(PAYMENT_CONTRACT to mutableMapOf<String, JSONObject>())
    val transactions = mutableListOf<ChainTx>()
    /** Host -> statements served at https://host/.well-known/assetlinks.json. */
    val sites = mutableMapOf<String, JSONArray>()
    /** False: every connection is dropped unanswered, as with no network. */
    @Volatile var online = true
    /** False: the account helper turns requests away, as when it is out of service. */
    @Volatile var helperOnline = true
    /** False: the NearBlocks indexer answers 503, as when it is down. */
    @Volatile var indexerOnline = true
    /** Hosts that answer 503, as an overloaded RPC endpoint does. */
    val busyHosts = mutableSetOf<String>()
    /**
     * The block hash is fixed for the chain's whole life, and block heights just count
     * transactions. A real chain keeps making blocks, so a transaction signed over an old hash
     * expires there but never here, while any other hash is reported Expired at once.
     */
    val blockHash = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            try {
                if (online) {
                    val (code, body) = try {
                        synchronized(this) { route(exchange) }
                    } catch (e: Exception) {
                        500 to JSONObject().put("message", e.toString())
                    }
                    val bytes = body.toString().toByteArray()
                    exchange.responseHeaders.add("Content-Type", "application/json")
                    exchange.sendResponseHeaders(code, bytes.size.toLong())
                    exchange.responseBody.write(bytes)
                }
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    override fun close() {
        server.stop(0)
        if (System.getProperty(ENDPOINT) == url) System.clearProperty(ENDPOINT)
    }

    // ---- set-up used by the driver and the tests ----

    /** Creates (or tops up) [accountId] with [yocto] and, when given, a full-access [publicKey]; an implicit one as a transfer would. */
    fun fund(accountId: String, yocto: BigInteger, publicKey: String? = null) = synchronized(this) {
        val account = receiving(accountId) ?: Account(BigInteger.ZERO).also { accounts[accountId] = it }
        account.balance += yocto
        // Keys added here start at nonce 0, so a key's first transaction passes with any nonce
        // above 0. A real chain starts new keys at a nonce derived from the block height.
        if (publicKey != null) account.keys.putIfAbsent(publicKey, 0L)
    }

    fun mintToken(accountId: String, units: BigInteger) = synchronized(this) {
        val token = tokens.getValue(TOKEN)
        token.balances[accountId] = (token.balances[accountId] ?: BigInteger.ZERO) + units
    }

    /** Makes https://[host]/.well-known/assetlinks.json list [packageName] signed by [fingerprint] ("AA:BB:…"). */
    fun publishAssetLinks(host: String, packageName: String, fingerprint: String) = synchronized(this) {
        sites[host] = JSONArray().put(JSONObject()
            .put("relation", JSONArray().put("delegate_permission/common.handle_all_urls").put("delegate_permission/common.get_login_creds"))
            .put("target", JSONObject().put("namespace", "android_app").put("package_name", packageName)
                .put("sha256_cert_fingerprints", JSONArray().put(fingerprint))))
    }

    fun balanceOf(accountId: String): BigInteger? = synchronized(this) { accounts[accountId]?.balance }

    fun tokenBalanceOf(accountId: String): BigInteger = synchronized(this) { tokens.getValue(TOKEN).balances[accountId] ?: BigInteger.ZERO }

    // ---- HTTP ----

    private fun route(exchange: HttpExchange): Pair<Int, Any> {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val host = (exchange.requestHeaders.getFirst("Host") ?: "").substringBefore(':')
        return when {
            host in busyHosts -> 503 to JSONObject().put("message", "Service unavailable")
            exchange.requestMethod == "POST" && path == "/account" -> createAccount(JSONObject(read(exchange)))
            exchange.requestMethod == "POST" && path == "/" -> 200 to rpc(JSONObject(read(exchange)))
            path.startsWith("/v1/") && !indexerOnline -> 503 to JSONObject().put("message", "Service unavailable")
            path.startsWith("/v1/keys/") -> 200 to keysLookup(URLDecoder.decode(path.removePrefix("/v1/keys/"), "UTF-8"))
            path.startsWith("/v1/account/") && path.endsWith("/txns-only") ->
                200 to accountTransactions(path.removePrefix("/v1/account/").removeSuffix("/txns-only"), query["per_page"]?.toIntOrNull() ?: 25)
            path == "/.well-known/assetlinks.json" -> sites[host]?.let { 200 to it } ?: (404 to JSONObject().put("message", "Not found"))
            else -> 404 to JSONObject().put("message", "Not found")
        }
    }

    private fun read(exchange: HttpExchange) = exchange.requestBody.readBytes().toString(Charsets.UTF_8)

    private fun rpc(request: JSONObject): JSONObject {
        val reply = JSONObject().put("jsonrpc", "2.0").put("id", request.opt("id"))
        val params = request.optJSONObject("params") ?: JSONObject()
        return try {
            reply.put("result", when (request.optString("method")) {
                "query" -> query(params)
                "send_tx" -> sendTx(Base64.getDecoder().decode(params.getString("signed_tx_base64")))
                else -> throw RpcError("METHOD_NOT_FOUND", "Method not found", JSONObject())
            })
        } catch (e: Exception) {
            val error = e as? RpcError ?: RpcError("PARSE_ERROR", "Parse error", e.message ?: e.toString())
            reply.put("error", JSONObject().put("name", "HANDLER_ERROR").put("code", -32000).put("message", error.message)
                .put("cause", JSONObject().put("name", error.causeName).put("info", JSONObject())).put("data", error.data))
        }
    }

    private class RpcError(val causeName: String, message: String, val data: Any) : Exception(message)

    private fun query(params: JSONObject): JSONObject {
        val accountId = params.getString("account_id")
        val account = accounts[accountId]
        return when (params.getString("request_type")) {
            "view_account" -> {
                account ?: throw RpcError("UNKNOWN_ACCOUNT", "account $accountId does not exist while viewing", "account $accountId does not exist while viewing")
                // Locked balance, storage_usage and code_hash are fixed values here, unlike a
                // node, which reports each account's own.
                JSONObject().put("amount", account.balance.toString()).put("locked", "0").put("storage_usage", 182)
                    .put("code_hash", "11111111111111111111111111111111").put("block_hash", base58(blockHash)).put("block_height", transactions.size + 1)
            }
            "view_access_key" -> {
                val publicKey = params.getString("public_key")
                val nonce = account?.keys?.get(publicKey)
                    ?: throw RpcError("UNKNOWN_ACCESS_KEY", "access key $publicKey does not exist while viewing", "access key $publicKey does not exist while viewing")
                // Every key is reported as full access. A node also reports function-call keys,
                // with their allowance and receiver.
                JSONObject().put("nonce", nonce).put("permission", "FullAccess").put("block_hash", base58(blockHash)).put("block_height", transactions.size + 1)
            }
            "call_function" -> {
                val args = JSONObject(String(Base64.getDecoder().decode(params.getString("args_base64"))).ifEmpty { "{}" })
                val result = view(accountId, params.getString("method_name"), args)
                val bytes = result.toByteArray()
                JSONObject().put("result", JSONArray(bytes.map { it.toInt() and 0xff })).put("logs", JSONArray())
            }
            else -> throw RpcError("PARSE_ERROR", "Unknown request type", JSONObject())
        }
    }

    private fun view(contract: String, method: String, args: JSONObject): String {
        val token = tokens[contract]
        val contractPayments = payments[contract]
        return when {
            token != null && method == "ft_balance_of" -> JSONObject.quote((token.balances[args.getString("account_id")] ?: BigInteger.ZERO).toString())
            token != null && method == "ft_metadata" ->
                JSONObject().put("spec", "ft-1.0.0").put("name", token.symbol).put("symbol", token.symbol).put("decimals", token.decimals).toString()
            contractPayments != null && method == "get_payment" ->
                contractPayments["${args.getString("receiver_id")}|${args.getString("nonce")}"]?.toString() ?: "null"
            else -> throw RpcError("CONTRACT_EXECUTION_ERROR", "wasm execution failed", "MethodNotFound: $contract.$method")
        }
    }

    // ---- send_tx ----

    private class Reader(bytes: ByteArray) : ByteArrayInputStream(bytes) {
        val position get() = pos
        fun bytes(n: Int) = ByteArray(n).also { require(read(it) == n) { "Truncated transaction" } }
        fun u8() = bytes(1)[0].toInt() and 0xff
        fun little(n: Int) = bytes(n).reversedArray().let { BigInteger(1, it) }
        fun u32() = little(4).toInt()
        fun u64() = little(8).toLong()
        fun string() = String(bytes(u32()), Charsets.UTF_8)
        fun publicKey() = if (u8() == 0) "ed25519:" + base58(bytes(32)) else throw IllegalArgumentException("Unsupported key type")
    }

    private fun sendTx(signed: ByteArray): JSONObject {
        val r = Reader(signed)
        val signer = r.string()
        val publicKey = r.publicKey()
        val nonce = r.u64()
        val receiver = r.string()
        val txBlockHash = r.bytes(32)
        val actions = (0 until r.u32()).map {
            when (r.u8()) {
                2 -> JSONObject().put("action", "FUNCTION_CALL").put("method", r.string()).put("args", String(r.bytes(r.u32())))
                    .put("gas", r.u64()).put("deposit", r.little(16).toString())
                3 -> JSONObject().put("action", "TRANSFER").put("deposit", r.little(16).toString())
                5 -> JSONObject().put("action", "ADD_KEY").put("public_key", r.publicKey()).put("deposit", "0").also {
                    r.u64()
                    require(r.u8() == 1) { "Only full-access keys are supported" }
                }
                else -> throw RpcError("INVALID_TRANSACTION", "Unsupported action", JSONObject())
            }
        }
        val txBytes = signed.copyOfRange(0, r.position)
        require(r.u8() == 0) { "Unsupported signature type" }
        val signature = r.bytes(64)
        val hash = MessageDigest.getInstance("SHA-256").digest(txBytes)
        val invalid = { kind: String, detail: JSONObject ->
            RpcError("INVALID_TRANSACTION", "Transaction is invalid", JSONObject().put("TxExecutionError", JSONObject().put("InvalidTxError", JSONObject().put(kind, detail))))
        }
        val account = accounts[signer] ?: throw invalid("SignerDoesNotExist", JSONObject().put("signer_id", signer))
        val stored = account.keys[publicKey] ?: throw invalid("InvalidAccessKeyError", JSONObject().put("AccessKeyNotFound", JSONObject().put("account_id", signer).put("public_key", publicKey)))
        val verifier = Ed25519Signer().apply { init(false, Ed25519PublicKeyParameters(base58Decode(publicKey.removePrefix("ed25519:")), 0)); update(hash, 0, hash.size) }
        if (!verifier.verifySignature(signature)) throw invalid("InvalidSignature", JSONObject())
        if (nonce <= stored) throw invalid("InvalidNonce", JSONObject().put("tx_nonce", nonce).put("ak_nonce", stored))
        if (!txBlockHash.contentEquals(blockHash)) throw invalid("Expired", JSONObject())
        account.keys[publicKey] = nonce

        val txHash = base58(hash)
        // No gas or fee is charged, so a signer's balance changes by exactly the deposits its
        // actions attach, unlike a real chain, where each transaction burns gas. The gas value
        // parsed for a function call is never used.
        val failure = execute(txHash, Base64.getEncoder().encodeToString(signed), signer, receiver, actions)
        val status = if (failure == null) JSONObject().put("SuccessValue", "")
        else JSONObject().put("Failure", JSONObject().put("ActionError", JSONObject().put("kind", JSONObject().put("FunctionCallError", JSONObject().put("ExecutionError", failure)))))
        return JSONObject().put("status", status).put("final_execution_status", "EXECUTED_OPTIMISTIC")
            .put("transaction", JSONObject().put("hash", txHash).put("signer_id", signer).put("receiver_id", receiver).put("nonce", nonce))
    }

    /** Runs a transaction's actions and lists it; the reason when an action failed. */
    private fun execute(hash: String, signed: String, signer: String, receiver: String, actions: List<JSONObject>): String? {
        val involved = mutableSetOf(signer, receiver)
        val failure = try {
            apply(signer, receiver, actions, involved)
            null
        } catch (e: ActionFailure) {
            e.message
        }
        transactions += ChainTx(hash, signed, signer, receiver, JSONArray(actions), involved, failure == null, System.currentTimeMillis())
        return failure
    }

    /**
     * Another wallet (the payer's phone) pays the request [link] it read, as its own signed
     * transaction would: NEAR or the token, directly or through the request's payment contract;
     * [units] when the request leaves the amount to the payer. Returns the transaction hash.
     */
    fun payRequest(payer: String, link: String, units: BigInteger? = null): String = synchronized(this) {
        val q = link.substringAfter('?').split('&').associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val to = q.getValue("to")
        val amount = units ?: BigInteger(q["amount"] ?: "0")
        val token = q["token"] ?: "near"
        val contract = q["c"].orEmpty()
        val request = JSONObject().put("receiver_id", to).put("nonce", q["nonce"] ?: "static").put("expires_at", q["exp"]?.toLong() ?: 0L)
        val viaContract = contract.isNotEmpty() && q["nonce"] != null && q["nonce"] != "static"
        fun call(method: String, args: JSONObject, deposit: BigInteger) =
            JSONObject().put("action", "FUNCTION_CALL").put("method", method).put("args", args.toString()).put("deposit", deposit.toString())
        val (receiver, action) = when {
            token == "near" && !viaContract -> to to JSONObject().put("action", "TRANSFER").put("deposit", amount.toString())
            token == "near" -> contract to call("pay", request, amount)
            !viaContract -> token to call("ft_transfer", JSONObject().put("receiver_id", to).put("amount", amount.toString()), BigInteger.ONE)
            else -> token to call("ft_transfer_call", JSONObject().put("receiver_id", contract).put("amount", amount.toString()).put("msg", request.toString()), BigInteger.ONE)
        }
        val hash = base58(ByteArray(32).also { SecureRandom().nextBytes(it) })
        execute(hash, "", payer, receiver, listOf(action))?.let { throw IllegalStateException(it) }
        hash
    }

    /** Applies every action or none: state is restored when one fails. */
    private fun apply(signer: String, receiver: String, actions: List<JSONObject>, involved: MutableSet<String>) {
        val balances = accounts.mapValues { it.value.balance }
        val keys = accounts.mapValues { it.value.keys.toMap() }
        val tokenBalances = tokens.mapValues { it.value.balances.toMap() }
        val paid = payments.mapValues { it.value.toMap() }
        val existing = accounts.keys.toSet()
        try {
            for (action in actions) {
                val deposit = BigInteger(action.getString("deposit"))
                move(signer, receiver, deposit)
                when (action.getString("action")) {
                    "ADD_KEY" -> {
                        if (receiver != signer) throw ActionFailure("ActorNoPermission")
                        accounts.getValue(signer).keys.putIfAbsent(action.getString("public_key"), 0L)
                    }
                    "FUNCTION_CALL" -> call(signer, receiver, action.getString("method"), JSONObject(action.getString("args")), deposit, involved)
                }
            }
        } catch (e: Exception) {
            accounts.keys.retainAll(existing)
            accounts.forEach { (id, account) ->
                account.balance = balances.getValue(id)
                account.keys.clear(); account.keys.putAll(keys.getValue(id))
            }
            tokens.forEach { (id, token) -> token.balances.clear(); token.balances.putAll(tokenBalances.getValue(id)) }
            payments.forEach { (id, records) -> records.clear(); records.putAll(paid.getValue(id)) }
            throw e as? ActionFailure ?: ActionFailure(e.message ?: e.toString())
        }
    }

    /** The account [to]; a 64-hex implicit one not there yet is created with its own key; else null. */
    private fun receiving(to: String): Account? = accounts[to] ?: if (IMPLICIT.matches(to)) {
        Account(BigInteger.ZERO).also {
            it.keys["ed25519:" + base58(ByteArray(32) { i -> to.substring(i * 2, i * 2 + 2).toInt(16).toByte() })] = 0L
            accounts[to] = it
        }
    } else null

    /** NEAR moves [amount] from [from] to [to]; a 64-hex implicit receiver is created with its own key. */
    private fun move(from: String, to: String, amount: BigInteger) {
        val payer = accounts.getValue(from)
        if (payer.balance < amount) throw ActionFailure("NotEnoughBalance: $from has ${payer.balance}, needs $amount")
        val payee = receiving(to) ?: throw ActionFailure("AccountDoesNotExist: $to")
        payer.balance -= amount
        payee.balance += amount
    }

    private fun call(signer: String, contract: String, method: String, args: JSONObject, deposit: BigInteger, involved: MutableSet<String>) {
        val token = tokens[contract]
        val contractPayments = payments[contract]
        when {
            token != null && (method == "ft_transfer" || method == "ft_transfer_call") -> {
                if (deposit != BigInteger.ONE) throw ActionFailure("Requires attached deposit of exactly 1 yoctoNEAR")
                val to = args.getString("receiver_id")
                val amount = BigInteger(args.getString("amount"))
                val have = token.balances[signer] ?: BigInteger.ZERO
                if (amount.signum() <= 0 || have < amount) throw ActionFailure("The account doesn't have enough balance")
                // There is no storage registration: any account on this chain counts as
                // registered. A real NEP-141 token first needs a storage deposit from the
                // receiver, and it also refuses a transfer to the sender itself, which passes
                // here.
                if (to !in accounts) throw ActionFailure("The account $to is not registered")
                involved += to
                if (method == "ft_transfer_call") {
                    // The receiving contract's ft_on_transfer decides; anything it can't use is refunded.
                    val receivers = payments[to] ?: return
                    val msg = runCatching { JSONObject(args.getString("msg")) }.getOrNull() ?: return
                    val payee = msg.optString("receiver_id")
                    // Here ft_transfer_call moves tokens straight from the signer to the payee,
                    // and only when the payment contract records the request. Otherwise nothing
                    // moves and the call still succeeds. A real NEP-141 token first credits the
                    // receiving contract, calls its ft_on_transfer, and refunds whatever comes
                    // back unused in ft_resolve_transfer.
                    if (payee !in accounts || !record(receivers, payee, msg, signer, amount, contract)) return
                    involved += payee
                    token.balances[signer] = have - amount
                    token.balances[payee] = (token.balances[payee] ?: BigInteger.ZERO) + amount
                    return
                }
                token.balances[signer] = have - amount
                token.balances[to] = (token.balances[to] ?: BigInteger.ZERO) + amount
            }
            contractPayments != null && method == "pay" -> {
                val payee = args.getString("receiver_id")
                if (deposit.signum() <= 0) throw ActionFailure("Attach the amount to pay")
                if (!record(contractPayments, payee, args, signer, deposit, "near")) throw ActionFailure("Payment request expired or already paid")
                involved += payee
                move(contract, payee, deposit)
            }
            else -> throw ActionFailure("MethodNotFound: $contract.$method")
        }
    }

    /** The payment contract's record of one request; false when it has expired or was paid before. */
    private fun record(records: MutableMap<String, JSONObject>, payee: String, request: JSONObject, payer: String, amount: BigInteger, token: String): Boolean {
        val key = "$payee|${request.optString("nonce")}"
        val expiresAt = request.optLong("expires_at", 0L)
        if (key in records || (expiresAt != 0L && System.currentTimeMillis() / 1000 > expiresAt)) return false
        records[key] = JSONObject().put("payer", payer).put("receiver_id", payee).put("amount", amount.toString()).put("token", token)
        return true
    }

    // ---- NearBlocks and the helper ----

    private fun keysLookup(publicKey: String) = JSONObject().put("keys", JSONArray(
        accounts.filter { publicKey in it.value.keys }.map { JSONObject().put("account_id", it.key).put("public_key", publicKey) }))

    private fun accountTransactions(accountId: String, perPage: Int) = JSONObject().put("txns", JSONArray(
        transactions.filter { accountId in it.involved }.asReversed().take(perPage).map { tx ->
            JSONObject().put("transaction_hash", tx.hash).put("signer_account_id", tx.signer).put("predecessor_account_id", tx.signer)
                .put("receiver_account_id", tx.receiver).put("block_timestamp", (tx.timeMs * 1_000_000).toString())
                .put("actions", tx.actions).put("outcomes", JSONObject().put("status", tx.success))
        }))

    private fun createAccount(body: JSONObject): Pair<Int, Any> {
        if (!helperOnline) return 503 to JSONObject().put("message", "Service temporarily unavailable")
        val id = body.optString("newAccountId")
        val key = body.optString("newAccountPublicKey")
        return when {
            !NAMED.matches(id) -> 400 to JSONObject().put("message", "Invalid account id $id")
            !key.startsWith("ed25519:") || runCatching { base58Decode(key.removePrefix("ed25519:")).size }.getOrNull() != 32 ->
                400 to JSONObject().put("message", "Invalid public key")
            id in accounts -> 400 to JSONObject().put("message", "Account $id already exists")
            else -> {
                fund(id, NEW_ACCOUNT_BALANCE, key)
                200 to JSONObject().put("status", JSONObject().put("SuccessValue", "")).put("transaction", JSONObject().put("hash", base58(ByteArray(32).also { SecureRandom().nextBytes(it) })))
            }
        }
    }

    companion object {
        const val ENDPOINT = "meldavel.endpoint"
        const val TOKEN = "usdc.fakes.testnet"
        const val PAYMENT_CONTRACT = "pay.meldavel.testnet"
        val ONE_NEAR: BigInteger = BigInteger.TEN.pow(24)
        /** What the helper gives each account it creates. */
        val NEW_ACCOUNT_BALANCE: BigInteger = ONE_NEAR * BigInteger.TEN
        private val IMPLICIT = Regex("^[0-9a-f]{64}$")
        private val NAMED = Regex("^([a-z\\d]+[-_])*[a-z\\d]+\\.testnet$")
        private const val ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"

        /** Starts a fresh chain and points the app's addresses at it. */
        fun start(): TestnetStandIn = TestnetStandIn().also {
            it.accounts[PAYMENT_CONTRACT] = Account(BigInteger.ZERO)
            it.accounts[TOKEN] = Account(BigInteger.ZERO)
            System.setProperty(ENDPOINT, it.url)
        }

        fun base58(bytes: ByteArray): String {
            var n = BigInteger(1, bytes)
            val sb = StringBuilder()
            while (n.signum() > 0) n.divideAndRemainder(BigInteger.valueOf(58)).let { (q, r) -> sb.insert(0, ALPHABET[r.toInt()]); n = q }
            return "1".repeat(bytes.takeWhile { it.toInt() == 0 }.size) + sb
        }

        fun base58Decode(text: String): ByteArray {
            val n = text.fold(BigInteger.ZERO) { acc, c -> acc * BigInteger.valueOf(58) + BigInteger.valueOf(ALPHABET.indexOf(c).also { require(it >= 0) }.toLong()) }
            val body = n.toByteArray().dropWhile { it.toInt() == 0 }.toByteArray()
            return ByteArray(text.takeWhile { it == '1' }.length) + body
        }
    }
}
