/*
 * Generates a random 32-byte Ed25519 key, picks an account id for it, and saves the account
 * through the controller, with a busy message shown while it runs. A non-empty prefix becomes a
 * named "<prefix>.testnet" account. That name is validated, checked for availability and created
 * off the main thread. If creation returns an error, the key's encodePublicKey() form is used as
 * the id instead. Any exception goes to reportError, and the busy message is cleared on both
 * paths.
 */
package app.account

import app.near.NearRpcClient
import app.near.createTestnetAccount
import app.util.AccountIdValidator
import chain.tx.Ed25519Key
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.security.SecureRandom

/// Creates a testnet account for a fresh key, optionally protected by
/// a passkey, then persists the account.
class CreateAccountAction(
    private val controller: MainViewModel,
    private val accountPrefix: String,
    private val withPasskey: Boolean,
) {
    suspend fun run() {
        controller.busyMessage.value = "Creating account…"
        controller.importError.value = null
        try {
            val secretBytes = ByteArray(32).apply { SecureRandom().nextBytes(this) }
            val key = Ed25519Key(secretBytes)
            var accountId = "$accountPrefix.testnet"
            // With an empty prefix no network call is made: the id is the key's encoded public
            // key, and the validator is not applied to it.
            if (accountPrefix.isEmpty()) {
                accountId = key.encodePublicKey()
            } else {
                if (!AccountIdValidator.isValidAccountId(accountId)) {
                    throw IllegalArgumentException("Use lowercase letters, digits, - or _ (2–64 chars)")
                }
                if (NearRpcClient.accountExists(accountId)) {
                    throw IllegalArgumentException("$accountId is already taken — pick another name")
                }
                val publicKey = key.toPublicKeyString()
                val error = withContext(Dispatchers.IO) { createTestnetAccount(accountId, publicKey) }
                // A non-null result means creation failed. The account is still saved under the
                // implicit id, and the reason is left in importError.
                if (error != null) {
                    accountId = key.encodePublicKey()
                    controller.importError.value =
                        "Couldn't create a named account ($error). Made an implicit account instead — fund it from the testnet faucet."
                } else if (!NearRpcClient.pollAccountExists(accountId, 8)) {
                    // Creation succeeded but the account was not yet seen on the network; it is
                    // saved anyway and only a message is emitted.
                    controller.messages.tryEmit("Account submitted; waiting for the network to confirm it")
                }
            }
            controller.pendingKey.value = Pair(key, accountId)
            val passkeyCredentialId = if (withPasskey) controller.registerPasskey(accountId) else null
            controller.saveAccount(accountId, key, "created", passkeyCredentialId)
        } catch (error: Exception) {
            controller.reportError("Couldn't create account", error, "Could not create account")
        }
        controller.busyMessage.value = null
    }
}
