package com.telsavia.droidcam;

public final class DebugLog {
    public static void log(String msg) {
        AppUtils.logInfo(msg);
    }
}
