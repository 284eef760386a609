/*
 * Builds Typefaces from font files opened through a ContentResolver, from a resource family's
 * entries, or from a font provider request, and keeps successes in a 16-entry LRU cache. loadFont
 * is the central path. A provider entry first tries its named system family, then uses
 * FontRequestWorker's cache, a synchronous fetch, a timed fetch on its executor, or a queued
 * asynchronous fetch whose waiters are all answered by replyAll. File and resource families both
 * build a platform FontFamily and take the base style from findBaseFont. Results reach callbacks
 * through posts to a Handler.
 */
package app.insets;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.graphics.fonts.FontStyle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;
import androidx.core.content.res.FontResourcesParserCompat;
import androidx.core.content.res.FontResourcesParserCompat.FontFileResourceEntry;
import androidx.core.content.res.FontResourcesParserCompat.ProviderResourceEntry;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.TypefaceCompat;
import androidx.core.graphics.TypefaceCompatApi29Impl;
import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;
import androidx.core.util.Consumer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class FontLoader {
    /**
     * Holds up to 16 typefaces under keys from createCacheKey, so loadFont and createFromResource
     * share an entry for the same resource and style.
     */
    public static final LruCache<String, Typeface> typefaceCache = new LruCache<>(16);
    public static final TypefaceCompatApi29Impl typefaceCompatImpl = new TypefaceCompatApi29Impl();

    public static Typeface createFromFiles(Context context, FontsContractCompat.FontInfo[] fontFiles, int requestedStyle) {
        typefaceCompatImpl.getClass();
        ContentResolver contentResolver = context.getContentResolver();
        Typeface result = null;
        FontFamily.Builder families = null;
        try {
            // A file whose open throws IOException is skipped, so the family is built from
            // whichever files open; if none open, families stays null and the method returns null.
            for (FontsContractCompat.FontInfo f : fontFiles) {
                try {
                    ParcelFileDescriptor it = contentResolver.openFileDescriptor(f.getUri(), "r", null);
                    // A null descriptor also skips that file.
                    if (it != null) {
                        try {
                            Font font = new Font.Builder(it).setWeight(f.getWeight()).setSlant(f.isItalic() ? 1 : 0).setTtcIndex(f.getTtcIndex()).build();
                            // The first font that builds starts the family builder, and each later
                            // font is added to it.
                            if (families == null) {
                                families = new FontFamily.Builder(font);
                            } else {
                                families.addFont(font);
                            }
                        } catch (Throwable e) {
                            // On a build failure the descriptor is closed before the error is
                            // rethrown, with any close error attached as suppressed. An
                            // IOException then reaches the per-file catch and the loop goes on;
                            // any other exception reaches the outer catch and the method returns
                            // null.
                            try {
                                it.close();
                            } catch (Throwable closeEx) {
                                e.addSuppressed(closeEx);
                            }
                            throw e;
                        }
                        it.close();
                    }
                } catch (IOException ignored) {
                }
            }
            if (families != null) {
                FontFamily family = families.build();
                // The typeface takes the style of the family font nearest the requested style, as
                // picked by findBaseFont.
                result = new Typeface.CustomFallbackBuilder(family)
                        .setStyle(findBaseFont(family, requestedStyle).getStyle()).build();
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Returns the typeface at once when it can be had synchronously, and null when it only arrives
     * later through the callback or the load fails. A non-null result is also stored in
     * typefaceCache under the resource key.
     */
    public static Typeface loadFont(Context context, FontResourcesParserCompat.FamilyResourceEntry fontFamily, Resources resources, int fontResId,
                                    String description, int cookie, int requestedStyle,
                                    ResourcesCompat.FontCallback callback, boolean isRequestFromLayoutInflator) {
        Typeface result = null;
        // With no callback, the return value is the caller's only way to learn the typeface; this
        // decides canReturnFailure for requests that do not come from the layout inflater.
        boolean useDirectlyForCallback = callback == null;
        if (fontFamily instanceof ProviderResourceEntry) {
            ProviderResourceEntry request = (ProviderResourceEntry) fontFamily;
            String systemFontFamilyName = request.getSystemFontFamilyName();
            if (systemFontFamilyName != null && !systemFontFamilyName.isEmpty()) {
                Typeface fallback = Typeface.create(systemFontFamilyName, 0);
                Typeface defaultTypeface = Typeface.create(Typeface.DEFAULT, 0);
                // A system family that resolves to the default typeface is treated as missing.
                if (fallback == null || fallback.equals(defaultTypeface)) {
                    fallback = null;
                }
                if (fallback != null) {
                    if (callback != null) {
                        Looper looper = Looper.getMainLooper();
                        Handler handler = new Handler(looper);
                        callback.callbackSuccessAsync(fallback, handler);
                    }
                    // The system fallback returns early, so it is never stored in typefaceCache.
                    return fallback;
                }
            }
            // Inflater requests may return a failure only when the fetch strategy is 0; other
            // requests may only when there is no callback.
            boolean canReturnFailure = isRequestFromLayoutInflator ? request.getFetchStrategy() == 0 : useDirectlyForCallback;
            // A value of -1 means no timeout; only inflater requests use the entry's timeout.
            int timeout = isRequestFromLayoutInflator ? request.getTimeout() : -1;
            Looper looper = Looper.getMainLooper();
            Handler handler = new Handler(looper);
            TypefaceCompat.ResourcesCallbackAdapter adapter = new TypefaceCompat.ResourcesCallbackAdapter(callback);
            FontRequest providerRequest = request.getRequest();
            // The failure path below posts through this wrapper's handler, which runs on the main
            // looper.
            CallbackWithHandler proxyCallback = new CallbackWithHandler(adapter, handler);
            if (canReturnFailure) {
                // The provider key joins the request's identifier and the style, e.g. "q" and 1 give
                // "q-1". It differs from the resource key stored at the end.
                String cacheKey = providerRequest.getIdentifier() + "-" + requestedStyle;
                Typeface cached = FontRequestWorker.cache.get(cacheKey);
                // A cache hit still answers the adapter, but through a post to the main looper
                // rather than a direct call.
                if (cached != null) {
                    handler.post(() -> adapter.onTypefaceRetrieved(cached));
                    result = cached;
                } else if (timeout == -1) {
                    // With no timeout, the fetch runs on the calling thread.
                    FontRequestWorker.TypefaceResult immediate = FontRequestWorker.getFontSync(cacheKey, context, providerRequest, requestedStyle);
                    proxyCallback.onTypefaceResult(immediate);
                    result = immediate.typeface;
                } else {
                    Callable<FontRequestWorker.TypefaceResult> syncCallable = () -> FontRequestWorker.getFontSync(cacheKey, context, providerRequest, requestedStyle);
                    try {
                        // Otherwise the fetch runs on the worker executor while this thread waits
                        // up to the timeout in milliseconds; for example, an entry timeout of 500
                        // waits half a second.
                        Future future = FontRequestWorker.executor.submit(syncCallable);
                        Object future_result;
                        try {
                            future_result = future.get(timeout, TimeUnit.MILLISECONDS);
                        } catch (ExecutionException executionEx) {
                            // An ExecutionException is wrapped in a RuntimeException, which no
                            // catch here handles, so it leaves loadFont.
                            throw new RuntimeException(executionEx);
                        } catch (InterruptedException interruptedEx) {
                            throw interruptedEx;
                        } catch (TimeoutException timeoutEx) {
                            // A timeout becomes an InterruptedException so that both share one
                            // path: the callback gets code -3 on the main looper and result stays
                            // null.
                            throw new InterruptedException("timeout");
                        }
                        FontRequestWorker.TypefaceResult finalResult = (FontRequestWorker.TypefaceResult) future_result;
                        proxyCallback.onTypefaceResult(finalResult);
                        result = finalResult.typeface;
                    } catch (InterruptedException ex) {
                        proxyCallback.handler.post(() -> proxyCallback.callback.onTypefaceRequestFailed(-3));
                    }
                }
            } else {
                // The asynchronous branch uses the same provider key, in the identifier-dash-style
                // form.
                String cacheKey = providerRequest.getIdentifier() + "-" + requestedStyle;
                Typeface cached = FontRequestWorker.cache.get(cacheKey);
                if (cached != null) {
                    handler.post(() -> adapter.onTypefaceRetrieved(cached));
                    result = cached;
                } else {
                    Consumer<FontRequestWorker.TypefaceResult> waiter = proxyCallback::onTypefaceResult;
                    // Under the lock, the first caller for a key creates the waiter list and
                    // starts the work, while later callers join the list and return null, so one
                    // fetch serves all of them.
                    synchronized (FontRequestWorker.lock) {
                        SimpleArrayMap<String, ArrayList<Consumer<FontRequestWorker.TypefaceResult>>> waitersMap = FontRequestWorker.pending;
                        ArrayList waiters = waitersMap.get(cacheKey);
                        if (waiters != null) {
                            // a load for this key is already pending
                            waiters.add(waiter);
                            return null;
                        }
                        ArrayList newList = new ArrayList();
                        newList.add(waiter);
                        waitersMap.put(cacheKey, newList);
                    }
                    // getFontOrFail runs on the executor, and replyAll then answers every waiter
                    // queued under the key.
                    Callable<FontRequestWorker.TypefaceResult> workCallable = () -> FontRequestWorker.getFontOrFail(cacheKey, context, providerRequest, requestedStyle);
                    Consumer<FontRequestWorker.TypefaceResult> replyCallback = reply -> FontRequestWorker.replyAll(cacheKey, reply);
                    Handler replyHandler;
                    // Replies go to the calling thread's looper when it has one, and otherwise to
                    // the main looper.
                    if (Looper.myLooper() == null) {
                        Looper mainLoop = Looper.getMainLooper();
                        replyHandler = new Handler(mainLoop);
                    } else {
                        replyHandler = new Handler();
                    }
                    // All three fields are set before the task is handed to the executor.
                    ReplyRunnable<FontRequestWorker.TypefaceResult> task = new ReplyRunnable<>();
                    task.callable = workCallable;
                    task.consumer = replyCallback;
                    task.handler = replyHandler;
                    // This branch leaves result null, so the caller gets null and the typeface
                    // arrives only through the waiter.
                    FontRequestWorker.executor.execute(task);
                }
            }
        } else {
            typefaceCompatImpl.getClass();
            // Every entry that is not a provider entry is read as a list of font resources, each
            // carrying weight, slant, collection index and variation settings.
            FontResourcesParserCompat.FontFamilyFilesResourceEntry locatorFamily = (FontResourcesParserCompat.FontFamilyFilesResourceEntry) fontFamily;
            FontFamily.Builder families = null;
            try {
                for (FontFileResourceEntry descriptor : locatorFamily.getEntries()) {
                    try {
                        // A resource that throws IOException is skipped, just as unreadable files
                        // are in createFromFiles.
                        Font font = new Font.Builder(resources, descriptor.getResourceId())
                                .setWeight(descriptor.getWeight()).setSlant(descriptor.isItalic() ? 1 : 0)
                                .setTtcIndex(descriptor.getTtcIndex()).setFontVariationSettings(descriptor.getVariationSettings()).build();
                        if (families == null) {
                            families = new FontFamily.Builder(font);
                        } else {
                            families.addFont(font);
                        }
                    } catch (IOException ignored) {
                    }
                }
                if (families != null) {
                    FontFamily family = families.build();
                    result = new Typeface.CustomFallbackBuilder(family)
                            .setStyle(findBaseFont(family, requestedStyle).getStyle()).build();
                }
            } catch (Exception ignored) {
            }
            // Unlike the provider path, this path reports failure to the callback directly on the
            // current thread with code -3, while success is posted to the main looper.
            if (callback != null) {
                if (result != null) {
                    Looper looper = Looper.getMainLooper();
                    Handler handler = new Handler(looper);
                    callback.callbackSuccessAsync(result, handler);
                } else {
                    callback.onFontRetrievalFailed(-3);
                }
            }
        }
        // Both branches end here, so a provider result obtained synchronously or from the provider
        // cache is also stored under the resource key.
        if (result != null) {
            String cacheKey = createCacheKey(resources, fontResId, description, cookie, requestedStyle);
            typefaceCache.put(cacheKey, result);
        }
        return result;
    }

    /**
     * Builds a one-font typeface whose style is the font's own; the style argument only goes into
     * the cache key. Any failure returns null and caches nothing.
     */
    public static Typeface createFromResource(Resources res, int id, String path, int cookie, int style) {
        typefaceCompatImpl.getClass();
        Typeface typeface = null;
        try {
            Font installedFont = new Font.Builder(res, id).build();
            FontFamily family = new FontFamily.Builder(installedFont).build();
            typeface = new Typeface.CustomFallbackBuilder(family).setStyle(installedFont.getStyle()).build();
        } catch (Exception ignored) {
        }
        if (typeface != null) {
            String key = createCacheKey(res, id, path, cookie, style);
            typefaceCache.put(key, typeface);
        }
        return typeface;
    }

    /**
     * Example: package "p", path "f.ttf", cookie 0, id 5 and style 1 give "p-f.ttf-0-5-1".
     */
    public static String createCacheKey(Resources resources, int id, String path, int cookie, int style) {
        String resPkg = resources.getResourcePackageName(id);
        return resPkg + "-" + path + "-" + cookie + "-" + id + "-" + style;
    }

    /**
     * The family's font nearest the style's weight (bold 700, else 400) and slant: each 100 of
     * weight apart counts 1, another slant 2.
     */
    private static Font findBaseFont(FontFamily family, int style) {
        // The Typeface.BOLD bit selects weight 700 and the Typeface.ITALIC bit selects the italic
        // slant; for example, style 3 asks for 700 italic.
        FontStyle desired = new FontStyle((style & Typeface.BOLD) != 0 ? FontStyle.FONT_WEIGHT_BOLD : FontStyle.FONT_WEIGHT_NORMAL,
                (style & Typeface.ITALIC) != 0 ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT);
        // The search starts from the first font and replaces it only on a strictly lower score, so
        // ties keep the earliest font. The family always has at least one font, because its
        // builder starts from one.
        Font best = family.getFont(0);
        int bestScore = matchScore(desired, best.getStyle());
        for (int i = 1; i < family.getSize(); i++) {
            Font candidate = family.getFont(i);
            int score = matchScore(desired, candidate.getStyle());
            if (score < bestScore) {
                best = candidate;
                bestScore = score;
            }
        }
        return best;
    }

    private static int matchScore(FontStyle a, FontStyle b) {
        // Example: wanting 700 italic, a 400 upright font scores 3 + 2 = 5, while a 600 italic
        // font scores 1.
        return Math.abs(a.getWeight() - b.getWeight()) / 100 + (a.getSlant() == b.getSlant() ? 0 : 2);
    }
}
