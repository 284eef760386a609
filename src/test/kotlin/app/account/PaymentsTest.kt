/*
 * Drives the whole payment app under Robolectric: the chain object from AppTest funds accounts,
 * keys are stored, the activity is launched, and taps, typed text, held NFC targets, QR codes and
 * incoming intents move it through the receive, pay and sticker screens. Balances on the chain and
 * history in vm.storage are then checked against what the screens reported. Each test calls
 * start(), so every balance check is relative to alice's ten NEAR and bob's one NEAR. link()
 * numbers contract requests from a counter that lives for one test.
 */
package app.account

import android.content.Intent
import android.net.Uri
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.test.platform.app.InstrumentationRegistry
import app.AppTest
import app.nfc.TapSession
import chain.tx.TapPayload
import java.math.BigInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.BlankSticker
import stubs.NdefSticker
import stubs.NtagSticker
import stubs.PeerPhone
import stubs.Phone
import stubs.ReaderPhone
import stubs.TestnetStandIn.Companion.ONE_NEAR
import stubs.TestnetStandIn.Companion.PAYMENT_CONTRACT
import stubs.TestnetStandIn.Companion.TOKEN

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PaymentsTest : AppTest() {
    private val alice = newKey()
    private val bob = newKey()
    /**
     * One thousandth of a NEAR in smallest units; as the default link amount it makes bob's gains
     * come in multiples of it.
     */
    private val near = ONE_NEAR / BigInteger.TEN.pow(3)
    /**
     * Pre-incremented in link(), so the first contract request of a test gets n1, the next n2.
     */
    private var nonces = 0

    private fun start() {
        chain.fund("alice.testnet", ONE_NEAR * BigInteger.TEN, alice.toPublicKeyString())
        chain.fund("bob.testnet", ONE_NEAR, bob.toPublicKeyString())
        storeAccounts("alice.testnet" to alice)
        launch()
        // Waiting for the balance makes sure the account has loaded before anything is tapped.
        awaitText("10 NEAR")
    }

    private fun open(intent: Intent) {
        // The intent arrives as a new intent to the running activity, like a link or tag opened
        // while the app is up.
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent) }
        compose.waitForIdle()
    }

    /**
     * Without a contract the fourth field is the fixed text static; with one it is n plus the
     * counter, so each contract request differs; with defaults it asks bob.testnet for 0.001 NEAR.
     */
    private fun link(to: String = "bob.testnet", amount: BigInteger = near, token: String = "near", contract: String = "", exp: Long = 0) =
        TapPayload(to, amount, token, if (contract.isEmpty()) "static" else "n" + ++nonces, exp, contract).toUri()

    private fun payConfirmed(amount: String? = null) {
        awaitText("Confirm payment")
        // An amount is typed only when the request leaves it open to the payer.
        if (amount != null) type("Amount", amount)
        tap("Pay", 0)
        awaitText("Paid")
        tap("Done")
    }

    @Test fun receiveIsServedTappedPaidAndListed() {
        start()
        tap("Receive")
        type("Amount", "0.5")
        tap("Request 0.5")
        awaitText("to alice.testnet")
        // Reading from the served NFC request is what switches the screen to Tapped.
        val served = ReaderPhone.read()
        awaitText("Tapped")
        tap("Show QR")
        // The QR code's content description embeds the same URI, so exactly one node must match.
        assertEquals(1, compose.onAllNodes(hasContentDescription("QR code: $served")).fetchSemanticsNodes().size)
        assertEquals(ONE_NEAR / BigInteger.TWO, TapPayload.fromUri(served).amount)
        // bob pays the served request on chain; after time passes, the screen must show the first
        // ten characters of the hash and the history must hold exactly that payment.
        val hash = chain.payRequest("bob.testnet", served)
        passTime(2)
        awaitText("Received")
        awaitText(hash.take(10))
        assertEquals(hash, vm.storage.loadHistory("alice.testnet").single().hash)

        // Through the payment contract: the request carries it, and its record of the payment counts.
        tap("Done")
        vm.setPayContract(PAYMENT_CONTRACT)
        tap("Receive")
        compose.onNode(isToggleable()).performClick()
        tap("Let payer choose amount")
        awaitText("Any amount")
        val oneTime = ReaderPhone.read()
        assertEquals(PAYMENT_CONTRACT, TapPayload.fromUri(oneTime).contract)
        // The request has no amount, so the payer's amount of 0.001 NEAR is passed in.
        chain.payRequest("bob.testnet", oneTime, near)
        passTime(2)
        awaitText("Received")
        assertEquals(2, vm.storage.loadHistory("alice.testnet").size)
    }

    @Test fun receiveExpiresAfterFiveMinutesAndCancelStopsServing() {
        start()
        tap("Receive")
        tap("USDC")
        tap("Let payer choose amount")
        awaitText("Any amount")
        // 301 seconds is just past five minutes; the three extra two-second steps come before
        // Request expired is expected.
        passTime(301)
        repeat(3) { passTime(2) }
        awaitText("Request expired")
        tap("New request")
        tap("Receive")
        tap("Let payer choose amount")
        awaitText("Any amount")
        assertNotNull(TapSession.currentPayload)
        tap("Cancel")
        awaitText("10 NEAR")
        // Cancel clears the payload, and a reader then gets the status word 6A82 instead of a
        // request.
        assertNull(TapSession.currentPayload)
        assertEquals("6A82", ReaderPhone.read())
    }

    @Test fun payByTappingAPhoneAndTryAgainAfterAFailure() {
        start()
        tap("Pay")
        // The peer offers a zero amount, so the payer types 0.25, which lands on top of bob's one
        // NEAR.
        Phone.hold(PeerPhone(TapPayload("bob.testnet", BigInteger.ZERO, "near")))
        payConfirmed("0.25")
        assertEquals(ONE_NEAR + ONE_NEAR / BigInteger.valueOf(4), chain.balanceOf("bob.testnet"))

        Phone.hold(PeerPhone(TapPayload("nobody.testnet", near, "near")))
        awaitText("Confirm payment")
        tap("Pay", 0)
        awaitText("Didn't go through")
        // The on-chain error name for the unknown account is shown next to the failure.
        awaitText("AccountDoesNotExist")
        tap("Try again")
        Phone.hold(PeerPhone(null))
        awaitText("Not a MeldaVel phone or sticker")
    }

    @Test fun paysFromAStickerAndAScannedQrCode() {
        start()
        tap("Pay")
        Phone.hold(NtagSticker().also { it.ndefWrite(1, NdefMessage(arrayOf(NdefRecord.createUri(link())))) })
        payConfirmed()
        tap("Scan QR instead")
        scenario.onActivity { Phone.answerPermission(it, false) }
        tap("Allow camera")
        scenario.onActivity { Phone.answerPermission(it, true) }
        passTime(0)
        // Uppercasing the scheme checks that scanned codes are matched without regard to case.
        scenario.onActivity { Phone.showQr(it, link().replace("meldavel:", "MELDAVEL:")) }
        payConfirmed()
        assertEquals(ONE_NEAR + near * BigInteger.TWO, chain.balanceOf("bob.testnet"))
    }

    @Test fun paysFromLinksAndByIdAndRefusesExpiredOwnAndUnknown() {
        start()
        // With the scheme swapped for melsavan: the link must still pay.
        open(Intent(Intent.ACTION_VIEW, Uri.parse(link().replace("meldavel:", "melsavan:"))))
        payConfirmed()
        open(Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(NdefMessage(arrayOf(NdefRecord.createUri(link()))))))
        payConfirmed()
        tap("Pay by ID")
        type("Account id", "ghost.testnet")
        type("Amount", "0.001")
        tap("Continue")
        // Pay by ID checks that the account exists before paying; after the id is corrected,
        // Continue goes straight to Paid.
        awaitText("ghost.testnet doesn't exist on testnet")
        type("Account id", "bob.testnet")
        tap("Continue")
        awaitText("Paid")
        assertEquals(ONE_NEAR + near * BigInteger.valueOf(3), chain.balanceOf("bob.testnet"))

        // exp is in Unix seconds, so 1 lies long in the past and the link is refused.
        open(Intent(Intent.ACTION_VIEW, Uri.parse(link(exp = 1))))
        awaitText("This request expired")
        open(Intent(Intent.ACTION_VIEW, Uri.parse(link(to = "alice.testnet"))))
        awaitText("That's your own request")
    }

    @Test fun allFourTransferKindsMoveTheRightBalances() {
        // 10,000,000 token units cover the two token transfers of 2,000,000 each.
        chain.mintToken("alice.testnet", BigInteger.valueOf(10_000_000))
        start()
        val exp = System.currentTimeMillis() / 1000 + 300
        val usdc = BigInteger.valueOf(2_000_000)
        // The four requests are plain NEAR, NEAR through the contract, the token, and the token
        // through the contract.
        for (request in listOf(link(), link(contract = PAYMENT_CONTRACT, exp = exp), link(amount = usdc, token = TOKEN),
            link(amount = usdc, token = TOKEN, contract = PAYMENT_CONTRACT, exp = exp))) {
            open(Intent(Intent.ACTION_VIEW, Uri.parse(request)))
            payConfirmed()
        }
        assertEquals(ONE_NEAR + near * BigInteger.TWO, chain.balanceOf("bob.testnet"))
        assertEquals(usdc * BigInteger.TWO, chain.tokenBalanceOf("bob.testnet"))
        // The contract's stored payments must name both the NEAR and the token transfers.
        assertEquals(setOf("near", TOKEN), chain.payments.getValue(PAYMENT_CONTRACT).values.map { it.getString("token") }.toSet())
    }

    @Test fun programsStickersOrSaysWhyNotAndTheStickerPays() {
        start()
        tap("Sticker")
        type("Amount", "0.5")
        tap("Write to sticker")
        // Each unusable target must show its own reason: read-only, too small at 48 bytes, and no
        // NDEF support.
        for ((sticker, reason) in listOf(NdefSticker(null, writable = false) to "Tag is read-only", NdefSticker(null, maxSize = 48) to "Tag too small (48 bytes)",
            PeerPhone(null) to "Tag doesn't support NDEF")) {
            Phone.hold(sticker)
            awaitText(reason)
        }
        val blank = BlankSticker()
        Phone.hold(blank)
        awaitText("Tag ready")
        assertEquals(TapPayload("alice.testnet", ONE_NEAR / BigInteger.TWO, "near"), TapPayload.fromUri(blank.message!!.records[0].toUri().toString()))

        tap("Start over")
        // Clearing the amount writes an open-amount sticker, which later lets bob type 0.3.
        type("Amount", "")
        tap("Write to sticker")
        val ntag = NtagSticker()
        Phone.hold(ntag)
        awaitText("Tag ready")
        scenario.close()
        // Relaunching with both accounts stored lets bob be picked on the Accounts screen to pay
        // alice's sticker.
        storeAccounts("alice.testnet" to alice, "bob.testnet" to bob)
        launch()
        tap("Accounts")
        tap("bob.testnet")
        tap("Pay")
        Phone.hold(ntag)
        payConfirmed("0.3")
        assertTrue(chain.balanceOf("alice.testnet")!! > ONE_NEAR * BigInteger.TEN)
    }
}
