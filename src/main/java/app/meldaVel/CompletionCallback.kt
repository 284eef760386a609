package app.meldaVel

import coroutines.Continuation
import coroutines.ResumableContinuation
import outcome.OperationResult
import theme.AppTheme

// Resumes the continuation at most once: with the message on error, with null on a result.
class CompletionCallback(
    continuation: ResumableContinuation, val mode: Int
) : AppTheme() {
    /**
     * Set before resuming. Once it is true, later onError or onResult calls return without
     * touching the continuation.
     */
    var resumed = false;
    val continuation: Continuation = continuation

    override fun onError(msg: CharSequence) {
        when (mode) {
            0 -> {
                if (!resumed) {
                    // An error resumes with a non-null String and a result resumes with null, so
                    // the resumed value alone tells them apart.
                    resumed = true; continuation.resume(msg.toString()); return;
                }
                return
            }
            else -> { if(!resumed) { resumed = true; continuation.resume( msg.toString()); return } ; return}
        }
    }

    override fun onResult(result: OperationResult) {
        when (mode) {
            0 -> {
                if (!resumed) {
                    resumed = true; continuation.resume(null); return;
                }
                return
            }
            else -> { if(!resumed) { resumed = true; continuation.resume( null); return } ; return }
        }
    }
}
