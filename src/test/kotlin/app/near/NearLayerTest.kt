/*
 * Runs NearRpcClient and the history and account helpers against the local test chain, which each
 * test funds and configures and @After closes. Failure cases go through failure(). It returns the
 * expected exception so its message can be checked, rethrows any other kind, and fails the test
 * when nothing is thrown.
 */
package app.near

import chain.tx.Ed25519Key
import chain.tx.Transfer
import java.math.BigInteger
import java.security.SecureRandom
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.TestnetStandIn

@RunWith(RobolectricTestRunner::class)
class NearLayerTest {
    private val chain = TestnetStandIn.start()
    private val alice = newKey()

    @After fun stop() = chain.close()

    /**
     * A random 32-byte seed, so each call gives a key that no account holds yet.
     */
    private fun newKey() = Ed25519Key(ByteArray(32).also { SecureRandom().nextBytes(it) })

    private inline fun <reified T : Throwable> failure(block: () -> Unit): T {
        try { block() } catch (e: Throwable) { if (e is T) return e; throw e }
        // fail() is declared as returning normally, so the throw is there only to give the
        // function a T or a throw on every path.
        fail("expected ${T::class.simpleName}"); throw AssertionError()
    }

    @Test fun failedActionIsReportedAndListedAsFailed() = runBlocking {
        chain.fund("alice.testnet", BigInteger.TEN, alice.toPublicKeyString())
        // A transfer to a missing receiver is rejected, and the history still lists it once,
        // marked unsuccessful.
        val e = failure<WalletException> {
            runBlocking { NearRpcClient.signAndSendTransaction("alice.testnet", alice, "nobody.testnet", listOf(Transfer(BigInteger.ONE))) }
        }
        assertTrue(e.message!!.startsWith("Transaction failed"))
        assertFalse(loadTransactionHistory("alice.testnet").single().success)
    }

    @Test fun unknownAccountDoesNotExist() = runBlocking {
        // An unknown account is reported with a fixed message, and accountExists answers false
        // rather than throwing.
        val e = failure<WalletException> { runBlocking { NearRpcClient.getAccountBalance("ghost.testnet") } }
        assertEquals("Account does not exist on testnet", e.message)
        assertFalse(NearRpcClient.accountExists("ghost.testnet"))
    }

    @Test fun foreignKeyIsRefused() = runBlocking {
        chain.fund("alice.testnet", TestnetStandIn.ONE_NEAR, alice.toPublicKeyString())
        // The fresh key signs for alice.testnet but was never added to it.
        val foreign = failure<WalletException> {
            runBlocking { NearRpcClient.signAndSendTransaction("alice.testnet", newKey(), "alice.testnet", listOf(Transfer(BigInteger.ONE))) }
        }
        assertEquals("This key is not an access key of the account", foreign.message)
    }

    @Test fun contractWithoutTokenMetadataFallsBackToItsIdAnd24Decimals() = runBlocking {
        // Funding with zero only creates the account, which has no token metadata to read.
        chain.fund("bob.testnet", BigInteger.ZERO)
        assertEquals(Pair("bob.testnet", 24), NearRpcClient.getTokenMetadata("bob.testnet"))
    }

    @Test fun busyFirstEndpointFallsBackToTheNext() = runBlocking {
        chain.fund("alice.testnet", BigInteger.TEN)
        // The first endpoint answers busy, so the balance must come from a later one.
        chain.busyHosts += "rpc.testnet.near.org"
        assertEquals(BigInteger.TEN, NearRpcClient.getAccountBalance("alice.testnet"))
    }

    @Test fun unreachableNetworkFailsEveryEndpoint() = runBlocking {
        // With the network off no endpoint answers. The balance error must not read as a missing
        // account, the key lookup gives an empty list, and account creation returns an error text
        // instead of throwing.
        chain.online = false
        val e = failure<WalletException> { runBlocking { NearRpcClient.getAccountBalance("alice.testnet") } }
        assertFalse(e.message!!.contains("does not exist"))
        assertEquals(emptyList<String>(), loadAccountsForKey(alice.toPublicKeyString()))
        assertTrue(createTestnetAccount("dave.testnet", alice.toPublicKeyString())!!.startsWith("Can't reach the testnet helper"))
    }
}
