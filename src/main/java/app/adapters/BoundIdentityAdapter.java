/*
 * A continuation bound to a given coroutine context: invokeSuspend rethrows a failed result
 * through throwOnFailure and otherwise hands the result back unchanged.
 */
package app.adapters;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

public final class BoundIdentityAdapter extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public BoundIdentityAdapter(Continuation<Object> completion, CoroutineContext context) {
        super(completion, context);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        kotlin.ResultKt.throwOnFailure(obj);
        return obj;
    }
}
