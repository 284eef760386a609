package app.account

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.security.keystore.UserNotAuthenticatedException
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.near.KeyVault
import app.near.NearRpcClient
import app.near.TxRecord
import app.near.WalletAccount
import app.meldaVel.PasskeyManager
import app.network.WalletController
import app.nfc.MeldaVelReader
import app.nfc.PendingTap
import app.storage.BorshWriter
import app.util.describeError
import chain.tx.Ed25519Key
import chain.tx.FunctionCall
import chain.tx.PaymentRequest
import chain.tx.Transfer
import com.melsavan.near.MainActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigInteger

class MainViewModel(app: Application) : AndroidViewModel(app) {

    private val storage = BorshWriter(app)
    val keyStore: KeyVault by lazy { KeyVault(app) }
    lateinit var host: ActivityHandle
    var scanJob: Job? = null
    var signJob: Job? = null
    private val backStack = ArrayDeque<Destination>()

    private val screen = MutableStateFlow(Destination.Welcome)
    private val accounts = MutableStateFlow(
        run {
            val arr = JSONArray(storage.prefs.getString("accounts", "[]"))
            (0 until arr.length()).map { arr.getJSONObject(it) }.map { j ->
                WalletAccount(j.getString("id"), j.getString("pk"), j.getString("src"),
                    j.optString("pkc").let { if (it.isEmpty()) null else it })
            }
        }
    )
    private val activeAccount = MutableStateFlow(
        run {
            val list = accounts.value
            (list.firstOrNull { it.id == storage.prefs.getString("active", null) } ?: list.firstOrNull())
        }
    )
    private val errorMessage = MutableStateFlow<String?>(null)
    private val busy = MutableStateFlow(false)
    private val history = MutableStateFlow<List<TxRecord>>(emptyList())
    private val authPending = MutableStateFlow(false)
    private val notice = MutableStateFlow<Any>(ClearNotice)
    private val payState = MutableStateFlow<Any>(CreateAccountRecompose)
    private val toast = MutableStateFlow<String?>(null)

    val messages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val errors = MutableSharedFlow<AppError>(extraBufferCapacity = 8)

    private val networkMonitor: WalletController
    val isConnected: StateFlow<Boolean>

    val theme: MutableStateFlow<String>

    val nfcReader: MutableStateFlow<MeldaVelReader?>
    val isListening: MutableStateFlow<Boolean>
    val incomingPay: MutableStateFlow<Any?>

    val rpIdInput: MutableStateFlow<String>
    val importError: MutableStateFlow<String?>
    val keyImportTarget: MutableStateFlow<String?>
    val passkeyFallbackMessage: String

    init {
        networkMonitor = WalletController().also {
            val cm = app.getSystemService(ConnectivityManager::class.java)
            it.connectivity = cm
            // With no ConnectivityManager the app assumes it is online. refreshNetworkStatus
            // applies the same rule.
            val initial = if (cm == null) true else {
                val caps = cm.getNetworkCapabilities(cm.activeNetwork)
                caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
            }
            it.onlineState = MutableStateFlow(initial)
            it.isConnected = it.onlineState
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) { it.onlineState.value = true }
                override fun onLost(network: Network) { it.onlineState.value = false }
                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                    it.onlineState.value = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                }
            }
            it.callback = callback
            if (cm != null) {
                // Registration failure is ignored, which leaves the state at its initial value.
                try { cm.registerDefaultNetworkCallback(callback) } catch (_: Exception) {}
            }
        }
        isConnected = networkMonitor.isConnected

        val prefs = storage.prefs
        theme = MutableStateFlow(prefs.getString("theme", "system")!!)
        nfcReader = MutableStateFlow(null)
        PasskeyManager.rpId = prefs.getString("rp", "passkeys.example")!!

        if (activeAccount.value != null) {
            screen.value = Destination.Home
            checkPendingRequests()
        }

        isListening = MutableStateFlow(false)
        incomingPay = MutableStateFlow(null)
        rpIdInput = MutableStateFlow(prefs.getString("rp", "passkeys.example")!!)
        importError = MutableStateFlow(null)
        keyImportTarget = MutableStateFlow(null)
        passkeyFallbackMessage = "Passkey couldn't be set up yet \u2014 you can enable it later in Settings."
    }

    private suspend fun submitPayment(
        signer: String, key: Ed25519Key, request: PaymentRequest, token: Token, amount: BigInteger
    ): Any? {
        // Contract-bound requests settle through the payment contract, except "static" ones
        val viaContract = request.contract.isNotEmpty() && request.nonce != "static"
        return if (token.id == "near" && !viaContract) {
            NearRpcClient.signAndSend(signer, key, request.receiver, listOf(Transfer(amount)))
        } else if (token.id == "near") {
            // When NEAR goes through the contract, the amount travels as the attached deposit of
            // "pay", not inside the JSON args.
            val args = JSONObject().put("receiver_id", request.receiver).put("nonce", request.nonce)
                .put("expires_at", request.expiresAt).toString().toByteArray(Charsets.UTF_8)
            NearRpcClient.signAndSend(signer, key, request.contract,
                listOf(FunctionCall("pay", args, 30000000000000L, amount)))
        } else if (!viaContract) {
            // Direct token payments call ft_transfer on the token contract itself. The nonce goes
            // only into the memo, and the one-unit deposit is what NEP-141 requires for
            // ft_transfer.
            val args = JSONObject().put("receiver_id", request.receiver).put("amount", amount.toString())
                .put("memo", "meldavel:" + request.nonce).toString().toByteArray(Charsets.UTF_8)
            NearRpcClient.signAndSend(signer, key, token.id,
                listOf(FunctionCall("ft_transfer", args, 30000000000000L, BigInteger.ONE)))
        } else {
            // Token payments through the contract send the tokens to the payment contract. The
            // real receiver, nonce and expiry ride inside "msg" as a nested JSON string, and this
            // call gets more gas (100000000000000 vs 30000000000000).
            val args = JSONObject().put("receiver_id", request.contract).put("amount", amount.toString())
                .put("msg", JSONObject().put("receiver_id", request.receiver).put("nonce", request.nonce)
                    .put("expires_at", request.expiresAt).toString())
                .toString().toByteArray(Charsets.UTF_8)
            NearRpcClient.signAndSend(signer, key, token.id,
                listOf(FunctionCall("ft_transfer_call", args, 100000000000000L, BigInteger.ONE)))
        }
    }

    private suspend fun saveAccount(accountId: String, key: Ed25519Key, source: String, passkeyId: String?) {
        keyStore.ensureMasterKey()
        // The device credential is confirmed before anything is stored. A non-null error aborts,
        // so no key or account entry is written.
        val error = (host as MainActivity).confirmCredential(
            "Protect your key", "Confirm to store $accountId in the Android Keystore"
        )
        if (error != null) throw IllegalStateException(error)
        keyStore.store(accountId, key)
        val account = WalletAccount(accountId, key.publicKeyString(), if (passkeyId != null) "passkey" else source, passkeyId)
        // Filtering first keeps account ids unique. Re-adding an existing id replaces it and moves
        // it to the end.
        val updated = accounts.value.filter { it.id != accountId } + account
        storage.saveAccounts(updated)
        accounts.value = updated
        activeAccount.value = account
        storage.prefs.edit().putString("active", accountId).apply()
        errorMessage.value = null
        (host as MainActivity).setEmulationEnabled(true)
        resetTo(Destination.Home)
    }

    // Polls every two seconds until the request is paid or expires
    private suspend fun watchIncoming(accountId: String, request: PaymentRequest, token: Token, startBalance: BigInteger) {
        while (true) {
            delay(2000L)
            if (request.isExpired(System.currentTimeMillis() / 1000)) {
                cancelActiveFlows()
                payState.value = RequestExpired
                return
            }
            val paid = try {
                if (request.contract.isNotEmpty()) {
                    NearRpcClient.isPaid(request.contract, accountId, request.nonce)
                } else {
                    val balance = balanceOf(accountId, token)
                    // Any-amount requests count as paid on any increase. Otherwise the gain must
                    // reach the amount: start 5, amount 2, balance 7 means paid, balance 6 means
                    // not yet.
                    if (request.isAnyAmount()) balance > startBalance
                    else balance.subtract(startBalance) >= request.amount
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                false
            }
            if (paid) break
        }
        PendingTap.request = null
        val activity = host as MainActivity
        activity.awaitingTap = false
        activity.runOnUiThread { activity.updateTapUi() }
        val txHash = try {
            // Takes the first recent transaction aimed at this account, the contract or the token.
            // If none matches, no history entry is written, but the payment is still reported as
            // received.
            NearRpcClient.recentTransactions(accountId).firstOrNull {
                it.receiver == accountId || it.receiver == request.contract || it.receiver == token.id
            }?.hash
        } catch (e: Exception) {
            null
        }
        if (txHash != null) {
            storage.addHistory(accountId, TxRecord(txHash, "incoming", accountId,
                if (token.id == "near") request.amount else null, System.currentTimeMillis(), true, null))
        }
        payState.value = PaymentReceived(request, token, txHash)
        (host as MainActivity).setEmulationEnabled(true)
        checkPendingRequests()
    }

    private suspend fun registerPasskey(accountId: String): String? = try {
        PasskeyManager.register(host as MainActivity, accountId)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // A passkey failure is not fatal. The account can still be saved without one, and the
        // reason is shown via importError.
        importError.value = passkeyFallbackMessage + "\n" + (e.message ?: "")
        null
    }

    // Screen-specific setup, keyed by Destination ordinal
    fun onScreenEntered(destination: Destination) {
        // Branches match on Destination ordinals, so reordering or inserting Destination entries
        // silently changes which setup runs here and in leaveScreen.
        when (destination.ordinal) {
            3 -> checkPendingRequests()
            4 -> payState.value = CreateAccountRecompose
            5 -> {
                notice.value = ClearNotice
                (host as MainActivity).setReaderMode(true)
            }
            7 -> loadHistory()
            10 -> nfcReader.value = null
            else -> {}
        }
    }

    // Screen-specific teardown, keyed by Destination ordinal
    fun leaveScreen(destination: Destination) {
        when (destination.ordinal) {
            4 -> cancelActiveFlows()
            5 -> (host as MainActivity).setReaderMode(false)
            10 -> {
                (host as MainActivity).nfc.listener = null
                (host as MainActivity).setReaderMode(false)
            }
            else -> {}
        }
    }

    fun reportError(title: String?, error: Exception?, fallback: String) {
        errors.tryEmit(AppError(title, describeError(error, fallback)))
    }

    fun cancelActiveFlows() {
        scanJob?.cancel()
        signJob?.cancel()
        PendingTap.request = null
        val activity = host as MainActivity
        activity.awaitingTap = false
        activity.runOnUiThread { activity.updateTapUi() }
        // Only a waiting pay state is reset, so a finished result such as RequestExpired or
        // PaymentReceived stays visible.
        if (payState.value is WaitingState) payState.value = CreateAccountRecompose
    }

    fun selectScreen(s: Destination) { if (screen.value != s) resetTo(s) }

    suspend fun unlockKey(account: WalletAccount, title: String): Ed25519Key {
        val passkeyId = account.passkeyId
        if (passkeyId != null) {
            val error = PasskeyManager.authenticate(host as MainActivity, passkeyId)
            if (error != null) throw IllegalStateException(error)
        }
        // The passkey check, when present, must pass before the keystore is touched. A key that
        // needs fresh user authentication gets exactly one credential prompt and retry, and a
        // second failure propagates.
        return try {
            keyStore.load(account.id)
        } catch (e: UserNotAuthenticatedException) {
            val error = (host as MainActivity).confirmCredential(title, account.id)
            if (error != null) throw IllegalStateException(error)
            keyStore.load(account.id)
        }
    }

    override fun onCleared() {
        val monitor = networkMonitor
        try {
            monitor.connectivity?.unregisterNetworkCallback(monitor.callback)
        } catch (_: Exception) {}
    }

    fun pushScreen(destination: Destination) {
        // The current screen's teardown runs before it is pushed, so every screen gets
        // leaveScreen/onScreenEntered in matching pairs.
        leaveScreen(screen.value)
        backStack.addLast(screen.value)
        screen.value = destination
        onScreenEntered(destination)
    }

    fun resetTo(destination: Destination) { leaveScreen(screen.value); backStack.clear(); screen.value = destination; onScreenEntered(destination) }

    fun goBack(): Boolean {
        // Returns false on an empty stack so the caller can handle back itself.
        val prev = backStack.removeLastOrNull() ?: return false
        leaveScreen(screen.value)
        screen.value = prev
        onScreenEntered(prev)
        return true
    }

    fun reportNotice(title: String?, detail: String) { errors.tryEmit(AppError(title, detail)) }

    fun refreshNetworkStatus() {
        networkMonitor.onlineState.value = networkMonitor.connectivity?.let { cm ->
            val caps = cm.getNetworkCapabilities(cm.activeNetwork)
            caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
        } ?: true
        // Re-running the current screen's setup retries its loading once connectivity returns.
        if (networkMonitor.isConnected.value) onScreenEntered(screen.value)
    }

    fun loadBalance() {
        incomingPay.value = null
        viewModelScope.launch { }
    }

    suspend fun balanceOf(accountId: String, token: Token): BigInteger = try {
        if (token.id == "near") NearRpcClient.getBalance(accountId)
        else NearRpcClient.getTokenBalance(token.id, accountId)
    } catch (e: Exception) {
        // Any failure reads as zero balance.
        BigInteger.ZERO
    }

    suspend fun revealSecretKey(account: WalletAccount): String? = try {
        unlockKey(account, "Reveal secret key").secretKeyString()
    } catch (e: Exception) {
        reportError("Couldn't reveal key", e, "Cancelled")
        null
    }

    private fun loadHistory() {
        val account = activeAccount.value ?: return
        authPending.value = true
        history.value = storage.loadHistory(account.id)
        viewModelScope.launch { }
    }

    fun handlePaymentLink(uri: String) {
        try {
            val p = PaymentRequest.parse(uri)
            if (activeAccount.value == null) return reportNotice("No account", "Add an account first")
            if (screen.value != Destination.Pay) pushScreen(Destination.Pay)
            validateRequest(p, true)
        } catch (e: Exception) { reportError("Invalid payment link", e, "Invalid payment link") }
    }

    fun validateRequest(request: PaymentRequest, deepLink: Boolean) {
        (host as MainActivity).setReaderMode(false)
        (host as MainActivity).setEmulationEnabled(true)
        if (request.isExpired(System.currentTimeMillis() / 1000)) {
            notice.value = PayError("This request expired. Ask for a new one.")
            return
        }
        if (request.receiver == activeAccount.value?.id) {
            notice.value = PayError("That's your own request")
            return
        }
        viewModelScope.launch { }
    }

    fun requestPayment(c: ConfirmState, deepLink: String?) {
        val account = activeAccount.value ?: return
        viewModelScope.launch { }
    }

    fun checkPendingRequests() {
        val account = activeAccount.value ?: return
        viewModelScope.launch { }
    }

    fun removeAccount(account: WalletAccount) {
        val id = account.id
        // Removes the stored key and this account's history along with the list entry.
        keyStore.prefs.edit().remove(id).apply()
        storage.prefs.edit().remove("hist_$id").apply()
        val remaining = accounts.value.filter { it.id != id }
        storage.saveAccounts(remaining)
        accounts.value = remaining
        if (activeAccount.value?.id == id) {
            activeAccount.value = remaining.firstOrNull()
            // Writing a null string removes the "active" preference when no account is left, and
            // the screen resets to Welcome.
            storage.prefs.edit().putString("active", activeAccount.value?.id).apply()
            errorMessage.value = null
            resetTo(if (activeAccount.value == null) Destination.Welcome else Destination.Home)
        }
        messages.tryEmit("Removed $id from this phone")
    }
}
