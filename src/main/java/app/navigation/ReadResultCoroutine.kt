package app.navigation

import app.account.MainViewModel
import androidx.compose.runtime.MutableState
import com.melsavan.near.MainActivity

/** Coroutine that fetches a payload from the host activity and stores it in the scan state. */
class ReadResultCoroutine(
    private val viewModel: MainViewModel,
    private val scanState: MutableState<String>,
) {
    /**
     * A null payload turns tap mode off, a non-null one becomes the scan state; host must be a
     * MainActivity or the cast throws.
     */
    suspend fun run() {
        val result = (viewModel.host as MainActivity).fetchPayload()
        if (result == null) {
            viewModel.isListening.value = false
        } else {
            scanState.value = result
        }
    }
}
