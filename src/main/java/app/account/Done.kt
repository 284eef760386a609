/*
 * Payment outcome after a transfer succeeds, with its hash and amount.
 */
package app.account

import java.math.BigInteger

data class Done(
    val hash: String,
    val to: String,
    val token: Token,
    val amount: BigInteger,
) : PaymentOutcome()
