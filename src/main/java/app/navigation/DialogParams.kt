/*
 * Holds dialog text and a cancel flag; style is 2 when cancelable, otherwise 1.
 */
package app.navigation

class DialogParams(
    @JvmField val message: String,
    @JvmField val title: String,
    @JvmField val cancelable: Boolean,
) : Any() {
    @JvmField
    val style = if (cancelable) 2 else 1
}
