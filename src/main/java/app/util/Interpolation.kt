package app.util

import androidx.compose.ui.unit.fontscaling.FontScaleConverterTable
import chain.tx.Base58
import chain.tx.Ed25519Key
import java.text.Normalizer
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object Interpolation {
    /**
     * Maps [value] from the [from] table onto the [to] table: linearly between neighbouring
     * entries, from 0 below the first, with the last entries' ratio above the last, and mirrored
     * for negative values. Compose's own font-scale table does exactly this lookup.
     */
    fun interpolate(value: Float, from: FloatArray, to: FloatArray): Float =
        FontScaleConverterTable(from, to).convertSpToDp(value)

    /** A key from its secret text: "ed25519:" and Base58 of the 64-byte seed‖public key, or of the 32-byte seed. */
    internal fun fromSecret(secret: String): Ed25519Key {
        val bytes = try {
            Base58.decode(secret.trim().removePrefix("ed25519:"))
        } catch (e: IllegalArgumentException) {
            throw IllegalArgumentException("Invalid secret key")
        }
        require(bytes.size == 32 || bytes.size == 64) { "Invalid secret key" }
        val key = Ed25519Key(bytes.copyOfRange(0, 32))
        require(bytes.size == 32 || key.publicKey.contentEquals(bytes.copyOfRange(32, 64))) { "Invalid secret key" }
        return key
    }

    /** A key from a seed phrase, as NEAR wallets derive it: BIP-39 seed, then SLIP-10 ed25519 along m/44'/397'/0'. */
    internal fun fromSeed(phrase: String): Ed25519Key {
        val words = phrase.trim().lowercase().split(Regex("\\s+"))
        require(words.size >= 12) { "Enter at least 12 words" }
        val normalized = Normalizer.normalize(words.joinToString(" "), Normalizer.Form.NFKD)
        val seed = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512")
            .generateSecret(PBEKeySpec(normalized.toCharArray(), "mnemonic".toByteArray(), 2048, 512)).encoded
        var node = hmacSha512("ed25519 seed".toByteArray(), seed)
        for (index in intArrayOf(44, 397, 0)) {
            val hardened = index.toLong() or 0x80000000L
            val data = byteArrayOf(0) + node.copyOfRange(0, 32) +
                ByteArray(4) { (hardened shr (24 - it * 8)).toByte() }
            node = hmacSha512(node.copyOfRange(32, 64), data)
        }
        return Ed25519Key(node.copyOfRange(0, 32))
    }

    private fun hmacSha512(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA512").apply { init(SecretKeySpec(key, "HmacSHA512")) }.doFinal(data)
}
