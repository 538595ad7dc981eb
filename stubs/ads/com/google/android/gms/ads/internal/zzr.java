// Stand-in for the ads SDK's internal entry point zzr (the SDK is not served by a registry
// reachable here): only the members this project calls.
package com.google.android.gms.ads.internal;

public final class zzr {
    private static zzr instance;

    /** The SDK's shared instance, made on first use. */
    public static synchronized zzr zzkv() {
        if (instance == null) {
            instance = new zzr();
        }
        return instance;
    }
}
