/*
 * Action variant describing a method call with byte arguments, gas and deposit.
 */
package chain.tx

import java.math.BigInteger

internal data class FunctionCall(val method: String, val args: ByteArray, val gas: Long, val deposit: BigInteger) : Action()
