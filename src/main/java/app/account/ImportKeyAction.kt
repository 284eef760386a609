/*
 * Turns a seed phrase or secret into a key, resolves the account id, and probes the account with
 * that key before anything is saved. Without a passkey the original key is stored. With a passkey,
 * the original key signs a transaction that adds a fresh random full-access key. That transaction
 * is recorded in local history, and only the new key is saved. Errors at any step go to
 * reportError, and the busy message is cleared afterwards.
 */
package app.account

import app.near.loadAccountsForKey
import app.near.NearRpcClient
import app.near.TxRecord
import app.util.Interpolation
import app.util.AccountIdValidator
import chain.tx.Action
import chain.tx.AddFullAccessKey
import chain.tx.Ed25519Key
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.security.SecureRandom

/// Imports an account from a seed phrase or secret key and, if asked,
/// adds a new passkey-protected device key instead of storing the original key.
class ImportKeyAction(
    private val controller: MainViewModel,
    private val usesSeed: Boolean,
    private val secret: String,
    private val accountInput: String,
    private val usePasskey: Boolean,
) {
    suspend fun run() {
        controller.busyMessage.value = "Checking key on testnet…"
        controller.importError.value = null
        try {
            val key = if (usesSeed) Interpolation.fromSeed(secret) else Interpolation.fromSecret(secret)
            val lookup = accountInput.trim().lowercase()
            // A typed id wins after trimming and lowercasing. Otherwise the first account found
            // for the public key is used, falling back to the key's encoded form.
            val accountId = if (lookup.isNotEmpty()) lookup else {
                val publicKey = key.toPublicKeyString()
                val owning = withContext(Dispatchers.IO) { loadAccountsForKey(publicKey) }
                owning.firstOrNull() ?: key.encodePublicKey()
            }
            if (!AccountIdValidator.isValidAccountId(accountId)) {
                throw IllegalArgumentException("Invalid account id")
            }

            // The result is discarded; the call is here so that any exception from it reaches the
            // catch before anything is stored.
            NearRpcClient.fetchNonceAndBlockHash(accountId, key.toPublicKeyString())

            val passkeyCredentialId = if (usePasskey) {
                controller.busyMessage.value = "Creating passkey…"
                controller.registerPasskey(accountId)
            } else null
            // A null credential means either no passkey was requested or registerPasskey returned
            // null. In both cases the imported key itself is stored.
            if (passkeyCredentialId == null) {
                controller.saveAccount(accountId, key, if (usesSeed) "seed" else "secret", null)
            } else {
                controller.busyMessage.value = "Adding a passkey-protected device key…"
                val newSecretBytes = ByteArray(32).apply { SecureRandom().nextBytes(this) }
                val newKey = Ed25519Key(newSecretBytes)
                val actions = listOf<Action>(AddFullAccessKey(newKey.publicKey))
                val hash = NearRpcClient.signAndSendTransaction(accountId, key, accountId, actions)
                controller.storage.addHistory(
                    accountId,
                    TxRecord(hash, accountId, accountId, null, System.currentTimeMillis(), true, "add_key"),
                )
                controller.saveAccount(accountId, newKey, "passkey", passkeyCredentialId)
                controller.messages.tryEmit("Passkey linked. Your original key was not stored on this phone.")
            }
        } catch (error: Exception) {
            controller.reportError("Import failed", error, "Import failed")
        }
        controller.busyMessage.value = null
    }
}
