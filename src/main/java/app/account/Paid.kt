/*
 * Payment status pairing a payload and token with an optional hash.
 */
package app.account

import chain.tx.TapPayload

data class Paid(
    val payload: TapPayload,
    val token: Token,
    val hash: String?,
) : PaymentStatus()
