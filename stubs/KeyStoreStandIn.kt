/*
 * Stand-in for the Android Keystore (the phone's secure key hardware): a JCA provider named
 * "AndroidKeyStore" that keeps software AES keys by alias, so KeyVault's own AES-GCM code runs
 * unchanged. As on a phone, key material never leaves it (getEncoded is null), a key that needs user
 * authentication can only be made while the phone has a screen lock, and such a key works only for
 * its validity window after the last successful prompt; past it Cipher.init throws
 * UserNotAuthenticatedException.
 */
package stubs

import android.os.SystemClock
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.UserNotAuthenticatedException
import java.io.InputStream
import java.io.OutputStream
import java.security.AlgorithmParameters
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.Cipher
import javax.crypto.CipherSpi
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class KeyStoreStandIn private constructor() : Provider("AndroidKeyStore", "1.0", "Software stand-in for the Android Keystore") {
    class StoredKey(val raw: ByteArray, val authBound: Boolean, val validityMs: Long) : SecretKey {
        override fun getAlgorithm() = "AES"
        override fun getFormat(): String? = null
        override fun getEncoded(): ByteArray? = null
    }

    private val stored = mutableMapOf<String, StoredKey>()

    /** Whether the phone has a screen lock, without which auth-bound keys can't be made. */
    @Volatile var deviceSecure = false

    /** SystemClock.elapsedRealtime of the last successful biometric or screen-lock prompt. */
    @Volatile var authenticatedAt = Long.MIN_VALUE / 2

    init {
        service("KeyStore", "AndroidKeyStore") { Store() }
        service("KeyGenerator", "AES") { Generator() }
        putService(object : Service(this, "Cipher", "AES/GCM/NoPadding", GcmCipher::class.java.name, null,
            mapOf("SupportedKeyClasses" to StoredKey::class.java.name)) {
            override fun newInstance(constructorParameter: Any?): Any = GcmCipher()
        })
    }

    private fun service(type: String, algorithm: String, create: () -> Any) =
        putService(object : Service(this, type, algorithm, create().javaClass.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = create()
        })

    private inner class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = stored[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        // Every stored key reports Date(0) as its creation date here, whereas the Android Keystore
        // reports when the key was actually made.
        override fun engineGetCreationDate(alias: String): Date? = if (alias in stored) Date(0) else null
        // Any key import is refused here, whereas the Android Keystore accepts imported secret
        // keys through KeyStore.setEntry with KeyProtection.
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("Keys are made inside the keystore")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("Keys are made inside the keystore")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { stored.remove(alias) }
        override fun engineAliases() = Collections.enumeration(stored.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in stored
        override fun engineSize() = stored.size
        override fun engineIsKeyEntry(alias: String) = alias in stored
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    private inner class Generator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("A KeyGenParameterSpec is required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("A KeyGenParameterSpec is required")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val given = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("A KeyGenParameterSpec is required")
            if (given.isUserAuthenticationRequired && !deviceSecure) {
                throw InvalidAlgorithmParameterException("Secure lock screen must be enabled to create keys requiring user authentication")
            }
            spec = given
        }

        override fun engineGenerateKey(): SecretKey {
            val given = spec ?: throw IllegalStateException("Not initialized")
            val size = if (given.keySize > 0) given.keySize else 256
            val key = StoredKey(ByteArray(size / 8).also { SecureRandom().nextBytes(it) }, given.isUserAuthenticationRequired,
                given.userAuthenticationValidityDurationSeconds * 1000L)
            stored[given.keystoreAlias] = key
            return key
        }
    }

    /** AES-GCM with a keystore key; the arithmetic is the JDK's own. */
    private inner class GcmCipher : CipherSpi() {
        private val delegate = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE")

        private fun open(key: Key?): SecretKeySpec {
            val stored = key as? StoredKey ?: throw InvalidKeyException("Not an AndroidKeyStore key")
            if (stored.authBound && SystemClock.elapsedRealtime() - authenticatedAt > stored.validityMs) {
                throw UserNotAuthenticatedException("User not authenticated")
            }
            return SecretKeySpec(stored.raw, "AES")
        }

        override fun engineSetMode(mode: String?) {}
        override fun engineSetPadding(padding: String?) {}
        override fun engineGetBlockSize() = 16
        override fun engineGetOutputSize(inputLen: Int) = delegate.getOutputSize(inputLen)
        override fun engineGetIV(): ByteArray? = delegate.iv
        override fun engineGetParameters(): AlgorithmParameters? = delegate.parameters
        override fun engineInit(opmode: Int, key: Key?, random: SecureRandom?) = delegate.init(opmode, open(key), random)
        override fun engineInit(opmode: Int, key: Key?, params: AlgorithmParameterSpec?, random: SecureRandom?) =
            delegate.init(opmode, open(key), params, random)
        override fun engineInit(opmode: Int, key: Key?, params: AlgorithmParameters?, random: SecureRandom?) =
            delegate.init(opmode, open(key), params, random)
        override fun engineUpdate(input: ByteArray?, offset: Int, len: Int): ByteArray? = delegate.update(input, offset, len)
        override fun engineUpdate(input: ByteArray?, offset: Int, len: Int, output: ByteArray?, outOffset: Int) =
            delegate.update(input, offset, len, output, outOffset)
        override fun engineDoFinal(input: ByteArray?, offset: Int, len: Int): ByteArray = delegate.doFinal(input, offset, len)
        override fun engineDoFinal(input: ByteArray?, offset: Int, len: Int, output: ByteArray?, outOffset: Int) =
            delegate.doFinal(input, offset, len, output, outOffset)
    }

    companion object {
        /** A fresh, empty keystore for a freshly set-up phone. */
        fun install(): KeyStoreStandIn {
            Security.removeProvider("AndroidKeyStore")
            return KeyStoreStandIn().also { Security.insertProviderAt(it, 1) }
        }
    }
}
