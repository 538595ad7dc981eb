package app.video.mjpeg;

import com.telsavia.droidcam.AppUtils;

public final class DebugLog {
    public static void error(String msg) {
        AppUtils.logError(msg);
    }
}
