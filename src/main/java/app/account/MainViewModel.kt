/*
 * Holds the wallet's app-wide state as flows and runs screen navigation, payments, accounts and
 * network status for the UI. Accounts, the active account and settings are read from AppStorage
 * preferences when the model is built, and each change writes them back and updates the flows.
 * Navigation goes through pushScreen, resetTo and goBack. Each of them calls leaveScreen on the
 * old Destination and onScreenEntered on the new one, so per-screen setup and teardown live in
 * those two methods. Chain work runs in viewModelScope, often through helper actions that receive
 * this model, and needs host to be set first, since most methods cast it to MainActivity.
 */
package app.account

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.security.keystore.UserNotAuthenticatedException
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.near.KeyVault
import app.near.NearRpcClient
import app.near.TxRecord
import app.near.WalletAccount
import app.meldaVel.PasskeyManager
import app.network.NetworkMonitor
import app.meldaVel.ResolutionState
import app.near.NetworkStateListener
import app.near.loadTransactionHistory
import app.nfc.NfcError
import app.nfc.NfcEvent
import app.nfc.NfcPayload
import app.nfc.TagWriteResult
import app.nfc.TapSession
import app.account.PaymentStatus.Requested
import app.amount.AmountParser
import app.storage.AppStorage
import app.util.describeError
import chain.tx.Ed25519Key
import chain.tx.FunctionCall
import chain.tx.TapPayload
import chain.tx.Transfer
import com.melsavan.near.MainActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigInteger

class MainViewModel(app: Application) : AndroidViewModel(app) {

    internal val storage = AppStorage(app)
    /**
     * The vault is created on first use, so building the model does not touch it until a key is
     * saved, read or removed.
     */
    internal val keyStore: KeyVault by lazy { KeyVault(app) }
    /**
     * Assigned from outside; any method that reads it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var host: ActivityHandle
    /**
     * Both jobs are held so cancelActiveFlows can cancel them; requestPayment stores its job in
     * signJob.
     */
    var scanJob: Job? = null
    var signJob: Job? = null
    /**
     * Holds the screens covered by pushScreen, newest last. goBack pops from the end and resetTo
     * empties it.
     */
    private val backStack = ArrayDeque<Destination>()

    internal val screen = MutableStateFlow(Destination.Welcome)
    internal val accounts = MutableStateFlow(
        run {
            // The stored value is a JSON array of objects with id, pk, src and an optional pkc. A
            // missing or empty pkc becomes a null passkey id, and no stored value parses as an
            // empty list.
            val arr = JSONArray(storage.prefs.getString("accounts", "[]"))
            (0 until arr.length()).map { arr.getJSONObject(it) }.map { j ->
                WalletAccount(j.getString("id"), j.getString("pk"), j.getString("src"),
                    j.optString("pkc").let { if (it.isEmpty()) null else it })
            }
        }
    )
    internal val activeAccount = MutableStateFlow(
        run {
            // Picks the account whose id was saved as "active". If that id is absent or no longer
            // listed, the first account is used, and with no accounts the value is null.
            val list = accounts.value
            (list.firstOrNull { it.id == storage.prefs.getString("active", null) } ?: list.firstOrNull())
        }
    )
    /**
     * Null means not loaded yet; selectAccount, saveAccount, removeAccount and loadBalance clear
     * it before a new read.
     */
    val balance = MutableStateFlow<BigInteger?>(null)
    internal val notFunded = MutableStateFlow(false)
    internal val history = MutableStateFlow<List<TxRecord>>(emptyList())
    internal val historyLoading = MutableStateFlow(false)
    val payOutcome = MutableStateFlow<PaymentOutcome>(PaymentOutcome.Initial)
    val payState = MutableStateFlow<PaymentStatus>(PaymentStatus.Requested)
    internal val busyMessage = MutableStateFlow<String?>(null)
    val isLocked = MutableStateFlow(false)
    /** Set once MainActivity has applied the app lock to this view model. */
    internal var lockChecked = false
    internal val pendingKey = MutableStateFlow<Pair<Ed25519Key, String>?>(null)
    val passkeyStatus = MutableStateFlow<ResolutionState?>(null)
    /** The payment contract that one-time requests go through; empty when none is set. */
    val payContract = MutableStateFlow(storage.loadContract())

    /**
     * tryEmit never suspends: with no collector the value is dropped, and once eight values are
     * waiting on a slow collector further ones are dropped too.
     */
    val messages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val errors = MutableSharedFlow<AppError>(extraBufferCapacity = 8)

    private val networkMonitor: NetworkMonitor
    val isConnected: StateFlow<Boolean>

    val theme: MutableStateFlow<String>

    val stickerStatus: MutableStateFlow<String?>
    val isListening: MutableStateFlow<Boolean>

    val rpIdInput: MutableStateFlow<String>
    val importError: MutableState<String?>
    val keyImportTarget: MutableStateFlow<String?>
    val passkeyFallbackMessage: String

    init {
        networkMonitor = NetworkMonitor().also {
            val cm = app.getSystemService(ConnectivityManager::class.java)
            it.connectivity = cm
            // Without a ConnectivityManager the app counts as online, here and in
            // refreshNetworkStatus. Otherwise it is online only when the active network reports
            // internet capability, and no active network gives false.
            val initial = if (cm == null) true else {
                val caps = cm.getNetworkCapabilities(cm.activeNetwork)
                caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
            }
            it.onlineState = MutableStateFlow(initial)
            // onlineState and isConnected are the same flow, so writes to onlineState, such as
            // those from refreshNetworkStatus, show up directly in isConnected.
            it.isConnected = it.onlineState
            val callback = NetworkStateListener(it)
            it.callback = callback
            if (cm != null) {
                // A failed registration is ignored, and the starting value stays until
                // refreshNetworkStatus runs.
                try { cm.registerDefaultNetworkCallback(callback) } catch (_: Exception) {}
            }
        }
        isConnected = networkMonitor.isConnected

        val prefs = storage.prefs
        theme = MutableStateFlow(prefs.getString("theme", "system")!!)
        stickerStatus = MutableStateFlow(null)
        PasskeyManager.rpId = prefs.getString("rp", "passkeys.example")!!

        // With a saved account the app starts on Home instead of Welcome. screen is set directly,
        // so onScreenEntered does not run, and the refresh calls below stand in for it.
        if (activeAccount.value != null) {
            screen.value = Destination.Home
            refreshBalance()
            // Home's Activity lists the newest history; offline it waits for Retry.
            if (isConnected.value) loadHistory()
        }

        isListening = MutableStateFlow(false)
        rpIdInput = MutableStateFlow(prefs.getString("rp", "passkeys.example")!!)
        importError = mutableStateOf(null)
        keyImportTarget = MutableStateFlow(null)
        passkeyFallbackMessage = "Passkey couldn't be set up yet \u2014 you can enable it later in Settings."
    }

    internal suspend fun submitPayment(
        signer: String, key: Ed25519Key, request: TapPayload, token: Token, amount: BigInteger
    ): String {
        // Contract-bound requests settle through the payment contract, except "static" ones
        val viaContract = request.contract.isNotEmpty() && request.nonce != "static"
        // There are four routes, chosen by token and contract use. For example, a NEAR request
        // with an empty contract, or with nonce "static", becomes a plain Transfer of amount to
        // request.to. A NEAR request with a contract calls "pay" on that contract, with receiver,
        // nonce and expiry as JSON args and amount as the last argument.
        return if (token.id == "near" && !viaContract) {
            NearRpcClient.signAndSendTransaction(signer, key, request.to, listOf(Transfer(amount)))
        } else if (token.id == "near") {
            val args = JSONObject().put("receiver_id", request.to).put("nonce", request.nonce)
                .put("expires_at", request.expiresAt).toString().toByteArray(Charsets.UTF_8)
            NearRpcClient.signAndSendTransaction(signer, key, request.contract,
                listOf(FunctionCall("pay", args, 30000000000000L, amount)))
        } else if (!viaContract) {
            // For other tokens, token.id is the account called. Without a payment contract,
            // ft_transfer sends to request.to and carries the nonce in a memo prefixed
            // "meldavel:".
            val args = JSONObject().put("receiver_id", request.to).put("amount", amount.toString())
                .put("memo", "meldavel:" + request.nonce).toString().toByteArray(Charsets.UTF_8)
            NearRpcClient.signAndSendTransaction(signer, key, token.id,
                listOf(FunctionCall("ft_transfer", args, 30000000000000L, BigInteger.ONE)))
        } else {
            // With a payment contract the token goes to that contract through ft_transfer_call.
            // msg is a nested JSON string that carries the real receiver, the nonce and the
            // expiry.
            val args = JSONObject().put("receiver_id", request.contract).put("amount", amount.toString())
                .put("msg", JSONObject().put("receiver_id", request.to).put("nonce", request.nonce)
                    .put("expires_at", request.expiresAt).toString())
                .toString().toByteArray(Charsets.UTF_8)
            NearRpcClient.signAndSendTransaction(signer, key, token.id,
                listOf(FunctionCall("ft_transfer_call", args, 100000000000000L, BigInteger.ONE)))
        }
    }

    internal suspend fun saveAccount(accountId: String, key: Ed25519Key, source: String, passkeyId: String?) {
        // Order matters: the vault key is ensured and the user confirms first. A non-null error
        // aborts with IllegalStateException before the key pair or the account list is written.
        keyStore.getOrCreateKey()
        val error = (host as MainActivity).confirmCredential(
            "Protect your key", "Confirm to store $accountId in the Android Keystore"
        )
        if (error != null) throw IllegalStateException(error)
        keyStore.saveKeyPair(accountId, key)
        // The source is recorded as "passkey" whenever a passkey id is given, whatever source was
        // passed.
        val account = WalletAccount(accountId, key.toPublicKeyString(), if (passkeyId != null) "passkey" else source, passkeyId)
        // Dropping any entry with the same id first means that re-adding an account replaces it
        // and moves it to the end instead of duplicating it.
        val updated = accounts.value.filter { it.id != accountId } + account
        storage.saveAccounts(updated)
        accounts.value = updated
        activeAccount.value = account
        storage.prefs.edit().putString("active", accountId).apply()
        balance.value = null
        (host as MainActivity).setEmulationEnabled(true)
        // Storage, flows and the active id are all updated before navigation, so Home's
        // onScreenEntered sees the new account.
        resetTo(Destination.Home)
    }

    // Polls every two seconds until the request is paid or expires
    internal suspend fun watchIncoming(accountId: String, request: TapPayload, token: Token, startBalance: BigInteger) {
        while (true) {
            delay(2000L)
            // Expiry is checked first in each round, in whole seconds, so an expired request stops
            // polling even if its payment arrives in that round.
            if (request.isExpired(System.currentTimeMillis() / 1000)) {
                cancelActiveFlows()
                payState.value = PaymentStatus.Expired
                return
            }
            val paid = try {
                // With a contract, payment is looked up by nonce; otherwise it is inferred from
                // balance growth since startBalance. For example, with start 5 and amount 2, a
                // balance of 6 keeps waiting and 7 counts as paid, while a zero-amount request
                // counts any rise above 5.
                if (request.contract.isNotEmpty()) {
                    NearRpcClient.isPaymentReceived(request.contract, accountId, request.nonce)
                } else {
                    val balance = balanceOf(accountId, token)
                    if (request.isZeroAmount()) balance > startBalance
                    else balance.subtract(startBalance) >= request.amount
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                false
            }
            if (paid) break
        }
        TapSession.currentPayload = null
        val activity = host as MainActivity
        activity.nfcWanted = false
        activity.runOnUiThread { activity.update() }
        // The hash is a best match: the first recent transaction whose receiver is the account,
        // the contract or the token's account. A failed lookup leaves it null, and then no history
        // entry is added.
        val txHash = try {
            withContext(Dispatchers.IO) { loadTransactionHistory(accountId) }.firstOrNull {
                it.receiver == accountId || it.receiver == request.contract || it.receiver == token.id
            }?.hash
        } catch (e: Exception) {
            null
        }
        if (txHash != null) {
            // Only NEAR requests record an amount in the history entry.
            storage.addHistory(accountId, TxRecord(txHash, "incoming", accountId,
                if (token.id == "near") request.amount else null, System.currentTimeMillis(), true, null))
        }
        payState.value = Paid(request, token, txHash)
        (host as MainActivity).setEmulationEnabled(true)
        refreshBalance()
    }

    /**
     * Failure is not thrown: the fallback message and the error text go to importError and null is
     * returned, while cancellation still propagates.
     */
    internal suspend fun registerPasskey(accountId: String): String? = try {
        PasskeyManager.register(host as MainActivity, accountId)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        importError.value = passkeyFallbackMessage + "\n" + (e.message ?: "")
        null
    }

    // Screen-specific setup, keyed by Destination ordinal
    fun onScreenEntered(destination: Destination) {
        // Matching on ordinals ties this method to Destination's declaration order, so reordering
        // that enum changes which setup runs. Ordinal 4 resets payState, and ordinal 5 resets
        // payOutcome and calls onPaymentScreenVisibility(true).
        when (destination.ordinal) {
            3 -> { refreshBalance(); loadHistory() }
            4 -> payState.value = Requested
            5 -> {
                payOutcome.value = PaymentOutcome.Initial
                host.onPaymentScreenVisibility(true)
            }
            7 -> loadHistory()
            10 -> stickerStatus.value = null
            else -> {}
        }
    }

    // Screen-specific teardown, keyed by Destination ordinal
    fun leaveScreen(destination: Destination) {
        // Matched by ordinal like onScreenEntered: leaving 4 cancels running flows, leaving 5 or
        // 10 calls onPaymentScreenVisibility(false), and leaving 10 also drops the pending NFC
        // request.
        when (destination.ordinal) {
            4 -> cancelActiveFlows()
            5 -> host.onPaymentScreenVisibility(false)
            10 -> {
                (host as MainActivity).nfc.pendingRequest = null
                host.onPaymentScreenVisibility(false)
            }
            else -> {}
        }
    }

    fun reportError(title: String?, error: Exception?, fallback: String) {
        // The shown detail comes from describeError, which is given the fallback text. Emission
        // never blocks, so an error can be dropped under the same buffer rule as messages.
        errors.tryEmit(AppError(title, describeError(error, fallback)))
    }

    fun cancelActiveFlows() {
        // Callable with nothing running: null jobs are skipped, and cancelling a finished job has
        // no effect.
        scanJob?.cancel()
        signJob?.cancel()
        TapSession.currentPayload = null
        val activity = host as MainActivity
        activity.nfcWanted = false
        activity.runOnUiThread { activity.update() }
        // Only a waiting pay state is reset, so a finished result such as Expired or
        // Paid stays visible.
        if (payState.value is Waiting) payState.value = Requested
    }

    /**
     * Choosing the current screen again does nothing; any other choice clears the back stack.
     */
    fun selectScreen(s: Destination) { if (screen.value != s) resetTo(s) }

    suspend fun unlockKey(account: WalletAccount, title: String): Ed25519Key {
        val passkeyId = account.passkeyCredentialId
        // A linked passkey must pass first, and its error aborts before the keystore is touched.
        if (passkeyId != null) {
            val error = PasskeyManager.authenticate(host as MainActivity, passkeyId)
            if (error != null) throw IllegalStateException(error)
        }
        return try {
            keyStore.loadKeyPair(account.id)
        } catch (e: UserNotAuthenticatedException) {
            val error = (host as MainActivity).confirmCredential(title, account.id)
            if (error != null) throw IllegalStateException(error)
            keyStore.loadKeyPair(account.id)
        }
    }

    override fun onCleared() {
        try {
            // connectivity is null when no ConnectivityManager was found, and then nothing runs.
            // An exception, such as the one for a callback whose registration failed, is ignored.
            networkMonitor.connectivity?.unregisterNetworkCallback(networkMonitor.callback)
        } catch (_: Exception) {}
    }

    fun pushScreen(destination: Destination) {
        // Teardown runs on the old screen before it is stacked, and setup runs only once screen
        // holds the new value.
        leaveScreen(screen.value)
        backStack.addLast(screen.value)
        screen.value = destination
        onScreenEntered(destination)
    }

    fun resetTo(destination: Destination) { leaveScreen(screen.value); backStack.clear(); screen.value = destination; onScreenEntered(destination) }

    fun goBack(): Boolean {
        // With an empty stack it returns false and changes nothing, and finishPayment uses that
        // result.
        val prev = backStack.removeLastOrNull() ?: return false
        leaveScreen(screen.value)
        screen.value = prev
        onScreenEntered(prev)
        return true
    }

    fun reportNotice(title: String?, detail: String) { errors.tryEmit(AppError(title, detail)) }

    fun refreshNetworkStatus() {
        // Uses the same rule as at startup, where a missing ConnectivityManager means online. When
        // online, the current screen's setup runs again, so data missed offline loads; on ordinal
        // 3, for example, balance and history reload.
        networkMonitor.onlineState.value = networkMonitor.connectivity?.let { cm ->
            val caps = cm.getNetworkCapabilities(cm.activeNetwork)
            caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
        } ?: true
        if (networkMonitor.isConnected.value) onScreenEntered(screen.value)
    }

    fun loadBalance() {
        balance.value = null
        // Unlike refreshBalance, this clears the shown balance first and reads the active account
        // only inside the coroutine; with no active account nothing loads.
        viewModelScope.launch { app.account.loadBalance(this@MainViewModel, activeAccount.value ?: return@launch) }
    }

    /**
     * Any failure reads as zero, so callers cannot tell an empty balance from a failed request.
     */
    suspend fun balanceOf(accountId: String, token: Token): BigInteger = try {
        if (token.id == "near") NearRpcClient.getAccountBalance(accountId)
        else NearRpcClient.getTokenBalance(token.id, accountId)
    } catch (e: Exception) {
        BigInteger.ZERO
    }

    suspend fun revealSecretKey(account: WalletAccount): String? = try {
        unlockKey(account, "Reveal secret key").toSecretKeyString()
    } catch (e: Exception) {
        reportError("Couldn't reveal key", e, "Cancelled")
        null
    }

    private fun loadHistory() {
        val account = activeAccount.value ?: return
        historyLoading.value = true
        // Cached entries show at once while LoadHistoryAction runs in the background.
        history.value = storage.loadHistory(account.id)
        viewModelScope.launch { LoadHistoryAction(this@MainViewModel, account).run() }
    }

    /** A tap's result, on the main thread: a request to confirm, a sticker write's outcome, or an error. */
    fun onMeldaVelResult(event: NfcEvent) {
        when (event) {
            is NfcPayload -> {
                // With no account nothing is validated. Pay is pushed only when it is not already
                // showing, so repeated taps do not stack Pay screens.
                if (activeAccount.value == null) return reportNotice("No account", "Add an account first")
                if (screen.value != Destination.Pay) pushScreen(Destination.Pay)
                validateRequest(event.payload, event.fromTag)
                host.performHaptic(true)
            }
            is TagWriteResult -> {
                stickerStatus.value = event.message
                host.performHaptic(event.success)
            }
            is NfcError -> {
                // On the Sticker screen, errors go to its status line instead of the shared error
                // flow.
                if (screen.value == Destination.Sticker) stickerStatus.value = event.message
                else reportNotice("Tap failed", event.message)
                host.performHaptic(false)
            }
        }
    }

    fun handlePaymentLink(uri: String) {
        try {
            // A link that fails to parse lands in the catch and is reported. A parsed link is
            // validated with fromTag true, like a tag tap.
            val p = TapPayload.fromUri(uri)
            if (activeAccount.value == null) return reportNotice("No account", "Add an account first")
            if (screen.value != Destination.Pay) pushScreen(Destination.Pay)
            validateRequest(p, true)
        } catch (e: Exception) { reportError("Invalid payment link", e, "Invalid payment link") }
    }

    fun validateRequest(request: TapPayload, fromTag: Boolean) {
        // These two calls run before any check, so they also apply to requests rejected below.
        host.onPaymentScreenVisibility(false)
        (host as MainActivity).setEmulationEnabled(true)
        // Expired and self-addressed requests fail locally without a network call; only the rest
        // reach fetchTokenDetails.
        if (request.isExpired(System.currentTimeMillis() / 1000)) {
            payOutcome.value = Failed("This request expired. Ask for a new one.")
            return
        }
        if (request.to == activeAccount.value?.id) {
            payOutcome.value = Failed("That's your own request")
            return
        }
        viewModelScope.launch { fetchTokenDetails(request, this@MainViewModel, fromTag) }
    }

    fun requestPayment(c: Confirm, amountText: String?) {
        val account = activeAccount.value ?: return
        // Kept in signJob so that cancelActiveFlows can stop a payment in progress.
        signJob = viewModelScope.launch(block = PaymentCoroutine(c, amountText, this, account))
    }

    fun refreshBalance() {
        val account = activeAccount.value ?: return
        viewModelScope.launch { app.account.loadBalance(this@MainViewModel, account) }
    }

    fun removeAccount(account: WalletAccount) {
        val id = account.id
        // Deletes the stored key entry and the cached history for the id before dropping it from
        // the list.
        keyStore.prefs.edit().remove(id).apply()
        storage.prefs.edit().remove("hist_$id").apply()
        val remaining = accounts.value.filter { it.id != id }
        storage.saveAccounts(remaining)
        accounts.value = remaining
        // Removing the active account changes the selection: the first remaining account becomes
        // active and Home shows. With none left, the saved active id is cleared and Welcome shows.
        if (activeAccount.value?.id == id) {
            activeAccount.value = remaining.firstOrNull()
            storage.prefs.edit().putString("active", activeAccount.value?.id).apply()
            balance.value = null
            resetTo(if (activeAccount.value == null) Destination.Welcome else Destination.Home)
        }
        messages.tryEmit("Removed $id from this phone")
    }

    fun createAccount(prefix: String, withPasskey: Boolean) {
        viewModelScope.launch { CreateAccountAction(this@MainViewModel, prefix, withPasskey).run() }
    }

    fun clearAccountCreated() { pendingKey.value = null }

    fun startSetup() = resetTo(Destination.Welcome)

    fun selectAccount(account: WalletAccount) {
        activeAccount.value = account
        storage.prefs.edit().putString("active", account.id).apply()
        balance.value = null
        resetTo(Destination.Home)
    }

    fun linkPasskey(account: WalletAccount) {
        viewModelScope.launch { LinkPasskeyAction(this@MainViewModel, account).run() }
    }

    fun prepareSticker(amountText: String) {
        val account = activeAccount.value ?: return
        viewModelScope.launch { prepareNfcSticker(amountText, this@MainViewModel, account) }
    }

    /** Pay by NEAR ID: the id and amount are entered on the Contacts screen. */
    fun openPayById() = pushScreen(Destination.Contacts)

    fun payById(accountId: String, amountText: String) {
        try {
            val amount = AmountParser.parse(amountText, Token.NEAR.decimals)
            // The id is trimmed and lowercased and the amount is parsed with NEAR's decimals, so
            // "Bob.near " becomes bob.near. A parse failure is reported and no check starts.
            viewModelScope.launch { checkAccount(TapPayload(accountId.trim().lowercase(), amount, "near"), this@MainViewModel) }
        } catch (e: Exception) {
            reportError("Invalid amount", e, "Invalid amount")
        }
    }

    /** After Done: back to where Pay was opened from, or ready for the next tap. */
    fun finishPayment() {
        payOutcome.value = PaymentOutcome.Initial
        // If Pay was pushed, going back leaves it. If the back stack was empty, it stays and calls
        // onPaymentScreenVisibility(true).
        if (!goBack()) host.onPaymentScreenVisibility(true)
    }

    /** After Failed: ready for the next tap, with the reader on again. */
    fun retryPayment() {
        payOutcome.value = PaymentOutcome.Initial
        host.onPaymentScreenVisibility(true)
    }

    fun refreshPasskeyStatus() {
        // Null marks the status as unknown while PasskeyStatusLoader runs.
        passkeyStatus.value = null
        viewModelScope.launch(block = PasskeyStatusLoader(this))
    }

    fun setTheme(mode: String) {
        theme.value = mode
        storage.prefs.edit().putString("theme", mode).apply()
    }

    /** Saves the passkey domain and checks it again. */
    fun setPasskeyDomain(domain: String) {
        // The domain is stored trimmed and lowercase in the input flow, PasskeyManager and prefs
        // alike, so all three hold the same value.
        val d = domain.trim().lowercase()
        rpIdInput.value = d
        PasskeyManager.rpId = d
        storage.prefs.edit().putString("rp", d).apply()
        refreshPasskeyStatus()
    }

    fun setPayContract(contract: String) {
        // Stored trimmed and lowercase in both the flow and prefs, so the value read back at
        // startup matches.
        payContract.value = contract.trim().lowercase()
        storage.prefs.edit().putString("contract", payContract.value).apply()
    }

    /** Ends the app lock once the user passes the prompt; a phone without any lock has nothing to pass. */
    fun unlock() {
        viewModelScope.launch {
            // Only an explicit false keeps the lock; true or null ends it.
            if (host.authenticateUser("Unlock MeldaVel", null) != false) isLocked.value = false
        }
    }
}
