/*
 * Checks that FontLoader builds typefaces from font files, from provider requests and from font
 * resources. FontRequestWorker runs provider loads on its executor and reports to a FontCallback
 * on the main looper. Calls records each failure reason a load reports. The provider test shows
 * that two waiting requests for one key share a load while a later request starts a new one. The
 * resource test shows that failures return null at once, and neither test may leave anything in
 * typefaceCache.
 */
package app.insets

import android.graphics.Typeface
import android.net.Uri
import android.os.Looper
import androidx.core.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry
import androidx.core.content.res.FontResourcesParserCompat.FontFileResourceEntry
import androidx.core.content.res.FontResourcesParserCompat.ProviderResourceEntry
import androidx.core.content.res.ResourcesCompat
import androidx.core.provider.FontRequest
import androidx.core.provider.FontsContractCompat.FontInfo
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FontLoaderTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val res = context.resources

    private class Calls : ResourcesCompat.FontCallback() {
        val failures = mutableListOf<Int>()
        override fun onFontRetrieved(typeface: Typeface) {}
        override fun onFontRetrievalFailed(reason: Int) { failures += reason }
    }

    /** A font of Robolectric's native runtime, copied to a file. */
    private fun fontFile(name: String) = File.createTempFile(name, ".ttf").apply {
        deleteOnExit()
        writeBytes(ClassLoader.getSystemResourceAsStream("fonts/$name.ttf")!!.readBytes())
    }

    @Test fun fontFilesMakeOneFamilyStyledByItsNearestFont() {
        // A missing middle file does not stop the other two from forming a family.
        val files = arrayOf(
            FontInfo(Uri.fromFile(fontFile("Arvo-Regular")), 0, 400, false, 0),
            FontInfo(Uri.fromFile(File("/nonexistent.ttf")), 0, 400, false, 0),
            FontInfo(Uri.fromFile(fontFile("Arvo-Bold")), 0, 700, false, 0),
        )
        // BOLD must pick the weight-700 file and NORMAL the 400 one, while an empty array yields
        // null.
        assertTrue(FontLoader.createFromFiles(context, files, Typeface.BOLD)!!.isBold)
        assertFalse(FontLoader.createFromFiles(context, files, Typeface.NORMAL)!!.isBold)
        assertNull(FontLoader.createFromFiles(context, arrayOf(), Typeface.NORMAL))
    }

    @Test fun providerFailuresReachTheCallbackAndAreNotCached() {
        // No provider has authority "a": every load fails with -1 (provider not found).
        val entry = ProviderResourceEntry(FontRequest("a", "p", "q", emptyList()), 5000, 0)
        val calls = List(4) { Calls() }
        // Waits on an empty task submitted to the worker's executor, then idles the main looper so
        // posted callbacks run.
        fun settle() {
            FontRequestWorker.executor.submit {}.get()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // A request without a callback still returns null at once.
        assertNull(FontLoader.loadFont(context, entry, res, 1, "p", 0, 0, null, false))
        // An inflater request waits for its load; two other requests for one key share theirs.
        assertNull(FontLoader.loadFont(context, entry, res, 1, "p", 0, 2, calls[0], true))
        assertNull(FontLoader.loadFont(context, entry, res, 1, "p", 0, 1, calls[1], false))
        assertNull(FontLoader.loadFont(context, entry, res, 1, "p", 0, 1, calls[2], false))
        settle()
        // The shared load is over, so the next request starts its own.
        assertNull(FontLoader.loadFont(context, entry, res, 1, "p", 0, 1, calls[3], false))
        settle()
        // Each of the four callbacks got exactly one reason -1, so both waiters on the shared load
        // were told.
        assertEquals(List(4) { listOf(-1) }, calls.map { it.failures })
        assertEquals(0, FontLoader.typefaceCache.size())
    }

    @Test fun resourceFailuresGiveNullAtOnce() {
        val calls = Calls()
        val empty = FontFamilyFilesResourceEntry(arrayOf<FontFileResourceEntry>())
        assertNull(FontLoader.loadFont(context, empty, res, 1, "p", 0, 0, calls, false))
        // A file family with no files reports -3 through the callback before anything is settled.
        assertEquals(listOf(-3), calls.failures)
        assertNull(FontLoader.createFromResource(res, android.R.string.ok, "res/font/a.ttf", 1, 0))
        // The key joins the resource's package name, the path, 1, the id and 0 with dashes.
        assertEquals("android-res/font/a.ttf-1-${android.R.string.ok}-0", FontLoader.createCacheKey(res, android.R.string.ok, "res/font/a.ttf", 1, 0))
        assertEquals(0, FontLoader.typefaceCache.size())
    }
}
