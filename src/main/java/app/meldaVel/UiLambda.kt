/*
 * Selects one of several small functions by caseIndex: byte-to-hex formatting, class or id
 * extraction for payment and wallet values, and a fade-and-slide content transition.
 */
package app.meldaVel

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.ui.unit.IntSize
import app.account.PaymentOutcome
import app.account.PaymentStatus
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.slideIn
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.ui.unit.IntOffset
import app.near.TxRecord
import app.near.WalletAccount

class UiLambda(val caseIndex: Int) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = when (caseIndex) {
        // %02X pads to two hex digits, and a negative byte prints as its unsigned value, so -1
        // gives "FF".
        0 -> String.format("%02X", value as Byte)
        1 -> String.format("%02x", value as Byte)
        2 -> String.format("%02x", value as Byte)
        3 -> ((value as PaymentOutcome)::class)
        4 -> ((value as PaymentStatus)::class)
        5 -> (value as TxRecord).hash
        6 -> (value as WalletAccount).id
        7 -> {
            val enter = fadeIn(tween(260))
            val slideSpec = tween<IntOffset>(320, 0, LinearEasing)
            // The slide starts one eighth of the height below through case 8, so a height of 400
            // gives an offset of 50.
            val offset = { size: IntSize -> IntOffset(0, UiLambda(8).invoke(size.height) as Int) }
            val slide = slideIn(slideSpec, offset)
            val combined = enter + slide
            val exit = fadeOut(tween(160))
            ContentTransform(combined, exit)
        }
        else -> (value as Int) / 8
    }
}
