package app.account

import app.near.NearRpcClient
import app.util.ErrorMessages
import chain.tx.TapPayload

/**
 * The native token needs no metadata lookup; other ids are resolved over RPC, and any failure
 * becomes a Failed.
 */
internal suspend fun fetchTokenDetails(tap: TapPayload, vm: MainViewModel, fromTag: Boolean) {
    try {
        val info = when {
            tap.token == "near" -> Token.NEAR
            else -> {
                val meta = NearRpcClient.getTokenMetadata(tap.token)
                Token(tap.token, meta.first, meta.second)
            }
        }
        vm.payOutcome.value = Confirm(tap, info, fromTag)
    } catch (e: Exception) {
        vm.payOutcome.value = Failed(ErrorMessages.describe(e, "Couldn't read token details"))
    }
}
