package app.account

/**
 * The payer's side of the Pay screen: [Initial], then [Confirm], [Sending], and [Done] or [Failed].
 */
sealed class PaymentOutcome {
    object Initial : PaymentOutcome()
}
