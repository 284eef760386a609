/*
 * Checks that IdentityAdapter and BoundIdentityAdapter pass a continuation's result on to the
 * wrapped continuation unchanged, for success values and for the very same exception instance.
 * Recorder is a minimal continuation that keeps the last result and carries a chosen context, so
 * both can be compared afterwards.
 */
package app.adapters

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class IdentityAdapterTest {
    private class Recorder(override val context: CoroutineContext = EmptyCoroutineContext) : Continuation<Any?> {
        var result: Result<Any?>? = null
        override fun resumeWith(result: Result<Any?>) { this.result = result }
    }

    @Test fun resultsPassThroughUnchanged() {
        val done = Recorder()
        (IdentityAdapter(done) as Continuation<Any?>).resumeWith(Result.success("x"))
        assertEquals(Result.success("x"), done.result)
        val boom = IllegalStateException("boom")
        (IdentityAdapter(done) as Continuation<Any?>).resumeWith(Result.failure(boom))
        assertSame(boom, done.result!!.exceptionOrNull())
        val named = Recorder(CoroutineName("n"))
        // The bound variant takes its context as an argument, so a named context is allowed and
        // reported as its own.
        val bound = BoundIdentityAdapter(named, named.context) as Continuation<Any?>
        bound.resumeWith(Result.success(42))
        assertEquals(Result.success(42), named.result)
        assertSame(named.context, bound.context)
        // Restricted suspension allows only the empty context.
        assertThrows(IllegalArgumentException::class.java) { IdentityAdapter(named) }
    }
}
