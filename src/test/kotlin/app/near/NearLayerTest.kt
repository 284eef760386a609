package app.near

import chain.tx.Ed25519Key
import chain.tx.FunctionCall
import chain.tx.Transfer
import java.math.BigInteger
import java.security.SecureRandom
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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

    private fun newKey() = Ed25519Key(ByteArray(32).also { SecureRandom().nextBytes(it) })

    private inline fun <reified T : Throwable> failure(block: () -> Unit): T {
        try { block() } catch (e: Throwable) { if (e is T) return e; throw e }
        fail("expected ${T::class.simpleName}"); throw AssertionError()
    }

    @Test fun signedTransferMovesBalanceAndIsListed() = runBlocking {
        chain.fund("alice.testnet", TestnetStandIn.ONE_NEAR * BigInteger.TWO, alice.toPublicKeyString())
        chain.fund("bob.testnet", BigInteger.ZERO)
        val hash = NearRpcClient.signAndSendTransaction("alice.testnet", alice, "bob.testnet", listOf(Transfer(TestnetStandIn.ONE_NEAR)))
        assertEquals(TestnetStandIn.ONE_NEAR, NearRpcClient.getAccountBalance("bob.testnet"))
        assertEquals(TestnetStandIn.ONE_NEAR, NearRpcClient.getAccountBalance("alice.testnet"))
        val listed = loadTransactionHistory("bob.testnet").single()
        assertEquals(listOf(hash, "alice.testnet", "bob.testnet"), listOf(listed.hash, listed.signer, listed.receiver))
        assertEquals(TestnetStandIn.ONE_NEAR, listed.amount)
        assertTrue(listed.success)
    }

    @Test fun failedActionIsReportedAndRolledBack() = runBlocking {
        chain.fund("alice.testnet", BigInteger.TEN, alice.toPublicKeyString())
        val e = failure<WalletException> {
            runBlocking { NearRpcClient.signAndSendTransaction("alice.testnet", alice, "nobody.testnet", listOf(Transfer(BigInteger.ONE))) }
        }
        assertTrue(e.message!!.startsWith("Transaction failed"))
        assertEquals(BigInteger.TEN, NearRpcClient.getAccountBalance("alice.testnet"))
        assertFalse(loadTransactionHistory("alice.testnet").single().success)
    }

    @Test fun unknownAccountDoesNotExist() = runBlocking {
        val e = failure<WalletException> { runBlocking { NearRpcClient.getAccountBalance("ghost.testnet") } }
        assertEquals("Account does not exist on testnet", e.message)
        assertFalse(NearRpcClient.accountExists("ghost.testnet"))
    }

    @Test fun repeatedNonceAndForeignKeyAreRefused() = runBlocking {
        chain.fund("alice.testnet", TestnetStandIn.ONE_NEAR, alice.toPublicKeyString())
        NearRpcClient.signAndSendTransaction("alice.testnet", alice, "alice.testnet", listOf(Transfer(BigInteger.ONE)))
        val replay = JSONObject().put("signed_tx_base64", chain.transactions.single().signedBase64)
        val nonce = failure<WalletException> { runBlocking { rpcCall("send_tx", replay) } }
        assertTrue(nonce.message, nonce.message!!.contains("InvalidNonce"))
        val foreign = failure<WalletException> {
            runBlocking { NearRpcClient.signAndSendTransaction("alice.testnet", newKey(), "alice.testnet", listOf(Transfer(BigInteger.ONE))) }
        }
        assertEquals("This key is not an access key of the account", foreign.message)
        assertEquals(1, chain.transactions.size)
    }

    @Test fun tokenBalanceMetadataAndTransfer() = runBlocking {
        chain.fund("alice.testnet", TestnetStandIn.ONE_NEAR, alice.toPublicKeyString())
        chain.fund("bob.testnet", BigInteger.ZERO)
        chain.mintToken("alice.testnet", BigInteger.valueOf(5_000_000))
        assertEquals(Pair("USDC", 6), NearRpcClient.getTokenMetadata(TestnetStandIn.TOKEN))
        val args = JSONObject().put("receiver_id", "bob.testnet").put("amount", "1500000").toString().toByteArray()
        NearRpcClient.signAndSendTransaction("alice.testnet", alice, TestnetStandIn.TOKEN, listOf(FunctionCall("ft_transfer", args, 30_000_000_000_000L, BigInteger.ONE)))
        assertEquals(BigInteger.valueOf(3_500_000), NearRpcClient.getTokenBalance(TestnetStandIn.TOKEN, "alice.testnet"))
        assertEquals(BigInteger.valueOf(1_500_000), NearRpcClient.getTokenBalance(TestnetStandIn.TOKEN, "bob.testnet"))
        // A contract without metadata falls back to its id and 24 decimals.
        assertEquals(Pair("bob.testnet", 24), NearRpcClient.getTokenMetadata("bob.testnet"))
    }

    @Test fun paymentContractRecordsPayment() = runBlocking {
        chain.fund("alice.testnet", TestnetStandIn.ONE_NEAR, alice.toPublicKeyString())
        chain.fund("bob.testnet", BigInteger.ZERO)
        val contract = TestnetStandIn.PAYMENT_CONTRACT
        assertFalse(NearRpcClient.isPaymentReceived(contract, "bob.testnet", "n1"))
        val args = JSONObject().put("receiver_id", "bob.testnet").put("nonce", "n1").put("expires_at", 0).toString().toByteArray()
        NearRpcClient.signAndSendTransaction("alice.testnet", alice, contract, listOf(FunctionCall("pay", args, 30_000_000_000_000L, BigInteger.TEN)))
        assertTrue(NearRpcClient.isPaymentReceived(contract, "bob.testnet", "n1"))
        assertEquals(BigInteger.TEN, NearRpcClient.getAccountBalance("bob.testnet"))
    }

    @Test fun helperCreatesNamedAccountOnce() = runBlocking {
        assertNull(createTestnetAccount("carol.testnet", alice.toPublicKeyString()))
        assertTrue(NearRpcClient.pollAccountExists("carol.testnet", 1))
        assertEquals(TestnetStandIn.NEW_ACCOUNT_BALANCE, NearRpcClient.getAccountBalance("carol.testnet"))
        assertEquals("Helper refused: Account carol.testnet already exists", createTestnetAccount("carol.testnet", alice.toPublicKeyString()))
    }

    @Test fun keysLookupFindsHolder() = runBlocking {
        chain.fund("alice.testnet", BigInteger.ONE, alice.toPublicKeyString())
        assertEquals(listOf("alice.testnet"), loadAccountKeys(alice.toPublicKeyString()))
        assertEquals(emptyList<String>(), loadAccountKeys(newKey().toPublicKeyString()))
    }

    @Test fun unreachableNetworkFailsEveryEndpoint() = runBlocking {
        chain.online = false
        val e = failure<WalletException> { runBlocking { NearRpcClient.getAccountBalance("alice.testnet") } }
        assertFalse(e.message!!.contains("does not exist"))
        assertEquals(emptyList<String>(), loadAccountKeys(alice.toPublicKeyString()))
        assertTrue(createTestnetAccount("dave.testnet", alice.toPublicKeyString())!!.startsWith("Can't reach the testnet helper"))
    }
}
