/*
 * Payment outcome shown while a transfer with a resolved amount is submitted.
 */
package app.account

import chain.tx.TapPayload
import java.math.BigInteger

data class Sending(
    val payload: TapPayload,
    val token: Token,
    val amount: BigInteger,
) : PaymentOutcome()
