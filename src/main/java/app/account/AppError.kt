/*
 * Error to show, with an optional title and a message.
 */
package app.account

data class AppError(val title: String?, val message: String)
