package com.melsavan.near;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.lang.ref.WeakReference;

/**
 * Helpers for the payment scanner: camera permission handling, the NFC check
 * and recognition of pay URIs and tap payloads.
 */
public final class ScanFix {

  private static final String CAMERA = "android.permission.CAMERA";
  private static final String PREF = "meldavel_scanfix";
  /**
   * Held weakly so a destroyed activity can be collected; every reader checks get() for null and
   * does nothing without it.
   */
  private static WeakReference<Activity> activity = new WeakReference<>(null);
  /**
   * Set only just before the settings page opens, and cleared on the next onResume, so only the
   * first resume after that trip can recreate.
   */
  private static boolean waitingForSettings;
  private ScanFix() {}

  public static void attach(Activity a) {
    activity = new WeakReference<>(a);
  }

  /**
   * After a trip to the app's settings page, recreates the activity once the
   * camera permission has been granted there. */
  public static void onResume(Activity a) {
    attach(a);
    if (waitingForSettings) {
      waitingForSettings = false;
      if (a.checkSelfPermission(CAMERA) == PackageManager.PERMISSION_GRANTED) {
        a.recreate();
      }
    }
  }

  /** Whether the camera scanner comes first: true when there is no NFC adapter or NFC is off. */
  public static boolean openScannerFirst() {
    Activity a = activity.get();
    if (a == null) return false;
    try {
      NfcAdapter adapter = NfcAdapter.getDefaultAdapter(a);
      return adapter == null || !adapter.isEnabled();
    } catch (Throwable ignored) {
      return false;
    }
  }

  /**
   * Stores that the camera permission was asked for at least once. allow needs this because
   * shouldShowRequestPermissionRationale is also false before the first request.
   */
  public static void request(Object launcher) {
    Activity a = activity.get();
    // Without a live activity nothing is stored, but the request still goes out.
    if (a != null) prefs(a).edit().putBoolean("camera_asked", true).apply();
    launch(launcher);
  }

  /**
   * Opens the app's settings page when the camera permission was asked for
   * before and can no longer be requested; otherwise requests it. */
  public static void allow(Object launcher) {
    Activity a = activity.get();
    if (a != null
        && prefs(a).getBoolean("camera_asked", false)
        && !a.shouldShowRequestPermissionRationale(CAMERA)
        && a.checkSelfPermission(CAMERA) != PackageManager.PERMISSION_GRANTED) {
      try {
        // Set before startActivity, because the activity may be paused before the call returns.
        waitingForSettings = true;
        a.startActivity(
            new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", a.getPackageName(), null)));
        return;
      } catch (Throwable ignored) {
        // Cleared again so a later resume does not recreate for a trip that never happened.
        waitingForSettings = false;
        // no settings page - fall back to the permission request
      }
    }

    request(launcher);
  }

  /**
   * Reads the flag's value by reflection. Returns true only when it is set and
   * no sheet other than R2.I is given; when it is set but another sheet is,
   * the flag is cleared on the main thread. */
  public static boolean showScanner(Object scannerFlag, Object composeSheet) {
    final boolean wanted;
    try {
      Object v = scannerFlag.getClass().getMethod("getValue").invoke(scannerFlag);
      // A null or non-Boolean value reads as false.
      wanted = v instanceof Boolean && (Boolean) v;
    } catch (Throwable t) {
      return false;
    }
    // Compares the exact runtime class name, so a subclass of R2.I does not count as clean.
    boolean clean = composeSheet == null || "R2.I".equals(composeSheet.getClass().getName());
    if (wanted && !clean) {
      // The reset runs later on the main thread; this call still returns false at once.
      new Handler(Looper.getMainLooper())
          .post(
              new Runnable() {
                public void run() {
                  try {
                    scannerFlag
                        .getClass()
                        .getMethod("setValue", Object.class)
                        .invoke(scannerFlag, Boolean.FALSE);
                  } catch (Throwable ignored) {
                  }
                }
              });
    }
    return wanted && clean;
  }

  public static String normalizeUri(String raw) {
    if (raw == null) return null;
    String trimmed = raw.trim();
    // Case-insensitive match on the 9-character prefix, colon included. For example, "
    // MELDAVEL:x?y=1 " keeps "x?y=1" after the new prefix.
    if (trimmed.regionMatches(true, 0, "meldavel:", 0, 9)) {
      return "melsavan:" + trimmed.substring(9);
    }
    return trimmed;
  }

  public static boolean isPayUri(String value) {
    if (value == null) return false;
    String trimmed = value.trim();
    // Matches the 8-letter names without a colon, so any value starting with either name counts.
    return trimmed.regionMatches(true, 0, "meldavel", 0, 8) || trimmed.regionMatches(true, 0, "melsavan", 0, 8);
  }

  public static boolean isTapPayload(Object value) {
    // Exact, case-sensitive match; null and non-String values give false.
    return "MELDAVEL1".equals(value) || "HALO1".equals(value);
  }

  private static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
  }

  private static void launch(Object launcher) {
    try {
      // Passes the permission name to the launcher's public one-argument launch, found by reflection.
      launcher.getClass().getMethod("launch", Object.class).invoke(launcher, CAMERA);
    } catch (Throwable t) {
      // launcher unusable: ask through the activity instead
      Activity a = activity.get();
      if (a != null) a.requestPermissions(new String[] {CAMERA}, 4711);
    }
  }
}
