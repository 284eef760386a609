/*
 * Wraps Android Credential Manager for passkey registration and sign-in against the relying-party
 * ID in rpId. register builds WebAuthn creation options and returns the new credential ID,
 * throwing a PasskeyError on failure. authenticate builds request options limited to one
 * credential ID and returns null on success or an error message. Both flows turn exceptions into
 * user-facing text through mapError.
 */
package app.meldaVel

import app.near.EndpointOverride
import okhttp3.OkHttpClient
import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import com.melsavan.near.MainActivity
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

object PasskeyManager {
    // Relying-party ID used in the passkey request JSON (`rp.id` / `rpId`)
    // and in the domain-verification error message.
    @Volatile
    var rpId: String = "passkey-site.example"

    val client: OkHttpClient

    /**
     * EndpointOverride runs as an application interceptor on every call through this client, and a
     * connect or a read that takes over six seconds fails.
     */
    init {
        val builder = OkHttpClient.Builder().addInterceptor(EndpointOverride)
        val unit = TimeUnit.SECONDS
        builder.readTimeout(6L, unit)
        builder.connectTimeout(6L, unit)
        client = builder.build()
    }

/** Maps a Credential Manager failure to a user-facing error. */
fun mapError(e: Exception): PasskeyError {
    val type = e.javaClass.simpleName
    val msg = e.message ?: ""
    // The message checks run before the class-name checks, so a domain-verification failure wins
    // even when its exception type would match a branch below.
    if (
        msg.contains("RP ID", ignoreCase = true) ||
        msg.contains("assetlinks", ignoreCase = true) ||
        msg.contains("validated", ignoreCase = true)
    ) {
        return PasskeyError("Passkey needs the MeldaVel site live at $rpId (domain verification failed)")
    }
    // Types are matched by substring of the simple class name and the first hit wins, so a name
    // containing both Cancellation and Domain gets the cancellation text. A blank message falls
    // back to the generic text.
    return when {
        type.contains("Cancellation") -> PasskeyError("Passkey prompt cancelled")
        type.contains("ProviderConfiguration") -> PasskeyError("No passkey provider set up — add a Google account / password manager in Android settings")
        type.contains("Unsupported") -> PasskeyError("This phone doesn't support passkeys")
        type.contains("NoCredential") || type.contains("NoCreateOption") -> PasskeyError("No passkey found for this account on this phone")
        type.contains("Interrupted") -> PasskeyError("Passkey prompt was interrupted — try again")
        type.contains("Domain") -> PasskeyError("Passkey domain not allowed for this app")
        else -> PasskeyError(msg.ifBlank { "Passkey couldn't be set up" })
    }
}

    /// SHA-256 fingerprints of the APK's signing certs, colon-separated.
    /// Returns empty on any failure.
    fun signingCertHashes(ctx: Context): List<String> = try {
        val pm = ctx.packageManager
        val sigs = pm.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            .signingInfo?.apkContentsSigners ?: emptyArray()
        // One entry per signer: each byte of the certificate's SHA-256 digest becomes two
        // uppercase hex digits, joined by colons, so bytes 0x0A, 0xFF give 0A:FF, and a full
        // fingerprint is 32 pairs.
        sigs.map { sig ->
            MessageDigest.getInstance("SHA-256").digest(sig.toByteArray())
                .joinToString(":") { "%02X".format(it) }
        }
    } catch (e: Exception) {
        emptyList()
    }

    /** Authenticate with the passkey of the given credential ID; returns null on success, else an error message. */
suspend fun authenticate(activity: MainActivity, credentialId: String): String? {
    return try {
        val challenge = ByteArray(32).also { SecureRandom().nextBytes(it) }
        // A fresh 32-byte random challenge for each attempt, encoded as URL-safe Base64 without
        // padding or line breaks, which gives 43 characters.
        val challengeB64 = Base64.encodeToString(challenge, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

        // The timeout is in milliseconds, so the prompt allows 60 seconds.
        val request = JSONObject()
            .put("challenge", challengeB64)
            .put("rpId", rpId)
            .put("userVerification", "required")
            .put("timeout", 60000)

        val allow = JSONArray()
        allow.put(JSONObject().put("type", "public-key").put("id", credentialId))
        request.put("allowCredentials", allow)

        val getOption = GetPublicKeyCredentialOption(request.toString())
        val getRequest = GetCredentialRequest(listOf(getOption))
        val cm = CredentialManager.create(activity)
        val response = cm.getCredential(activity, getRequest)
        // A credential of another type fails this cast, and the resulting exception is mapped like
        // any other failure.
        val pubKeyCred = response.credential as PublicKeyCredential
        val rawId = JSONObject(pubKeyCred.authenticationResponseJson).getString("id")

        // Compares the id in the authenticator's response JSON with the requested one. A mismatch
        // becomes an error string instead of success.
        if (rawId != credentialId) {
            "A different passkey was used"
        } else {
            null // success
        }
    } catch (e: Exception) {
        mapError(e).message
    }
}

/** Register a new passkey and return its credential ID. */
suspend fun register(activity: MainActivity, username: String): String {
    return try {
        val challenge = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val challengeB64 = Base64.encodeToString(challenge, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

        val options = JSONObject()
            .put("challenge", challengeB64)
            .put("rp", JSONObject().put("id", rpId).put("name", "MeldaVel"))
            .put("user", JSONObject()
                .put("id", Base64.encodeToString(username.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING))
                .put("name", username)
                .put("displayName", "$username · MeldaVel"))
            .put("pubKeyCredParams", JSONArray()
                .put(JSONObject().put("type", "public-key").put("alg", -7))     // ES256
                .put(JSONObject().put("type", "public-key").put("alg", -257)))  // RS256
            .put("timeout", 60000)
            .put("attestation", "none")
            .put("authenticatorSelection", JSONObject()
                .put("residentKey", "required")
                .put("userVerification", "required"))

        val cm = CredentialManager.create(activity)
        val createReq = CreatePublicKeyCredentialRequest(options.toString())
        val createRes = cm.createCredential(activity, createReq) as CreatePublicKeyCredentialResponse
        val result = JSONObject(createRes.registrationResponseJson)
        result.getString("id")
    } catch (e: Exception) {
        // Unlike authenticate, a failure here is thrown as a PasskeyError, so callers must catch
        // it.
        throw mapError(e)
    }
}

}
