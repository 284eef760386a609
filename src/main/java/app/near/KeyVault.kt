/*
 * Encrypts each account's key seed with one AES-256-GCM key held in AndroidKeyStore and stores the
 * result in private SharedPreferences under the account id. Both saveKeyPair and loadKeyPair get
 * that key through getOrCreateKey, so the key created on the first save is the one every later
 * load needs.
 */
package app.near

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import chain.tx.Ed25519Key
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Stores account key pairs in SharedPreferences, encrypted with an AES-GCM key
 * held in AndroidKeyStore (user authentication required where the device allows it).
 *
 * Layout: `SharedPreferences[accountId] = Base64(iv || GCM(seed))`.
 */
internal class KeyVault(context: Context) {
    /**
     * All accounts share this single keystore entry; if it is deleted, none of the stored seeds
     * can be decrypted again.
     */
    private val keyAlias = "halo_vault_v1"
    internal val prefs = context.getSharedPreferences("halo_vault", Context.MODE_PRIVATE)
    /**
     * load(null) has to run before AndroidKeyStore entries can be read.
     */
    private val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    private fun createKeySpec(useBiometric: Boolean) = KeyGenParameterSpec.Builder(
        keyAlias,
        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
    )
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)
        .apply {
            // With authentication required, cipher.init throws until the user has authenticated
            // within the validity window set below.
            if (useBiometric) {
                setUserAuthenticationRequired(true)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    setUserAuthenticationParameters(
                        5,
                        KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL
                    )
                } else {
                    @Suppress("DEPRECATION")
                    setUserAuthenticationValidityDurationSeconds(15)
                }
            }
        }
        .build()

    internal fun getOrCreateKey(): SecretKey {
        (keyStore.getKey(keyAlias, null) as? SecretKey)?.let { return it }
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        return try {
            // The first attempt asks for an authentication-bound key; if the device cannot provide
            // one, for example with no secure lock screen, generation throws and a key without
            // that requirement is made instead.
            gen.init(createKeySpec(useBiometric = true))
            gen.generateKey()
        } catch (e: Exception) {
            gen.init(createKeySpec(useBiometric = false))
            gen.generateKey()
        }
    }

    fun loadKeyPair(accountId: String): Ed25519Key {
        val payload = prefs.getString(accountId, null)
            ?: throw IllegalStateException("No key for $accountId")
        val bytes = Base64.decode(payload, Base64.NO_WRAP)
        // doFinal checks the 128-bit tag and throws if the data or the key differ from what
        // saveKeyPair used, for instance after getOrCreateKey had to generate a new key.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The first 12 bytes are the IV, the rest is the ciphertext.
        cipher.init(
            Cipher.DECRYPT_MODE,
            getOrCreateKey(),
            GCMParameterSpec(128, bytes, 0, 12)
        )
        // Plaintext is zeroed once the key pair is built.
        // The key pair keeps its own copy of the seed.
        val plain = cipher.doFinal(bytes, 12, bytes.size - 12)
        return Ed25519Key(plain.copyOf()).also { plain.fill(0) }
    }

    fun saveKeyPair(accountId: String, kp: Ed25519Key) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // With no IV given, the keystore picks a fresh random one for each encryption, read back
        // from cipher.iv; loadKeyPair assumes it is 12 bytes.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        val iv = cipher.iv
        val encrypted = cipher.doFinal(kp.seed)
        // For a 32-byte seed this gives 12 IV bytes, 32 ciphertext bytes and a 16-byte tag, 60
        // bytes in all, which becomes 80 Base64 characters.
        val out = iv + encrypted
        prefs.edit()
            .putString(accountId, Base64.encodeToString(out, Base64.NO_WRAP))
            .apply()
    }
}
