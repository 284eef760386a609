/*
 * Drives the whole app through its screens to check passkey-guarded accounts and the app lock.
 * PasskeysTest runs on a phone without a screen lock. It follows the passkey through creation,
 * import and linking, and then through its refusal when the site's asset links or the provider are
 * missing, checking both the provider's credentials and the keys the test chain holds. AppLockTest
 * runs with a screen lock. It checks when the app locks after time away, that its own prompt does
 * not count as time away, that the setting turns locking off, and that a recreated activity stays
 * unlocked while a new process starts locked.
 */
package app.meldaVel

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import app.AppTest
import app.account.newKey
import java.math.BigInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.melsavan.near.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.Passkeys
import stubs.Phone
import stubs.TestnetStandIn.Companion.ONE_NEAR

/** Passkeys on a phone without a screen lock, so only the passkey provider asks. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PasskeysTest : AppTest() {
    /**
     * Publishes asset links for passkeys.example that name this app's package and signing
     * fingerprint; the third test shows that a listing for another package leaves the passkey
     * switch disabled.
     */
    private fun siteReady() = chain.publishAssetLinks("passkeys.example", Phone.context.packageName, Phone.signingFingerprint)

    /**
     * The index counts the toggleable nodes on the current screen, and scrolling first brings the
     * chosen switch into view before the click.
     */
    private fun toggle(index: Int) = compose.onAllNodes(isToggleable())[index].performScrollTo().performClick()

    @Test fun createWithAPasskeyThenItGuardsTheKey() {
        siteReady()
        launch()
        // Waiting for the hint makes sure the create screen has loaded before its switch is
        // toggled.
        awaitText("Every payment also needs your synced passkey")
        toggle(0)
        type("Account name", "alice")
        tap("Create account")
        tap("I saved it")
        val account = vm.accounts.value.single()
        // The provider holds exactly one credential, and it is the one saved with the new account.
        assertEquals(setOf(account.passkeyCredentialId), Passkeys.credentials.keys)

        tap("Accounts")
        tap("Manage")
        tap("Reveal key")
        tap("Copy & close")
        // The copied text must be the secret key stored for alice.testnet.
        assertEquals(vm.keyStore.loadKeyPair("alice.testnet").toSecretKeyString(), clipboard)
        // The provider now cancels the prompt, so the next reveal must fail with the cancellation
        // message instead of showing the key.
        Passkeys.answer = "cancel"
        tap("Reveal key")
        awaitText("Passkey prompt cancelled")
    }

    @Test fun importWithAPasskeyStoresOnlyAFreshDeviceKeyAndLinkingAddsOne() {
        siteReady()
        val carol = newKey()
        val dave = newKey()
        chain.fund("carol.testnet", ONE_NEAR, carol.toPublicKeyString())
        chain.fund("dave.testnet", ONE_NEAR, dave.toPublicKeyString())
        // Only dave is stored on the phone; carol exists on chain and is imported later in the
        // same test.
        storeAccounts("dave.testnet" to dave)
        launch()
        tap("Accounts")
        tap("Manage")
        tap("Link passkey")
        tap("Passkey linked to dave.testnet")
        val linked = vm.keyStore.loadKeyPair("dave.testnet")
        // Linking swaps the phone's stored key for a new one and adds that key to the chain
        // account, so dave.testnet then holds both its original key and the new one.
        assertNotEquals(dave.toPublicKeyString(), linked.toPublicKeyString())
        assertEquals(setOf(dave.toPublicKeyString(), linked.toPublicKeyString()), chain.accounts.getValue("dave.testnet").keys.keys)
        assertTrue(vm.accounts.value.single().passkeyCredentialId in Passkeys.credentials)

        tap("Add account")
        awaitText("Every payment also needs your synced passkey")
        type("Secret key", carol.toSecretKeyString())
        type("Account id", "carol.testnet")
        toggle(1)
        tap("Import")
        // As with linking, the imported secret key is not kept: the phone stores a fresh key, and
        // carol.testnet holds it next to the original.
        awaitText("Passkey linked. Your original key was not stored on this phone.")
        val stored = vm.keyStore.loadKeyPair("carol.testnet")
        assertNotEquals(carol.toPublicKeyString(), stored.toPublicKeyString())
        assertEquals(setOf(carol.toPublicKeyString(), stored.toPublicKeyString()), chain.accounts.getValue("carol.testnet").keys.keys)
    }

    @Test fun withoutTheSiteOrAProviderThePasskeyIsRefusedWithItsReason() {
        // The asset links name another package, so the domain check fails and the passkey switch
        // stays disabled.
        chain.publishAssetLinks("passkeys.example", "org.example.other", Phone.signingFingerprint)
        launch()
        awaitText("assetlinks.json doesn't list")
        compose.onAllNodes(isToggleable())[0].assertIsNotEnabled()
        val dave = newKey()
        chain.fund("dave.testnet", ONE_NEAR * BigInteger.TWO, dave.toPublicKeyString())
        // The activity is closed before dave is stored and the provider is removed, so the next
        // launch starts with dave stored and no provider.
        scenario.close()
        storeAccounts("dave.testnet" to dave)
        // With no passkey provider on the phone, linking must fail with the no-passkey message.
        Passkeys.installed = false
        launch()
        tap("Accounts")
        tap("Manage")
        tap("Link passkey")
        awaitText("No passkey found for this account on this phone")
        tap("Passkey not set up")
        Passkeys.installed = true
        // The provider is back but no site is published at all, so linking now fails on domain
        // verification.
        chain.sites.clear()
        tap("Link passkey")
        awaitText("Passkey needs the MeldaVel site live at passkeys.example (domain verification failed)")
        // Neither failed attempt added a key: dave still has only its original key on chain.
        assertEquals(setOf(dave.toPublicKeyString()), chain.accounts.getValue("dave.testnet").keys.keys)
    }
}

/** The app lock on a phone with a screen lock. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLockTest : AppTest(screenLock = true) {
    /**
     * Reads the lock flag straight from state rather than through the UI.
     */
    private val locked get() = vm.isLocked.value

    /**
     * Simulates time away: it stops the activity (CREATED), lets the given seconds pass, resumes
     * it, and waits for compose to settle.
     */
    private fun away(seconds: Long) {
        scenario.moveToState(Lifecycle.State.CREATED)
        passTime(seconds)
        scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitForIdle()
    }

    @Test fun locksAtStartAndAfterMoreThanThirtySecondsAwayUnlessTurnedOff() {
        chain.fund("alice.testnet", ONE_NEAR)
        storeAccounts("alice.testnet" to newKey())
        launch()
        awaitText("MeldaVel is locked")
        answerPrompt("succeed")
        awaitText("1 NEAR")
        assertFalse(locked)

        // 30 seconds away stays unlocked and 31 seconds locks, so the limit is strictly more than
        // 30 seconds.
        away(30)
        assertFalse(locked)
        away(31)
        assertTrue(locked)
        answerPrompt("succeed")
        passTime(0)
        assertFalse(locked)

        // The app's own prompt stopping the activity is not time away.
        passTime(6)
        tap("Accounts")
        tap("Manage")
        tap("Reveal key")
        // The reveal prompt is showing, so the following stop and resume come from the app's own
        // prompt.
        assertTrue(Phone.promptShowing)
        away(31)
        assertFalse(locked)

        tap("Settings")
        // The second toggle on the settings screen is the app lock, as the preference check below
        // shows. The check reads app_lock with a default of true, so it passes only if false was
        // actually saved.
        compose.onAllNodes(isToggleable())[1].performClick()
        away(31)
        assertFalse(locked)
        assertFalse(vm.storage.prefs.getBoolean("app_lock", true))
    }

    @Test fun staysUnlockedWhenRecreatedButLocksWhenRebuiltInANewProcess() {
        storeAccounts("alice.testnet" to newKey())
        launch()
        answerPrompt("succeed")
        passTime(0)
        // A configuration recreate keeps the unlocked state.
        scenario.recreate()
        assertFalse(locked)
        // A process killed in the background: the activity comes back from its saved state with a new view model.
        assertTrue(Robolectric.buildActivity(MainActivity::class.java).setup(Bundle()).get().viewModel.isLocked.value)
    }
}
