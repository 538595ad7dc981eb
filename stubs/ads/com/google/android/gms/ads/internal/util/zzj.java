// Stand-in for the ads SDK's internal utility zzj (the SDK is not served by a registry reachable
// here): only the members this project calls.
package com.google.android.gms.ads.internal.util;

public final class zzj {
    /** The user agent this device's HTTP stack announces. */
    public static String zzzr() {
        return System.getProperty("http.agent");
    }
}
