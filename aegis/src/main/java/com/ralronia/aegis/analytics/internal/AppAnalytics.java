/*
 * Builds a compact device-integrity signal from native checks and installed-package lookups, and
 * hands a producer of it to a shared fetcher. buildSignal packs the native results and the bit set
 * from computeFlags into a 15-bit value and encodes it as two Base64 bytes. createProvider wraps
 * that call in a lambda, which report and getToken pass to AppMetaFetcher. When the vdomain
 * library fails to load, no native method is called and bit 14 marks the signal instead.
 */
package com.ralronia.aegis.analytics.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AppAnalytics {

    private static final AppMetaFetcher delegate = AppMetaFetcher.getInstance();
    /**
     * False until the static block loads the library; every native call below is guarded by it,
     * since calling an unlinked native method throws UnsatisfiedLinkError.
     */
    private static boolean nativeLoaded = false;

    static {
        try {
            System.loadLibrary("vdomain");
            nativeLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            Log.d("AppAnalytics", Log.getStackTraceString(e));
        }
    }

    // Native checks implemented in the "vdomain" library; their names are bound through JNI.
    @Keep
    private static native int r();
    @Keep
    private static native boolean d();
    @Keep
    private static native boolean e();

    public String buildSignal(Context context) {
        int coreFlags = 0;
        if (nativeLoaded) {
            coreFlags = computeFlags(context);
        }

        // The && short-circuit keeps d() and e() from running when the library is absent.
        boolean nativeSig = nativeLoaded && d();
        boolean inconsistent = (coreFlags != 0);
        boolean debugger = nativeLoaded && e();

        // Low three bits: bit 0 from d(), bit 1 set when any core flag is set, bit 2 from e().
        int payload = ((debugger ? 1 : 0) << 2)
                | ((inconsistent ? 1 : 0) << 1)
                | (nativeSig ? 1 : 0);

        // Core flags use bits 0 to 10, so after the shift they fill bits 3 to 13. Example: only
        // bit 9 set (512) with d() true and e() false gives 512<<3 | 0b011 = 4099.
        payload = (coreFlags << 3) | payload;

        if (!nativeLoaded) {
            payload |= 1 << 14;
        }

        // Big-endian split into two bytes: 4099 gives hi 0x10 and lo 0x03; with the library
        // missing, payload 0x4000 gives 0x40 and 0x00.
        byte hi = (byte) ((payload >> 8) & 0xFF);
        byte lo = (byte) (payload & 0xFF);
        return android.util.Base64.encodeToString(new byte[]{hi, lo}, android.util.Base64.NO_WRAP);
    }

    @Keep
    private static native ArrayList<String> f();

    private int computeFlags(Context context) {
        if (!isNativeLoaded()) return 0;
        int flags = 0;

        // Each of the low eight bits of r() is copied to the same bit position; any higher bits of
        // r() are dropped.
        int nativeFlags = r();
        if ((nativeFlags & 0x01) != 0) flags |= 1 << 0;
        if ((nativeFlags & 0x02) != 0) flags |= 1 << 1;
        if ((nativeFlags & 0x04) != 0) flags |= 1 << 2;
        if ((nativeFlags & 0x08) != 0) flags |= 1 << 3;
        if ((nativeFlags & 0x10) != 0) flags |= 1 << 4;
        if ((nativeFlags & 0x20) != 0) flags |= 1 << 5;
        if ((nativeFlags & 0x40) != 0) flags |= 1 << 6;
        if ((nativeFlags & 0x80) != 0) flags |= 1 << 7;

        if (detectTampering(context)) flags |= 1 << 8;

        if (hasHookPackages(context)) flags |= 1 << 9;

        if (hasDebugPackages(context)) flags |= 1 << 10;

        return flags;
    }

    private boolean detectTampering(Context context) {
        boolean suspicious = hasSuspiciousPackages(context);
        // The library loaded but its native entry point cannot be linked
        return suspicious || (isNativeLoaded() && !isNativeAvailable());
    }

    @Keep
    private static native String t();
    @Keep
    private static native ArrayList<String> c();
    @Keep
    private static native ArrayList<String> b();
    @Keep
    private static native ArrayList<String> a();

    /**
     * Only UnsatisfiedLinkError is caught, so a missing native symbol reads as false while other
     * errors propagate.
     */
    private boolean isNativeAvailable() {
        try {
            t();
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }

    private boolean hasSuspiciousPackages(Context context) {
        ArrayList<String> base = c();
        ArrayList<String> packages = new ArrayList<>(Collections.<String>emptyList());
        // A null or empty list from c() leaves the list empty, which anyPackageInstalled reports
        // as false.
        if (base != null && !base.isEmpty()) packages.addAll(base);
        return anyPackageInstalled(context, packages);
    }

    private boolean hasHookPackages(Context context) {
        ArrayList<String> base = b();
        ArrayList<String> packages = new ArrayList<>(Collections.<String>emptyList());
        if (base != null && !base.isEmpty()) packages.addAll(base);
        return anyPackageInstalled(context, packages);
    }

    private boolean hasDebugPackages(Context context) {
        ArrayList<String> base = a();
        ArrayList<String> packages = new ArrayList<>(Collections.<String>emptyList());
        if (base != null && !base.isEmpty()) packages.addAll(base);
        return anyPackageInstalled(context, packages);
    }

    /**
     * Queries every name even after a hit; a missing package or a runtime error on one lookup just
     * moves on, and a failing or null PackageManager yields false.
     */
    boolean anyPackageInstalled(Context context, List<String> packages) {
        PackageManager pm;
        try {
            pm = context.getPackageManager();
        } catch (RuntimeException e) {
            Log.d("AppAnalytics", Log.getStackTraceString(e));
            return false;
        }

        if (pm == null) return false;

        boolean found = false;
        for (String pkg : packages) {
            try {
                pm.getPackageInfo(pkg, 0);
                found = true;
            } catch (PackageManager.NameNotFoundException e) {
                // absent
            } catch (RuntimeException e) {
                Log.d("AppAnalytics", Log.getStackTraceString(e));
            }
        }
        return found;
    }

    private boolean isNativeLoaded() {
        return nativeLoaded;
    }

    public static void report(Context context) {
        delegate.ensureStarted(createProvider(context));
    }

    /**
     * Returns null for a null context; otherwise it captures the application context, and each
     * invocation of the provider builds a fresh AppAnalytics and signal.
     */
    private static AppMetaFetcher.MetaSource createProvider(Context context) {
        if (context == null) return null;
        final Context app = context.getApplicationContext();
        return () -> new AppAnalytics().buildSignal(app);
    }

    public static String getToken(Context context) {
        return delegate.awaitMeta(createProvider(context));
    }
}
