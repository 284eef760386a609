/*
 * Action variant holding raw public-key bytes; equality compares the array reference.
 */
package chain.tx

internal data class AddFullAccessKey(val publicKey: ByteArray) : Action()
