package app.insets;

import B3.v_2;

import F.w_2;

import O1.j_2;

import R1.F_2;
import R1.r_2;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import c1.g_2;
import c1.h_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import p.I;
import p.o_2;

public abstract class FontLoader {
    /**
     * Keyed by createCacheKey strings; only non-null typefaces are ever stored.
     */
    public static final o_2 typefaceCache = new o_2(16);
    public static final A.e_2 lock = new A.e_2(29);

    public static Typeface createFromFiles(Context context, i1.f_2[] fontFiles, int requestedStyle) {
        lock.getClass();
        ContentResolver contentResolver = context.getContentResolver();
        Typeface result = null;
        FontFamily.Builder families = null;
        try {
            // Each file is opened read-only. A null descriptor or an IOException skips that file,
            // so the family holds only the files that loaded.
            for (i1.f_2 f : fontFiles) {
                try {
                    ParcelFileDescriptor it = contentResolver.openFileDescriptor(f.a, "r", null);
                    if (it != null) {
                        try {
                            Font font = new Font.Builder(it).setWeight(f.c).setSlant(f.d ? 1 : 0).setTtcIndex(f.b).build();
                            if (families == null) {
                                // FontFamily.Builder needs a font at construction, so the first
                                // font that loads starts it.
                                families = new FontFamily.Builder(font);
                            } else {
                                families.addFont(font);
                            }
                        } catch (Throwable e) {
                            try {
                                // Closed before rethrowing. A close failure is attached as
                                // suppressed so the build error is the one rethrown.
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
            // With no file loaded this returns null; any other exception also ends in null.
            if (families != null) {
                FontFamily family = families.build();
                result = new Typeface.CustomFallbackBuilder(family)
                        .setStyle(A.e_2.o(family, requestedStyle).getStyle()).build();
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    public static Typeface loadFont(Context context, c1.e_2 fontFamily, Resources resources, int fontResId,
                                    String description, int cookie, int requestedStyle,
                                    B2.b_2 callback, boolean isRequestFromLayoutInflator) {
        Typeface result = null;
        // With no callback, the return value is the caller's only result.
        boolean useDirectlyForCallback = callback == null;
        if (fontFamily instanceof h_2) {
            h_2 request = (h_2) fontFamily;
            String systemFontFamilyName = request.d;
            if (systemFontFamilyName != null && !systemFontFamilyName.isEmpty()) {
                Typeface fallback = Typeface.create(systemFontFamilyName, 0);
                Typeface defaultTypeface = Typeface.create(Typeface.DEFAULT, 0);
                // A name that gives back the default typeface counts as not found, and the
                // provider path runs instead.
                if (fallback == null || fallback.equals(defaultTypeface)) {
                    fallback = null;
                }
                if (fallback != null) {
                    if (callback != null) {
                        Looper looper = Looper.getMainLooper();
                        Handler handler = new Handler(looper);
                        // Even when the fallback is returned directly, the callback is still
                        // notified later on the main thread.
                        handler.post(new G1.f_2(callback, 4, fallback));
                    }
                    return fallback;
                }
            }
            // Inflater requests may return a failure only when request.c is 0; other requests may
            // only when there is no callback.
            boolean canReturnFailure = isRequestFromLayoutInflator ? request.c == 0 : useDirectlyForCallback;
            // A timeout of -1 means the load runs on the calling thread with no time limit.
            int timeout = isRequestFromLayoutInflator ? request.b : -1;
            Looper looper = Looper.getMainLooper();
            Handler handler = new Handler(looper);
            j_2 borsh = new j_2(17, false);
            borsh.N = callback;
            v_2 providerRequest = request.a;
            w_2 proxyCallback = new w_2(borsh, 26, handler);
            if (canReturnFailure) {
                o_2 memoryCache = i1.e_2.a;
                // The provider key joins R and the style, e.g. "q" and 1 give "q-1". It differs
                // from the resource key stored at the end.
                String cacheKey = (String) providerRequest.R + "-" + requestedStyle;
                Typeface cached = (Typeface) i1.e_2.a.a(cacheKey);
                if (cached != null) {
                    handler.post(new r_2(3, borsh, cached, false));
                    result = cached;
                } else if (timeout == -1) {
                    i1.d_2 immediate = i1.e_2.a(cacheKey, context, providerRequest, requestedStyle);
                    proxyCallback.H(immediate);
                    result = immediate.a;
                } else {
                    i1.b_2 syncCallable = new i1.b_2(cacheKey, context, providerRequest, requestedStyle, 0);
                    try {
                        // Blocks the calling thread for up to timeout milliseconds. An
                        // ExecutionException leaves this method as a RuntimeException.
                        Future future = i1.e_2.b.submit(syncCallable);
                        long millis = timeout;
                        Object future_result;
                        try {
                            future_result = future.get(millis, TimeUnit.MILLISECONDS);
                        } catch (ExecutionException executionEx) {
                            throw new RuntimeException(executionEx);
                        } catch (InterruptedException interruptedEx) {
                            throw interruptedEx;
                        } catch (TimeoutException timeoutEx) {
                            // A timeout is turned into an interruption so it shares the failure
                            // path below.
                            throw new InterruptedException("timeout");
                        }
                        i1.d_2 finalResult = (i1.d_2) future_result;
                        proxyCallback.H(finalResult);
                        result = finalResult.a;
                    } catch (InterruptedException ex) {
                        j_2 innerCallback = (j_2) proxyCallback.N;
                        // Failure is reported as -3 through the reply handler, and result stays
                        // null.
                        R1.o_2 failWrapper = new R1.o_2(-3, 1, innerCallback);
                        ((Handler) proxyCallback.O).post(failWrapper);
                    }
                }
            } else {
                o_2 memoryCache = i1.e_2.a;
                String cacheKey = (String) providerRequest.R + "-" + requestedStyle;
                Typeface cached = (Typeface) i1.e_2.a.a(cacheKey);
                if (cached != null) {
                    handler.post(new r_2(3, borsh, cached, false));
                    result = cached;
                } else {
                    i1.c_2 waiter = new i1.c_2(proxyCallback, 0);
                    Object lockObj = i1.e_2.c;
                    // The first request for a key creates the waiter list and starts the load.
                    // Later requests join the list, so duplicates share one load.
                    synchronized (lockObj) {
                        I waitersMap = i1.e_2.d;
                        ArrayList waiters = (ArrayList) waitersMap.get(cacheKey);
                        if (waiters != null) {
                            // a load for this key is already pending
                            waiters.add(waiter);
                            // Returns before the cache write at the end; this caller gets its
                            // result only through its waiter.
                            return null;
                        }
                        ArrayList newList = new ArrayList();
                        newList.add(waiter);
                        waitersMap.put(cacheKey, newList);
                    }
                    i1.b_2 workCallable = new i1.b_2(cacheKey, context, providerRequest, requestedStyle, 1);
                    i1.c_2 replyCallback = new i1.c_2(cacheKey, 1);
                    ThreadPoolExecutor executor = i1.e_2.b;
                    Handler replyHandler;
                    // The reply goes to the current thread's looper when it has one, and to the
                    // main looper otherwise.
                    if (Looper.myLooper() == null) {
                        Looper mainLoop = Looper.getMainLooper();
                        replyHandler = new Handler(mainLoop);
                    } else {
                        replyHandler = new Handler();
                    }
                    F_2 task = new F_2();
                    task.N = workCallable;
                    task.O = replyCallback;
                    task.P = replyHandler;
                    executor.execute(task);
                }
            }
        } else {
            lock.getClass();
            c1.f_2 locatorFamily = (c1.f_2) fontFamily;
            FontFamily.Builder families = null;
            try {
                // A descriptor whose font fails with IOException is skipped; any other exception
                // leaves result null.
                for (g_2 descriptor : locatorFamily.a) {
                    try {
                        Font font = new Font.Builder(resources, descriptor.e)
                                .setWeight(descriptor.a).setSlant(descriptor.b ? 1 : 0)
                                .setTtcIndex(descriptor.d).setFontVariationSettings(descriptor.c).build();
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
                            .setStyle(A.e_2.o(family, requestedStyle).getStyle()).build();
                }
            } catch (Exception ignored) {
            }
            if (callback != null) {
                if (result != null) {
                    Looper looper = Looper.getMainLooper();
                    Handler handler = new Handler(looper);
                    handler.post(new G1.f_2(callback, 4, result));
                } else {
                    // Failure is reported synchronously on the current thread, while success is
                    // posted to the main thread.
                    callback.a(-3);
                }
            }
        }
        // Null is never cached.
        if (result != null) {
            String cacheKey = createCacheKey(resources, fontResId, description, cookie, requestedStyle);
            typefaceCache.b(cacheKey, result);
        }
        return result;
    }

    public static Typeface createFromResource(Resources res, int id, String path, int cookie, int style) {
        lock.getClass();
        Typeface typeface = null;
        try {
            Font installedFont = new Font.Builder(res, id).build();
            FontFamily family = new FontFamily.Builder(installedFont).build();
            // The style comes from the font itself; the style argument only feeds the cache key.
            typeface = new Typeface.CustomFallbackBuilder(family).setStyle(installedFont.getStyle()).build();
        } catch (Exception ignored) {
        }
        if (typeface != null) {
            String key = createCacheKey(res, id, path, cookie, style);
            typefaceCache.b(key, typeface);
        }
        return typeface;
    }

    /**
     * For package "app", path "res/font/a.ttf", cookie 1, id 2131 and style 0, the key is
     * "app-res/font/a.ttf-1-2131-0".
     */
    public static String createCacheKey(Resources resources, int id, String path, int cookie, int style) {
        String resPkg = resources.getResourcePackageName(id);
        return resPkg + "-" + path + "-" + cookie + "-" + id + "-" + style;
    }
}
