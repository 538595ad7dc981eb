package app.messaging;

import android.os.Handler;
import android.os.Looper;

public final class ThreadUtils {
    /** Runs the task later on the main thread. */
    public static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
