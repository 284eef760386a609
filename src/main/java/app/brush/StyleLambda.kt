package app.brush

import kotlin.jvm.internal.Lambda

class StyleLambda(
    val style: TextForeground,
    val caseIndex: Int,
) : Lambda<Any?>(0), () -> Any? {
    /**
     * caseIndex 0 yields the alpha, and every other value yields the style itself.
     */
    override fun invoke(): Any? = when (caseIndex) {
        0 -> style.alpha
        else -> style
    }
}
