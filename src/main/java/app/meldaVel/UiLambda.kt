package app.meldaVel

import animation.LinearEasing
import animation.keyframeSpec
import functions.ResultCallback
import app.account.PaymentOutcome
import app.account.PaymentStatus
import transition.ContentTransform
import transition.EnterTransition
import transition.Slide
import transition.TransitionData
import transition.Transitions
import ui.OffsetMapper
import app.near.TxRecord
import app.near.WalletAccount

class UiLambda(val caseIndex: Int) : ResultCallback {
    override fun invoke(value: Any?): Any? = when (caseIndex) {
        // A Byte formatted with %02X is treated as unsigned: -1 becomes "FF" and 10 becomes "0A".
        0 -> String.format("%02X", value as Byte)
        // Cases 1 and 2 give the same lowercase form, such as "ff".
        1 -> String.format("%02x", value as Byte)
        2 -> String.format("%02x", value as Byte)
        3 -> ((value as PaymentOutcome)::class)
        4 -> ((value as PaymentStatus)::class)
        5 -> (value as TxRecord).hash
        6 -> (value as WalletAccount).id
        7 -> {
            val enter = Transitions.enter(keyframeSpec(260, 0, null, 6), 2)
            val slideSpec = keyframeSpec(320, 0, LinearEasing.instance, 2)
            // UiLambda(8) falls to the else branch and uses integer division, so 100 gives 12.
            val offset = OffsetMapper(4, UiLambda(8))
            EnterTransition.empty
            val slide = Slide(offset, slideSpec)
            val data = TransitionData(null, slide, null, null, false, null, 61)
            val combined = enter.combine(EnterTransition(data))
            val exit = Transitions.exit(keyframeSpec(160, 0, null, 6), 2)
            ContentTransform(combined, exit)
        }
        else -> (value as Int) / 8
    }
}
