package app.adapters;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl;

/**
 * Overrides invokeSuspend so that it always returns its argument unchanged, after passing it to
 * throwOnFailure, which rethrows a failed result.
 */
public final class IdentityAdapter extends RestrictedContinuationImpl {
    public IdentityAdapter(Continuation<Object> continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        kotlin.ResultKt.throwOnFailure(obj);
        return obj;
    }
}
