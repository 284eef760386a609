/*
 * Acts as a setter callback for one MutableState, where kind decides how the incoming value is
 * normalised before it is stored. Kinds 0, 4 and 5 trim and lowercase the string. Kind 7
 * lowercases and keeps only letters, digits, '-' and '_'. Kinds 1–3, 6 and 8–10 store the string
 * unchanged, and any other kind stores the value as a Boolean.
 */
package app.navigation

import androidx.compose.runtime.MutableState

class StateUpdater(
    val state: MutableState<*>,
    val kind: Int,
) : (Any?) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?) {
        val target = state as MutableState<Any?>
        when (kind) {
            0 -> {
                val text = p1 as String
                // For example " Alice.Near " is stored as "alice.near".
                target.value = text.trim().lowercase()
            }
            1 -> {
                val text = p1 as String
                target.value = text
            }
            2 -> {
                val text = p1 as String
                target.value = text
            }
            3 -> {
                val text = p1 as String
                target.value = text
            }
            4 -> {
                val text = p1 as String
                target.value = text.trim().lowercase()
            }
            5 -> {
                val text = p1 as String
                target.value = text.trim().lowercase()
            }
            6 -> {
                val text = p1 as String
                target.value = text
            }
            7 -> {
                val text = p1 as String
                // For example "My Vault 1!" becomes "myvault1"; spaces vanish in the filter, so no
                // trim is needed, and non-ASCII letters pass isLetterOrDigit.
                val filtered = text.lowercase().filter { c ->
                    c.isLetterOrDigit() || c == '-' || c == '_'
                }
                target.value = filtered
            }
            8 -> {
                val text = p1 as String
                target.value = text
            }
            9 -> {
                val text = p1 as String
                target.value = text
            }
            10 -> {
                val text = p1 as String
                target.value = text
            }
            else -> {
                // A String passed to an unlisted kind fails this cast.
                val checked = p1 as Boolean
                target.value = checked
            }
        }
        return Unit
    }
}
