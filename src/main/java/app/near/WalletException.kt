/*
 * Exception that carries only a message, used for wallet errors.
 */
package app.near

class WalletException(message: String) : Exception(message)
