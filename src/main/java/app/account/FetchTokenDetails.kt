package app.account

import app.near.NearRpcClient
import app.util.ErrorMessages
import chain.tx.TapPayload

/**
 * The native token needs no metadata lookup; other ids are resolved over RPC, and any failure
 * becomes a FailedState.
 */
internal suspend fun fetchTokenDetails(tap: TapPayload, vm: MainViewModel, isPay: Boolean) {
    try {
        val info = when {
            tap.token == "near" -> TokenInfo.NEAR
            else -> {
                val meta = NearRpcClient.getTokenMetadata(tap.token)
                TokenInfo(tap.token, meta.second, meta.first)
            }
        }
        vm.notice.value = ConfirmState(tap, info, isPay)
    } catch (e: Exception) {
        vm.notice.value = FailedState(ErrorMessages.describe(e, "Couldn't read token details"))
    }
}
