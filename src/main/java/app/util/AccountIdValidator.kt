package app.util

import chain.tx.TapPayload

/** NEAR account id rules: 2 to 64 characters of lower-case parts joined by '.', '-' or '_'. */
object AccountIdValidator {
    fun isValidAccountId(id: String): Boolean = id.length in 2..64 && TapPayload.accountIdPattern.matches(id)
}
