package app.account

import app.nfc.TapSession
import kotlinx.coroutines.flow.first

internal suspend fun observePayload(vm: MainViewModel, tapsBefore: Int) {
    // Wait until the tap counter moves on from its value at request start
    TapSession.tapFlow.first { it != tapsBefore }
    // If the request has already left Waiting, the tap is ignored.
    val state = vm.payState.value as? Waiting
    if (state != null) {
        vm.payState.value = Waiting(state.payload, state.token, true)
        vm.host.performHaptic(true)
    }
}
