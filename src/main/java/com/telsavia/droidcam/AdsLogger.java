package com.telsavia.droidcam;

import android.util.Log;

public final class AdsLogger {
    public static void logError(String msg) {
        Log.e("Ads", msg);
    }

    public static void logException(String msg, Throwable t) {
        Log.e("Ads", msg, t);
    }
}
