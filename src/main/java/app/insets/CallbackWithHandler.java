package app.insets;

import android.os.Handler;

import androidx.core.provider.FontsContractCompat;

/** Posts a provider load's result to the callback on the handler's thread. */
final class CallbackWithHandler {
    final FontsContractCompat.FontRequestCallback callback;
    final Handler handler;

    CallbackWithHandler(FontsContractCompat.FontRequestCallback callback, Handler handler) {
        this.callback = callback;
        this.handler = handler;
    }

    void onTypefaceResult(FontRequestWorker.TypefaceResult result) {
        if (result.result == FontsContractCompat.FontRequestCallback.RESULT_OK) {
            handler.post(() -> callback.onTypefaceRetrieved(result.typeface));
        } else {
            handler.post(() -> callback.onTypefaceRequestFailed(result.result));
        }
    }
}
