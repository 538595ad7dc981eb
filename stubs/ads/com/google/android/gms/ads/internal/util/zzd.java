// Stand-in for the ads SDK's internal logger zzd (the SDK is not served by a registry reachable
// here): only the members this project calls.
package com.google.android.gms.ads.internal.util;

import android.util.Log;

public final class zzd {
    /** Logs a debug message under the SDK's tag. */
    public static void zzed(String msg) {
        Log.d("Ads", msg);
    }
}
