/*
 * Derives an ed25519 public key from a 32-byte seed via Bouncy Castle and formats keys as Base58
 * or hex text.
 */
package chain.tx

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters

class Ed25519Key(val seed: ByteArray) {
  init {
    require(seed.size == 32) { "ed25519 seed must be 32 bytes" }
  }

  val privateKey = Ed25519PrivateKeyParameters(seed, 0)
  val publicKey: ByteArray = privateKey.generatePublicKey().encoded

  fun toPublicKeyString(): String = "ed25519:" + Base58.encode(publicKey)

  fun encodePublicKey(): String = publicKey.joinToString("") { b -> "%02x".format(b) }

  /**
   * Encodes the seed followed by the public key, 64 bytes in all, as the secret.
   */
  fun toSecretKeyString(): String = "ed25519:" + Base58.encode(seed + publicKey)
}
