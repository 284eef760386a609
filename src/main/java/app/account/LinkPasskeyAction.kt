/*
 * Registers a passkey first, then unlocks the account's current key and uses it to add a newly
 * generated full-access key. The stored account is then switched to the new key along with the
 * passkey credential. The account list is rebuilt with the updated entry, persisted, and pushed to
 * the state flows. The active account is replaced only if it is this one.
 */
package app.account

import app.near.NearRpcClient
import app.near.WalletAccount
import app.meldaVel.PasskeyManager
import chain.tx.Action
import chain.tx.AddFullAccessKey
import chain.tx.Ed25519Key
import com.melsavan.near.MainActivity
import java.security.SecureRandom
import java.util.concurrent.CancellationException

/// Registers a passkey for an account and adds a new device key guarded by it.
class LinkPasskeyAction(
    private val controller: MainViewModel,
    private val account: WalletAccount,
) {
    suspend fun run() {
        controller.busyMessage.value = "Linking passkey…"
        try {
            val credentialId: String
            try {
                // The cast requires the host to be a MainActivity; a failed cast lands in the
                // inner generic catch like any other setup error.
                val activity = controller.host as MainActivity
                credentialId = PasskeyManager.register(activity, account.id)
            } catch (error: CancellationException) {
                // Cancellation is rethrown rather than being reported as a failed passkey setup.
                throw error
            } catch (error: Exception) {
                controller.reportError("Passkey not set up", error, "Passkey couldn't be set up")
                controller.busyMessage.value = null
                // The busy message is cleared here because this early return skips the clear at the end.
                return
            }

            val oldSigner = controller.unlockKey(account, "Link a passkey")
            val secretBytes = ByteArray(32).apply { SecureRandom().nextBytes(this) }
            val newKey = Ed25519Key(secretBytes)
            val actions = listOf<Action>(AddFullAccessKey(newKey.publicKey))
            NearRpcClient.signAndSendTransaction(account.id, oldSigner, account.id, actions)

            // The new key is stored only after the add-key transaction has been sent, so a failure
            // above leaves the key store and the account list unchanged.
            controller.keyStore.saveKeyPair(account.id, newKey)
            val updated = WalletAccount(account.id, newKey.toPublicKeyString(), "passkey", credentialId)
            val accounts = controller.accounts.value
            val next = accounts.map { if (it.id == account.id) updated else it }
            controller.storage.saveAccounts(next)
            controller.accounts.value = next
            if (controller.activeAccount.value?.id == account.id) controller.activeAccount.value = updated
            controller.host.performHaptic(true)
            controller.messages.tryEmit("Passkey linked to ${account.id}")
        } catch (error: Exception) {
            controller.reportError("Couldn't link passkey", error, "Something went wrong")
        }
        controller.busyMessage.value = null
    }
}
