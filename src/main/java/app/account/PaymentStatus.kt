package app.account

/**
 * The receiver's side of the Receive screen: the [Requested] form, then [Waiting], and [Paid] or
 * [Expired].
 */
sealed class PaymentStatus {
    object Requested : PaymentStatus()
    object Expired : PaymentStatus()
}
