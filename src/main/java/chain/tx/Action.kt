/*
 * Base of the transaction actions that NearRpcClient serialises: Transfer, FunctionCall and
 * AddFullAccessKey.
 */
package chain.tx

sealed class Action
