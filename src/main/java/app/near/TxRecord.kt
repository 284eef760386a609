/*
 * Holds one transaction's hash, parties, optional amount and method, time and outcome.
 */
package app.near

import java.math.BigInteger

data class TxRecord(
    val hash: String,
    val signer: String,
    val receiver: String,
    val amount: BigInteger?,
    /** Unix millis. */
    val timestampMs: Long,
    val success: Boolean,
    val method: String?
)
