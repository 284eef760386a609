/*
 * Action variant carrying only a BigInteger deposit amount.
 */
package chain.tx

import java.math.BigInteger

internal data class Transfer(val deposit: BigInteger) : Action()
