/*
 * Checks Interpolation's import of a secret key, with or without the ed25519: prefix and with
 * surrounding spaces, and its refusal of bad keys and short seed phrases.
 */
package app.util

import app.account.newKey
import chain.tx.Base58
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class KeyImportTest {
    @Test fun secretKeyReadsInBothFormsAndRefusesAMismatch() {
        val key = newKey()
        assertEquals(key.toPublicKeyString(), Interpolation.fromSecret(key.toSecretKeyString()).toPublicKeyString())
        assertEquals(key.toPublicKeyString(), Interpolation.fromSecret(" " + Base58.encode(key.seed)).toPublicKeyString())
        val foreignHalf = "ed25519:" + Base58.encode(key.seed + newKey().publicKey)
        // These inputs are refused: a seed followed by another key's public half, characters
        // outside the Base58 alphabet (0, O, I, l), and a seed with one extra byte.
        for (bad in listOf(foreignHalf, "ed25519:0OIl", Base58.encode(key.seed + byteArrayOf(1)))) {
            assertEquals(bad, "Invalid secret key", assertThrows(IllegalArgumentException::class.java) { Interpolation.fromSecret(bad) }.message)
        }
    }

    @Test fun seedPhraseNeedsTwelveWords() {
        assertEquals("Enter at least 12 words", assertThrows(IllegalArgumentException::class.java) {
            Interpolation.fromSeed("abandon ".repeat(11))
        }.message)
    }
}
