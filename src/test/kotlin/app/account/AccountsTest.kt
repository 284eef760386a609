/*
 * Robolectric tests that drive MainActivity through its UI against a test NEAR chain. They cover
 * creating named and implicit accounts, importing by seed phrase or secret key, balances of
 * unfunded accounts and after an offline start, merging chain and phone history, and switching,
 * revealing and removing accounts. Phone and chain setup and the user steps come from AppTest. A
 * second class repeats account creation on a phone with a screen lock, where the key is stored and
 * revealed only after the prompt is answered.
 */
package app.account

import app.AppTest
import app.near.KeyVault
import app.near.NearRpcClient
import app.near.TxRecord
import app.near.WalletAccount
import app.storage.AppStorage
import androidx.compose.ui.test.hasText
import app.util.Interpolation
import chain.tx.Ed25519Key
import chain.tx.Transfer
import java.math.BigInteger
import java.security.SecureRandom
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import stubs.Phone
import stubs.TestnetStandIn.Companion.ONE_NEAR

/**
 * Each call takes a random 32-byte seed, so each test account gets its own key.
 */
fun newKey() = Ed25519Key(ByteArray(32).also { SecureRandom().nextBytes(it) })

/** Accounts on a phone without a screen lock: no prompts. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountsTest : AppTest() {
    // This is a getter, so each use builds a new AppStorage over the phone's context.
    private val storage get() = AppStorage(Phone.context)

    // Funding taken.testnet first makes the name "taken" fail. With the helper switched off, a
    // named account then fails too. Both that failure and an empty name must end in 64-hex
    // implicit accounts.
    @Test fun takenNameIsRefusedAndHelperOutageOrEmptyNameGiveImplicitAccounts() {
        chain.fund("taken.testnet", ONE_NEAR)
        launch()
        type("Account name", "taken")
        tap("Create account")
        awaitText("taken.testnet is already taken")
        // The refused name must not leave any account behind.
        assertTrue(vm.accounts.value.isEmpty())
        tap("Couldn't create account")
        assertGone("taken.testnet is already taken")

        chain.helperOnline = false
        type("Account name", "carol")
        tap("Create account")
        awaitText("Couldn't create a named account (Helper refused: Service temporarily unavailable)")
        // After the named attempt fails, the flow still offers a key to save, and the account it
        // gives starts unfunded.
        tap("I saved it")
        awaitText("Account not funded yet")
        tap("Tap to dismiss")
        assertGone("Couldn't create a named account")
        tap("Accounts")
        tap("Add account")
        // Creating with the name field left empty also gives an implicit account.
        tap("Create account")
        tap("I saved it")
        val ids = vm.accounts.value.map { it.id }
        assertEquals(2, ids.size)
        // Each id must be 64 lower-case hex characters. The second id must also equal its own
        // stored public key in that encoding.
        ids.forEach { assertTrue(it, Regex("[0-9a-f]{64}").matches(it)) }
        assertEquals(vm.keyStore.loadKeyPair(ids[1]).encodePublicKey(), ids[1])
    }

    @Test fun importsBySeedPhraseAndSecretKeyAndRefusesAForeignKey() {
        // The BIP-39 test phrase's key along m/44'/397'/0', derived independently of the app.
        val phraseKey = Ed25519Key(BigInteger("0c158d858a52316667d03d1d04aad51b3b542cd705215810629b78c501492fba", 16).toByteArray())
        chain.fund("dave.testnet", ONE_NEAR, phraseKey.toPublicKeyString())
        val erin = newKey()
        chain.fund("erin.testnet", ONE_NEAR, erin.toPublicKeyString())
        launch()
        tap("Seed phrase")
        // Extra spaces and mixed case check that import trims and lower-cases the phrase before
        // deriving from it.
        type("Seed phrase", "  Abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon ABOUT ")
        tap("Import")
        awaitText("1 NEAR")
        // The phrase alone picks the account, because the chain lists the derived public key on
        // dave.testnet.
        assertEquals("dave.testnet", vm.activeAccount.value?.id)

        tap("Accounts")
        tap("Add account")
        // A fresh key that is not among erin.testnet's access keys must be refused, and no account
        // may be added.
        type("Secret key", newKey().toSecretKeyString())
        type("Account id", "erin.testnet")
        tap("Import")
        awaitText("This key is not an access key of the account")
        assertEquals(1, vm.accounts.value.size)
        tap("Import failed")
        // Only the secret is retyped; the account id typed before stays in its field.
        type("Secret key", erin.toSecretKeyString())
        tap("Import")
        awaitText("Receive")
        assertEquals(listOf("dave.testnet", "erin.testnet"), vm.accounts.value.map { it.id })
        // The vault must hold exactly the imported key.
        assertEquals(erin.toSecretKeyString(), vm.keyStore.loadKeyPair("erin.testnet").toSecretKeyString())
    }

    @Test fun unfundedAccountReadsZeroAndOfflineStartRetries() {
        // The stored public key is not a real one, and the chain does not know the account, so it
        // reads 0 NEAR with a not-funded note.
        storage.saveAccounts(listOf(WalletAccount("fern.testnet", "ed25519:x", "secret", null)))
        launch()
        awaitText("0 NEAR")
        awaitText("Account not funded yet")
        scenario.close()

        chain.fund("fern.testnet", ONE_NEAR * BigInteger.TWO)
        // Both the phone's connectivity and the chain go down, so the second launch shows offline
        // and balance errors.
        Phone.setOnline(false)
        chain.online = false
        launch()
        awaitText("You're offline")
        awaitText("Couldn't load balance")
        chain.online = true
        Phone.setOnline(true)
        // Back online, Retry must fetch the 2 NEAR that was funded while the app was offline.
        tap("Retry")
        awaitText("2 NEAR")
    }

    @Test fun historyMergesChainAndPhoneRecordsNewestFirstAndSurvivesAnIndexerOutage() {
        val bob = newKey()
        chain.fund("alice.testnet", ONE_NEAR)
        chain.fund("bob.testnet", ONE_NEAR * BigInteger.TWO, bob.toPublicKeyString())
        // A real transfer on the chain, whose hash is then saved on the phone as the same incoming
        // record.
        val hash = runBlocking { NearRpcClient.signAndSendTransaction("bob.testnet", bob, "alice.testnet", listOf(Transfer(ONE_NEAR))) }
        storage.saveAccounts(listOf(WalletAccount("alice.testnet", "ed25519:x", "secret", null)))
        val now = System.currentTimeMillis()
        storage.addHistory("alice.testnet", TxRecord(hash, "incoming", "alice.testnet", ONE_NEAR, now, true, null))
        // now + 60_000 makes the phone-only send a minute newer, so it must be listed first.
        storage.addHistory("alice.testnet", TxRecord("local-only", "alice.testnet", "carol.testnet", ONE_NEAR, now + 60_000, true, null))
        launch()
        awaitText("Sent to carol.testnet") // Home's Activity lists the newest entries
        tap("History")
        awaitText("+1 NEAR")
        // Only two entries are expected: the chain transfer and the phone record with its hash
        // appear once, as Received.
        assertEquals(listOf("Sent to carol.testnet", "Received"), texts(hasText("Received") or hasText("Sent to", substring = true)))

        // With the indexer down, History must report the outage and still list the phone's own
        // records.
        chain.indexerOnline = false
        tap("Home")
        // Going to Home and back makes History load again during the outage.
        tap("History")
        awaitText("History unavailable")
        awaitText("Sent to carol.testnet")
    }

    @Test fun switchRevealAndRemoveAccounts() {
        val a = newKey()
        val b = newKey()
        chain.fund("a.testnet", ONE_NEAR, a.toPublicKeyString())
        chain.fund("b.testnet", ONE_NEAR * BigInteger.TWO, b.toPublicKeyString())
        storeAccounts("a.testnet" to a, "b.testnet" to b)
        // A history entry for b.testnet lets the test check below that removing the account also
        // deletes its history.
        storage.addHistory("b.testnet", TxRecord("h", "b.testnet", "a.testnet", ONE_NEAR, 0, true, null))
        launch()
        awaitText("1 NEAR")
        tap("Accounts")
        tap("b.testnet")
        awaitText("2 NEAR")
        assertEquals("b.testnet", vm.activeAccount.value?.id)

        tap("Accounts")
        // Index 1 picks the second Manage button, which belongs to b.testnet.
        tap("Manage", 1)
        tap("Reveal key")
        tap("Copy & close")
        assertEquals(b.toSecretKeyString(), clipboard)
        // The copied text must parse back through fromSecret to b's public key.
        assertEquals(b.toPublicKeyString(), Interpolation.fromSecret(clipboard).toPublicKeyString())

        tap("Remove")
        // The last Remove shown is the confirming one, so index -1 picks it.
        tap("Remove", -1)
        awaitText("1 NEAR")
        assertEquals(listOf("a.testnet"), vm.accounts.value.map { it.id })
        // Removal deletes the vault entry and the hist_ preference as well as the list entry.
        assertFalse(vm.keyStore.prefs.contains("b.testnet"))
        assertFalse(storage.prefs.contains("hist_b.testnet"))

        tap("Accounts")
        tap("Manage")
        tap("Remove")
        tap("Remove", -1)
        // With no accounts left, the app is back at account creation.
        awaitText("Create an account")
    }
}

/** Creating an account on a phone with a screen lock: the prompt guards the key before it is stored. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CreateAccountTest : AppTest(screenLock = true) {
    @Test fun namedAccountIsCreatedStoredEncryptedShownAndRevealedAfterThePrompt() {
        launch()
        type("Account name", "alice")
        tap("Create account")
        // The busy overlay stays while the work waits for the prompt.
        awaitText("Creating account…")
        answerPrompt("succeed")
        // The secret offered for saving is the first text on screen that starts with "ed25519:".
        val secret = textStartingWith("ed25519:")
        tap(secret)
        assertEquals(secret, clipboard)
        tap("I saved it")
        awaitText("10 NEAR")
        assertGone("Creating account…")
        val stored = vm.keyStore.loadKeyPair("alice.testnet")
        assertEquals(secret, stored.toSecretKeyString())
        // The chain account must hold exactly one key, the stored one.
        assertEquals(setOf(stored.toPublicKeyString()), chain.accounts.getValue("alice.testnet").keys.keys)
        // The vault's stored string must not contain the Base58 secret, which shows the key is not
        // kept in plain text.
        assertFalse(vm.keyStore.prefs.getString("alice.testnet", "")!!.contains(secret.removePrefix("ed25519:")))

        // Past the key's 5 s window the keystore asks for the prompt again before the key shows.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS)
        tap("Accounts")
        tap("Manage")
        tap("Reveal key")
        // The reveal waits for this second prompt to be answered before the key can be copied.
        answerPrompt("succeed")
        tap("Copy & close")
        assertEquals(secret, clipboard)
    }
}
