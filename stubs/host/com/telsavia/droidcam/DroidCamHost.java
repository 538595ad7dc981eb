// The start on this machine (host stand-in, run by the README's start command): Robolectric plays
// Android. It starts DroidCamService as Android starts a service, gives it a back camera that
// previews a moving test pattern, the H.264 codec stand-in and the update-server stand-in, and
// runs the main looper so the service's messages are handled, until the time limit
// (-Ddroidcam.seconds, 600 by default) or until it is stopped.
package com.telsavia.droidcam;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.telsavia.droidcam.host.ShadowAvcCodec;
import com.telsavia.droidcam.host.UpdateServerStub;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class DroidCamHost {
    static final long FRAME_MS = 40;

    @Test
    public void serve() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        ShadowAvcCodec.register();

        try (UpdateServerStub updates = new UpdateServerStub(0, System.getProperty("droidcam.latest", "1.0"))) {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putInt("update_port", updates.getPort()).commit();
            Intent intent = new Intent(app, DroidCamService.class)
                    .putExtra("port", Integer.getInteger("droidcam.port", DroidCamService.PORT));
            ServiceController<DroidCamService> controller =
                    Robolectric.buildService(DroidCamService.class, intent).create().startCommand(0, 1);
            DroidCamService service = controller.get();
            System.out.println("DroidCamService serving on port " + service.server.getLocalPort());

            byte[][] frames = new byte[CameraHandler.callbackBufferCount][];
            long end = System.currentTimeMillis() + Long.getLong("droidcam.seconds", 600) * 1000;
            for (int t = 0; System.currentTimeMillis() < end; t++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
                CameraHandler camera = service.cameraHandler;
                if (camera != null && camera.previewing) {
                    int slot = t % frames.length;
                    frames[slot] = testPattern(frames[slot], camera.previewWidth, camera.previewHeight, t);
                    shadowOf(camera.camera).invokePreviewCallback(frames[slot]);
                }
                Thread.sleep(FRAME_MS);
            }
            controller.destroy();
        }
    }

    /** An NV21 frame: a diagonal gradient that moves with t over colours that change across it. */
    static byte[] testPattern(byte[] frame, int width, int height, int t) {
        int ySize = width * height;
        if (frame == null || frame.length != ySize * 3 / 2) frame = new byte[ySize * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                frame[y * width + x] = (byte) (x + y + 4 * t);
            }
        }
        for (int y = 0; y < height / 2; y++) {
            for (int x = 0; x < width / 2; x++) {
                frame[ySize + y * width + 2 * x] = (byte) (x * 510 / width);
                frame[ySize + y * width + 2 * x + 1] = (byte) (y * 510 / height);
            }
        }
        return frame;
    }
}
