/*
 * Checks that a domain's Digital Asset Links file lists this app's package with one of its
 * signing-certificate hashes, returning Ready or a NotReady reason. Any network or JSON error also
 * yields NotReady.
 */
package app.meldaVel

import android.content.Context
import app.meldaVel.ResolutionState.Ready
import okhttp3.Request
import java.util.regex.Pattern
import org.json.JSONArray

class AssetLinkVerifier(val domain: String, val context: Context) {

    fun verify(): ResolutionState {
        val d = domain.trim().lowercase()
        // The domain needs a dot and a last label of two or more letters, so "Example.com " passes
        // after trimming and lowercasing while "localhost" is rejected.
        if (!Pattern.compile("^[a-z0-9]([a-z0-9.-]*[a-z0-9])?\\.[a-z]{2,}$").matcher(d).matches())
            return NotReady("Not a valid domain")
        return try {
            val listing = PasskeyManager.client.newCall(Request.Builder()
                .apply { url("https://$d/.well-known/assetlinks.json") }.build()).execute()

                listing.use { response ->
                    if (!response.isSuccessful) return NotReady("Vendra site not live at $d yet")
                    // A missing body parses as an empty array and falls through to the final
                    // NotReady.
                    val links = JSONArray((response.body?.string() ?: "[]"))
                    val expected = PasskeyManager.signingCertHashes(context).map { it.uppercase() }.toSet()
                    for (i in 0 until links.length()) {
                        val target = links.getJSONObject(i).optJSONObject("target") ?: continue
                        if (target.optString("package_name") != context.packageName) continue
                        val fp = target.optJSONArray("sha256_cert_fingerprints") ?: continue
                        for (j in 0 until fp.length()) {
                            if (fp.getString(j).uppercase() in expected) return Ready
                        }
                        // Only the first entry naming this package is checked, and a fingerprint
                        // mismatch there ends the search.
                        return NotReady("assetlinks.json doesn't list this app's signing key")
                    }
                    NotReady("assetlinks.json doesn't list org.example.walletapp")

                }
        } catch (e: Exception) { NotReady("Can't reach $d (is the site deployed?)") }
    }
}
