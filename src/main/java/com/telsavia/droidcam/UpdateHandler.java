package com.telsavia.droidcam;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The service's handler on the main looper: the update timer (0, 1), the stream's events (196
 * running, 5 error or lost client, 256 encoder ended) and the client's camera controls (9 to 14).
 */
public class UpdateHandler extends Handler {
    /** Zoom steps per zoom command. */
    static final int ZOOM_STEP = 2;

    final DroidCamService service;

    public UpdateHandler(DroidCamService service) {
        super(Looper.getMainLooper());
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        CameraHandler camera = service.cameraHandler;
        CameraConfig.Settings settings = service.settings;
        switch (msg.what) {
            case 0:
            case 1:
                service.scheduleUpdateCheck();
                return;
            case 196:
                AppUtils.logInfo("stream running");
                break;
            case 5:
                if (service.encoder != null) service.encoder.stopEncoding();
                service.releaseStream();
                break;
            case 256:
                service.releaseStream();
                break;
            case 9:
                if (camera != null) camera.setWhiteBalance(msg.arg1, settings);
                return;
            case 10:
                if (camera != null) camera.setAutoExposureLock(msg.arg1, settings);
                return;
            case 11:
            case 12:
                if (camera != null) camera.adjustZoom(ZOOM_STEP, msg.what == 11, settings);
                return;
            case 13:
                if (camera != null) camera.autoFocus(settings);
                return;
            case 14:
                if (camera != null) camera.toggleFlash(settings);
                return;
            default:
                return;
        }
        service.incrementCounter(msg.what, 1);
    }
}
