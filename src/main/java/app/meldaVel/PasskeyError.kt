package app.meldaVel

/** A passkey failure with the text to show. */
class PasskeyError(message: String) : Exception(message)
