package app.insets;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Process;

import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;
import androidx.core.graphics.TypefaceCompat;
import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;
import androidx.core.util.Consumer;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads a font from its provider for FontLoader: the provider cache, the worker thread and the
 * loads still pending.
 */
final class FontRequestWorker {
    /** Keyed by the request's identifier and the style, e.g. "q-1". */
    static final LruCache<String, Typeface> cache = new LruCache<>(16);
    static final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 10000, TimeUnit.MILLISECONDS,
            new LinkedBlockingDeque<>(), r -> new Thread(() -> {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                r.run();
            }, "fonts-androidx"));
    static final Object lock = new Object();
    /** The callbacks waiting for a load that has started, by cache key. */
    static final SimpleArrayMap<String, ArrayList<Consumer<TypefaceResult>>> pending = new SimpleArrayMap<>();

    /** A typeface, or the reason there is none (FontRequestCallback's FAIL_REASON codes; 0 with a typeface). */
    static final class TypefaceResult {
        final Typeface typeface;
        final int result;

        TypefaceResult(Typeface typeface, int result) {
            this.typeface = typeface;
            this.result = result;
        }
    }

    static TypefaceResult getFontSync(String cacheKey, Context context, FontRequest request, int style) {
        Typeface cached = cache.get(cacheKey);
        if (cached != null) {
            return new TypefaceResult(cached, FontsContractCompat.FontRequestCallback.RESULT_OK);
        }
        FontsContractCompat.FontFamilyResult family;
        try {
            family = FontsContractCompat.fetchFonts(context, null, request);
        } catch (PackageManager.NameNotFoundException e) {
            return new TypefaceResult(null, FontsContractCompat.FontRequestCallback.FAIL_REASON_PROVIDER_NOT_FOUND);
        }
        int status = statusOf(family);
        if (status != FontsContractCompat.FontRequestCallback.RESULT_OK) {
            return new TypefaceResult(null, status);
        }
        Typeface typeface = TypefaceCompat.createFromFontInfo(context, null, family.getFonts(), style);
        if (typeface == null) {
            return new TypefaceResult(null, FontsContractCompat.FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR);
        }
        cache.put(cacheKey, typeface);
        return new TypefaceResult(typeface, FontsContractCompat.FontRequestCallback.RESULT_OK);
    }

    /** getFontSync for the worker thread: anything it throws becomes a load error (-3). */
    static TypefaceResult getFontOrFail(String cacheKey, Context context, FontRequest request, int style) {
        try {
            return getFontSync(cacheKey, context, request, style);
        } catch (Throwable t) {
            return new TypefaceResult(null, FontsContractCompat.FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR);
        }
    }

    /** Hands one load's result to every callback that waited for its key. */
    static void replyAll(String cacheKey, TypefaceResult result) {
        ArrayList<Consumer<TypefaceResult>> waiters;
        synchronized (lock) {
            waiters = pending.remove(cacheKey);
        }
        if (waiters != null) {
            for (Consumer<TypefaceResult> waiter : waiters) {
                waiter.accept(result);
            }
        }
    }

    /**
     * 0 when every font is ready; else -2 for wrong certificates, -3 for another failed fetch, 1
     * when no font came back, or the first font's error.
     */
    private static int statusOf(FontsContractCompat.FontFamilyResult family) {
        if (family.getStatusCode() != FontsContractCompat.FontFamilyResult.STATUS_OK) {
            return family.getStatusCode() == FontsContractCompat.FontFamilyResult.STATUS_WRONG_CERTIFICATES ? FontsContractCompat.FontRequestCallback.FAIL_REASON_WRONG_CERTIFICATES : FontsContractCompat.FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR;
        }
        FontsContractCompat.FontInfo[] fonts = family.getFonts();
        if (fonts == null || fonts.length == 0) {
            return FontsContractCompat.FontRequestCallback.FAIL_REASON_FONT_NOT_FOUND;
        }
        for (FontsContractCompat.FontInfo font : fonts) {
            int code = font.getResultCode();
            if (code != FontsContractCompat.Columns.RESULT_CODE_OK) {
                return code < 0 ? FontsContractCompat.FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR : code;
            }
        }
        return FontsContractCompat.FontRequestCallback.RESULT_OK;
    }
}
