/*
 * Payment outcome carrying the readable message of a failed payment.
 */
package app.account

data class Failed(val message: String) : PaymentOutcome()
