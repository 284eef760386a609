package app.util

/** The text shown for a failure: its own message when it has one, else [fallback]. */
object ErrorMessages {
    fun describe(e: Throwable?, fallback: String): String = e?.message?.takeIf { it.isNotBlank() } ?: fallback
}

fun describeError(e: Throwable?, fallback: String): String = ErrorMessages.describe(e, fallback)
