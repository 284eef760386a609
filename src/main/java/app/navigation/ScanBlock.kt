package app.navigation

import adapters.ComposableAdapter
import android.content.Context
import androidx.compose.foundation.lazy.LazyListInterval
import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.lifecycle.LifecycleOwner
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import keys.KeySelectors
import lambdas.ConstantLambda
import lists.ContentTypeLambda

/** Scan screen blocks: [kind] 0 builds the barcode view, 1 hooks it to the lifecycle, 2 fills the result list. */
class ScanBlock : (Any?) -> Any? {
    @JvmField
    val kind: Int

    @JvmField
    val mutableState: State<*>

    @JvmField
    val initialValue: Any?

    @JvmField
    val value: State<*>

    /**
     * Kind 0 constructor: initialValue holds the scanned-state holder here, not a plain initial
     * value.
     */
    constructor(mutableState: MutableState<*>, initialValue: MutableState<*>, value: MutableState<*>) {
        this.kind = 0
        this.mutableState = mutableState
        this.initialValue = initialValue
        this.value = value
    }

    constructor(initialValue: Any?, mutableState: MutableState<*>, value: MutableState<*>, kind: Int) {
        this.kind = kind
        this.initialValue = initialValue
        this.mutableState = mutableState
        this.value = value
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(context: Any?): Any? {
        when (kind) {
            // Builds a QR-only scanner that decodes continuously, resumes it, and publishes the
            // view in mutableState for the lifecycle hook.
            0 -> {
                val ctx = context as Context
                val view = BarcodeView(ctx)
                val formats = listOf(BarcodeFormat.QR_CODE)
                view.setDecoderFactory(DefaultDecoderFactory(formats))
                val found = value as MutableState<Any?>
                val scanned = initialValue as MutableState<Any?>
                view.decodeContinuous(ScanCallback(view, scanned, found))
                view.resume()
                (mutableState as MutableState<Any?>).value = view
                return view
            }

            // Registers the observer on the owner's lifecycle; the returned disposer receives the
            // same owner and observer.
            1 -> {
                context as DisposableEffectScope
                val scanView = value as MutableState<Any?>
                val requested = mutableState as MutableState<Any?>
                val obs = ScanLifecycleObserver(requested, 0, scanView)
                val lo = initialValue as LifecycleOwner
                lo.lifecycle.addObserver(obs)
                return ScanEffectDisposer(lo, obs, requested, 0)
            }

            else -> {
                val content = context as LazyListIntervalContent
                val items = initialValue as State<List<Any?>>
                // A single placeholder item is added only when the list is empty and the flag in
                // mutableState is false.
                if (items.value.isEmpty() && !(mutableState as MutableState<Boolean>).value) {
                    val emptyContent = ScanComposables.emptyListContent
                    val contentType = ConstantLambda(null, 1)
                    val itemContent = ComposableAdapter(emptyContent, 1)
                    val composable = ComposableLambdaImpl(-1010194746, itemContent, true)
                    val interval = LazyListInterval(null, contentType, composable)
                    content.intervals.addInterval(1, interval)
                }
                // The list is read once so keys, content types and item count all come from the
                // same snapshot.
                val snapshot = items.value
                val keySelector = KeySelectors(5)
                val itemCount = snapshot.size
                val keys = ItemKeyLambda(keySelector, snapshot, 1)
                val types = ContentTypeLambda(2, snapshot)
                val state = value as MutableState<Any?>
                val itemComposable = ListItemContent(snapshot, state)
                val composable = ComposableLambdaImpl(-632812321, itemComposable, true)
                val interval = LazyListInterval(keys, types, composable)
                // An empty list still adds a zero-count interval after any placeholder.
                content.intervals.addInterval(itemCount, interval)
                return Unit
            }
        }
    }
}
