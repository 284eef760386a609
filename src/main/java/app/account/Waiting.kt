/*
 * Payment status for a payload and token, with a tapped flag.
 */
package app.account

import chain.tx.TapPayload

data class Waiting(
    val payload: TapPayload,
    val token: Token,
    val tapped: Boolean,
) : PaymentStatus()
