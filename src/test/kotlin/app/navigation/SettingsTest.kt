/*
 * Drives the settings screen of the running app: theme, haptics, the passkey domain and the NFC
 * diagnostics card. Each test first funds and stores alice.testnet and waits for its balance so
 * the main screen is up. It then reads each effect at its source: window pixels for the theme, the
 * Robolectric vibrator shadow for haptics, saved preferences, and the diagnostics rows as text.
 */
package app.navigation

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Vibrator
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import android.content.Intent
import android.nfc.NfcAdapter
import app.AppTest
import app.account.SignalReceiver
import app.nfc.NfcState
import chain.tx.TapPayload
import java.math.BigInteger
import app.account.newKey
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.PeerPhone
import stubs.Phone
import stubs.TestnetStandIn.Companion.ONE_NEAR

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest : AppTest() {
    /**
     * Shared setup: once the balance text appears, launch has finished loading the account.
     */
    private fun start() {
        chain.fund("alice.testnet", ONE_NEAR)
        storeAccounts("alice.testnet" to newKey())
        launch()
        awaitText("1 NEAR")
    }

    /** The colour at the top left of the window: the theme's background. */
    private fun corner(): Int {
        var pixel = 0
        // onActivity runs the block on the main thread and returns after it, so pixel already
        // holds the sample when it is returned.
        scenario.onActivity {
            val root = it.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            pixel = bitmap.getPixel(2, 2)
        }
        return pixel
    }

    @Test fun themeChangesTheLookAndStaysAfterARestart() {
        start()
        tap("Settings")
        tap("Dark")
        // 0xFF000000 does not fit in an Int, so Kotlin types the literal as a Long, and toInt()
        // turns it into the ARGB int for opaque black.
        assertEquals(0xFF000000.toInt(), corner())
        // Closing and relaunching checks that the chosen theme was saved, not just applied.
        scenario.close()
        launch()
        awaitText("1 NEAR")
        assertEquals(0xFF000000.toInt(), corner())
        tap("Settings")
        tap("Light")
        assertEquals(0xFFFFFFFF.toInt(), corner())
    }

    @Test fun hapticsOffStopsVibration() {
        start()
        val vibrator = shadowOf(Phone.context.getSystemService(Vibrator::class.java))
        tap("Pay")
        Phone.hold(PeerPhone(null))
        awaitText("Not a MeldaVel phone or sticker")
        // The pattern follows Android's waveform timing: wait 0 ms, vibrate 40, pause 60, vibrate
        // 40.
        assertArrayEquals(longArrayOf(0, 40, 60, 40), vibrator.pattern)
        tap("Settings")
        // The first toggle on the settings screen is haptics, as the preference check below shows.
        compose.onAllNodes(isToggleable())[0].performClick()
        assertFalse(vm.storage.prefs.getBoolean("haptics", true))
        // Clears the recorded pattern so the null check sees only what happens after haptics are
        // off.
        org.robolectric.shadows.ShadowVibrator.reset()
        tap("Pay")
        Phone.hold(PeerPhone(null))
        awaitText("Not a MeldaVel phone or sticker")
        assertNull(shadowOf(Phone.context.getSystemService(Vibrator::class.java)).pattern)
    }

    @Test fun passkeyDomainIsSavedAndCheckedAgainstItsSite() {
        chain.publishAssetLinks("pay.example", Phone.context.packageName, Phone.signingFingerprint)
        chain.publishAssetLinks("shop.example", "org.example.other", Phone.signingFingerprint)
        start()
        tap("Settings")
        // Each domain is saved and its status awaited in turn: one whose site lists this app, an
        // invalid name, one whose asset links name another package, and one with no site.
        for ((domain, status) in listOf("pay.example" to "Ready: the site lists this app", "localhost" to "Not a valid domain",
            "shop.example" to "assetlinks.json doesn't list", "gone.example" to "site not live at gone.example")) {
            type("Passkey domain", domain)
            tap("Save domain")
            awaitText(status)
        }
        // The last domain is stored under rp even though its site is not live, so saving does not
        // depend on a passing check.
        assertEquals("gone.example", vm.storage.prefs.getString("rp", null))
    }

    /** The value shown beside [label] in the diagnostics card. */
    private fun row(label: String) = texts(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).let { it[it.indexOf(label) + 1] }

    @Test fun nfcDiagnosticsShowAdapterServiceReaderModeAndState() {
        start()
        tap("Settings")
        tap("NFC diagnostics")
        awaitText("Reader mode active")
        // row takes the text that follows its label. A label that is missing gives index -1, so
        // row would then return the first text on screen.
        assertEquals(listOf("READY", "yes", "yes", "yes", "no"),
            listOf("Result", "NFC enabled", "FEATURE_NFC_HCE", "MeldaVel HCE service registered", "Reader mode active").map { row(it) })
        // Before the tap test reader mode reads no; after Tap test and a refresh it reads yes.
        tap("Tap test")
        awaitText("Waiting for a tap")
        tap("Refresh")
        assertEquals("yes", row("Reader mode active"))
        // A request for one unit of NEAR; once the peer phone is held, the screen must show its
        // URI.
        val request = TapPayload("bob.testnet", BigInteger.ONE, "near")
        Phone.hold(PeerPhone(request))
        awaitText(request.toUri())
        // With NFC turned off, a refresh must show OFF.
        Phone.setNfc(false)
        tap("Refresh")
        awaitText("OFF")
        // The merged receiver's activity kind reads the adapter again, as the app's own receiver does.
        shadowOf(NfcAdapter.getDefaultAdapter(Phone.context)).setEnabled(true)
        scenario.onActivity {
            // An empty Intent is enough here, since the READY state comes from the adapter and not
            // from the intent.
            SignalReceiver(it, 0).onReceive(it, Intent())
            assertEquals(NfcState.READY, it.nfcState.value)
        }
    }
}
