/*
 * Stand-in for the phone's passkey provider behind the system Credential Manager (a sign-in
 * service that can't be had here): the framework CredentialManager that androidx.credentials calls
 * on Android 14+. Creating a passkey first checks, as the system does, that the relying party's
 * site (https://<rp id>/.well-known/assetlinks.json, reached through the meldavel.endpoint setting)
 * lists this app and its signing certificate; it then keeps a new credential id for that rp and
 * user. A sign-in answers for a credential it holds among those the request allows. The user's
 * answer (go ahead or cancel) and whether a provider is installed are set with [answer] and
 * [installed].
 */
package stubs

import android.content.Context
import android.credentials.CreateCredentialException
import android.credentials.CreateCredentialRequest
import android.credentials.CreateCredentialResponse
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.Bundle
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import android.util.Base64
import app.near.EndpointOverride
import java.security.SecureRandom
import java.util.concurrent.Executor
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(CredentialManager::class)
class Passkeys {
    @Implementation
    protected fun createCredential(context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?, executor: Executor,
        callback: OutcomeReceiver<CreateCredentialResponse, CreateCredentialException>) {
        val options = JSONObject(request.credentialData.getString(REQUEST_JSON).orEmpty())
        val rpId = options.getJSONObject("rp").getString("id")
        val reply: () -> Unit = when {
            !installed -> { { callback.onError(CreateCredentialException(CreateCredentialException.TYPE_NO_CREATE_OPTIONS, "No provider can create a passkey")) } }
            !siteListsApp(context, rpId) -> { { callback.onError(CreateCredentialException(CreateCredentialException.TYPE_UNKNOWN, "The RP ID $rpId cannot be validated for this app")) } }
            answer == "cancel" -> { { callback.onError(CreateCredentialException(CreateCredentialException.TYPE_USER_CANCELED, "The user cancelled")) } }
            else -> {
                val id = Base64.encodeToString(ByteArray(16).also { SecureRandom().nextBytes(it) }, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
                credentials[id] = rpId
                val json = JSONObject().put("id", id).put("rawId", id).put("type", "public-key")
                    .put("response", JSONObject().put("clientDataJSON", "").put("attestationObject", "")).toString();
                { callback.onResult(CreateCredentialResponse(Bundle().apply { putString(REGISTRATION_JSON, json) })) }
            }
        }
        executor.execute(reply)
    }

    @Implementation
    protected fun getCredential(context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?, executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>) {
        val options = JSONObject(request.credentialOptions.first().credentialRetrievalData.getString(REQUEST_JSON).orEmpty())
        val allowed = options.optJSONArray("allowCredentials") ?: JSONArray()
        val id = (0 until allowed.length()).map { allowed.getJSONObject(it).getString("id") }
            .firstOrNull { credentials[it] == options.getString("rpId") }
        val reply: () -> Unit = when {
            !installed || id == null -> { { callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No passkey for this request")) } }
            answer == "cancel" -> { { callback.onError(GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "The user cancelled")) } }
            else -> {
                val json = JSONObject().put("id", id).put("rawId", id).put("type", "public-key")
                    .put("response", JSONObject().put("clientDataJSON", "").put("authenticatorData", "").put("signature", "")).toString();
                { callback.onResult(GetCredentialResponse(Credential(PUBLIC_KEY, Bundle().apply { putString(AUTHENTICATION_JSON, json) }))) }
            }
        }
        executor.execute(reply)
    }

    /** What the system's Digital Asset Links check reads: the site lists this package with this app's certificate. */
    private fun siteListsApp(context: Context, rpId: String): Boolean = runCatching {
        val body = client.newCall(Request.Builder().url("https://$rpId/.well-known/assetlinks.json").build()).execute().use {
            if (!it.isSuccessful) return false
            it.body!!.string()
        }
        val statements = JSONArray(body)
        (0 until statements.length()).map { statements.getJSONObject(it).getJSONObject("target") }.any { target ->
            val prints = target.optJSONArray("sha256_cert_fingerprints") ?: JSONArray()
            target.optString("package_name") == context.packageName &&
                (0 until prints.length()).any { prints.getString(it).equals(Phone.signingFingerprint, ignoreCase = true) }
        }
    }.getOrDefault(false)

    companion object {
        private const val REQUEST_JSON = "androidx.credentials.BUNDLE_KEY_REQUEST_JSON"
        private const val REGISTRATION_JSON = "androidx.credentials.BUNDLE_KEY_REGISTRATION_RESPONSE_JSON"
        private const val AUTHENTICATION_JSON = "androidx.credentials.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON"
        private const val PUBLIC_KEY = "androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL"
        private val client = OkHttpClient.Builder().addInterceptor(EndpointOverride).build()

        /** Credential id -> the relying party it was made for. */
        val credentials = mutableMapOf<String, String>()

        /** "accept" or "cancel": what the user does when the provider asks. */
        @Volatile var answer = "accept"

        /** False: no passkey provider is installed on the phone. */
        @Volatile var installed = true

        fun reset() {
            credentials.clear()
            answer = "accept"
            installed = true
        }
    }
}
