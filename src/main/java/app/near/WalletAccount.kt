package app.near

/**
 * One wallet account; its id is also the key vault entry name.
 */
data class WalletAccount(
    val id: String,
    val publicKey: String,
    val source: String,
    /** Passkey credential id, if any. */
    val passkeyCredentialId: String?
)
