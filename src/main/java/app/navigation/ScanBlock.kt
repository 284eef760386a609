/*
 * One class acts as three scan screen callbacks, and the four fields change meaning with kind.
 * Kind 0 gets a Context and builds a QR-only BarcodeView tied to ScanCallback. It starts the view
 * and stores it in mutableState. Kind 1 gets a DisposableEffectScope, registers a
 * ScannerLifecycleObserver and returns a ScanEffectDisposer, which pauses whatever BarcodeView
 * mutableState holds. Any other kind writes items into a LazyListScope.
 */
package app.navigation

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner
import com.google.zxing.BarcodeFormat
import app.meldaVel.UiLambda
import app.near.TxRecord
import app.near.WalletAccount
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory

/** Scan screen blocks: [kind] 0 builds the barcode view, 1 hooks it to the lifecycle, 2 fills the result list. */
class ScanBlock : (Any?) -> Any? {
    /**
     * The first constructor always sets 0; the second takes any value, and values other than 0 and
     * 1 pick the list branch.
     */
    @JvmField
    val kind: Int

    /**
     * Kind 0 writes the built view here; kind 1 hands it to the observer and disposer; the list
     * branch reads it as a State<Boolean>.
     */
    @JvmField
    val mutableState: State<*>

    /**
     * Kind 0: scanned-text state; kind 1: LifecycleOwner; list branch: State<List<TxRecord>>.
     */
    @JvmField
    val initialValue: Any?

    @JvmField
    val value: State<*>

    /**
     * Argument order differs from field order: initialValue receives the scanned-text state and
     * value the found flag.
     */
    constructor(mutableState: MutableState<*>, initialValue: MutableState<*>, value: MutableState<*>) {
        this.kind = 0
        this.mutableState = mutableState
        this.initialValue = initialValue
        this.value = value
    }

    /**
     * Parameter order is (initialValue, mutableState, value, kind), unlike the first constructor,
     * so positional arguments must follow this order.
     */
    constructor(initialValue: Any?, mutableState: State<*>, value: State<*>, kind: Int) {
        this.kind = kind
        this.initialValue = initialValue
        this.mutableState = mutableState
        this.value = value
    }

    /**
     * Every branch casts context and fields unchecked, so a kind paired with the wrong arguments
     * throws ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(context: Any?): Any? {
        when (kind) {
            0 -> {
                val ctx = context as Context
                val view = BarcodeView(ctx)
                val formats = listOf(BarcodeFormat.QR_CODE)
                view.setDecoderFactory(DefaultDecoderFactory(formats))
                val found = value as MutableState<Any?>
                val scanned = initialValue as MutableState<Any?>
                // Decoding continues after a hit; ScanCallback drops results once found is true.
                view.decodeContinuous(ScanCallback(view, scanned, found))
                // The view is stored in mutableState after resume, so the disposer can later pause
                // it.
                view.resume()
                (mutableState as MutableState<Any?>).value = view
                return view
            }

            1 -> {
                context as DisposableEffectScope
                val scanView = value as MutableState<Any?>
                val requested = mutableState as MutableState<Any?>
                val obs = ScannerLifecycleObserver(requested, 0, scanView)
                val lo = initialValue as LifecycleOwner
                lo.lifecycle.addObserver(obs)
                return ScanEffectDisposer(lo, obs, requested, 0)
            }

            else -> {
                val content = context as LazyListScope
                val items = initialValue as State<List<TxRecord>>
                // The placeholder appears only when the list is empty and the flag is false; an
                // empty list with the flag true adds nothing visible.
                if (items.value.isEmpty() && !(mutableState as State<Boolean>).value) {
                    content.item { ScreenSlotContent(5) }
                }
                // The list is read once, so itemCount, keys and item lambdas all index the same
                // snapshot.
                val snapshot = items.value
                val keySelector = UiLambda(5)
                val itemCount = snapshot.size
                // A null key throws NullPointerException; duplicate keys are rejected by the lazy
                // list.
                val keys = { i: Int -> keySelector(snapshot[i])!! }
                val state = value as State<WalletAccount?>
                // An empty list still adds a zero-count block after any placeholder.
                content.items(itemCount, key = keys) { i -> IndexedItemContent(snapshot, i, state) }
                return Unit
            }
        }
    }
}

/** Takes the first code the scanner decodes: marks it found, pauses the camera and publishes the text. */
class ScanCallback(
    private val view: BarcodeView,
    private val scanned: MutableState<Any?>,
    private val found: MutableState<Any?>,
) : BarcodeCallback {
    override fun barcodeResult(result: BarcodeResult) {
        // The check is equality with true, so a null or false flag lets a result through, and any
        // result after that is ignored until found is reset.
        if (found.value == true) return
        // Found is set and the camera paused before the text is published, so code reacting to
        // scanned already sees found as true.
        found.value = true
        view.pause()
        scanned.value = result.text
    }
}

/** Undoes ScanBlock kind 1: stops observing the lifecycle and pauses the scanner. */
class ScanEffectDisposer(
    private val owner: LifecycleOwner,
    private val observer: ScannerLifecycleObserver,
    private val scannerRef: MutableState<Any?>,
    private val kind: Int,
) : DisposableEffectResult {
    override fun dispose() {
        // The safe call skips the pause while scannerRef still holds null.
        owner.lifecycle.removeObserver(observer)
        (scannerRef.value as BarcodeView?)?.pause()
    }
}
