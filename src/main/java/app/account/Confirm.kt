/*
 * Payment outcome holding a payload and token that await confirmation.
 */
package app.account

import chain.tx.TapPayload

data class Confirm(
    val payload: TapPayload,
    val token: Token,
    val fromTag: Boolean,
) : PaymentOutcome()
