/*
 * Runs one payment confirmation and publishes each stage to owner.payOutcome. A zero-amount
 * payload takes its amount from the user's text, and any other payload uses its own amount. The
 * key is then unlocked with a prompt naming the amount, and Sending is published. Next the
 * transfer is submitted, a history record is stored, and Done is published. Any non-cancellation
 * exception ends in Failed.
 */
package app.account

import app.near.TxRecord
import app.near.WalletAccount
import app.util.ErrorMessages
import kotlinx.coroutines.CoroutineScope
import app.amount.AmountParser
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.concurrent.CancellationException

/** Confirms a payment: resolves the amount, signs, sends the transfer and records the result. */
class PaymentCoroutine(
    private val confirm: Confirm,
    private val amountText: String?,
    private val owner: MainViewModel,
    private val account: WalletAccount,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val token = confirm.token
        try {
            val amount = if (confirm.payload.isZeroAmount()) {
                AmountParser.parse(amountText.orEmpty(), token.decimals)
            } else {
                confirm.payload.amount
            }
            require(amount.signum() > 0) { "Enter an amount" }
            // With 24 decimals, 1234500000000000000000000 units shows as 1.2345. Amounts below
            // 0.0001 round down and show as 0.
            val payment = BigDecimal(amount).movePointLeft(token.decimals)
                .setScale(4, RoundingMode.DOWN).stripTrailingZeros()
                .let { if (it.signum() == 0) "0" else it.toPlainString() }

            val key = owner.unlockKey(account, "Pay $payment ${token.symbol}")
            owner.payOutcome.value = Sending(confirm.payload, token, amount)
            val hash = owner.submitPayment(account.id, key, confirm.payload, token, amount)

            owner.storage.addHistory(
                account.id,
                TxRecord(
                    hash,
                    account.id,
                    confirm.payload.to,
                    amount = if (token.id == "near") amount else null,
                    timestampMs = System.currentTimeMillis(),
                    success = true,
                    method = null,
                ),
            )
            owner.payOutcome.value = Done(hash, confirm.payload.to, token, amount)
            owner.host.performHaptic(strong = true)
            owner.refreshBalance()
        } catch (e: CancellationException) {
            // Rethrown so that cancellation stops the coroutine instead of showing as Failed.
            throw e
        } catch (e: Exception) {
            owner.host.performHaptic(strong = false)
            owner.payOutcome.value = Failed(ErrorMessages.describe(e, "Payment failed"))
        }
    }
}
