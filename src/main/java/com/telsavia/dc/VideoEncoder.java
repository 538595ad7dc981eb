package com.telsavia.dc;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.view.TextureView;

import app.video.mjpeg.EglHelper;

import com.telsavia.droidcam.CameraConfig;
import com.telsavia.droidcam.CameraHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * What both encoders share: the stream's settings, the handler told of its events, the camera and
 * the client's socket; the encoder thread; the preview surface the camera renders into and the EGL
 * helper it draws with; and the TurboJPEG natives of libdcencoder.
 */
public abstract class VideoEncoder {
    static {
        System.loadLibrary("dcencoder");
    }

    public CameraConfig.Settings settings;
    public Handler handler;
    public CameraHandler cameraHandler;
    public Socket socket;

    /** Run status: CameraConfig.STOPPED, READY or RUNNING. */
    public volatile int status = CameraConfig.STOPPED;
    /** Command for the encoder thread: 1 re-attach the preview texture, 3 re-layout, 4 stop. */
    public volatile int pendingCommand;
    public EncoderThread thread;
    /** The client's commands arrive here. */
    public InputStream cmdInput;
    /** The display whose size the preview fits, when one is shown. */
    public TextureView view;
    /** New camera frames in the preview surface not drawn yet. */
    public int pendingFrames;
    /** The frame draw's arguments: whether the display is paused, and the display's texture. */
    public volatile boolean paused;
    public volatile SurfaceTexture previewTexture;

    public PreviewSurface previewSurface;
    public EglHelper glContext;

    /** Sets up one stream; the encoder is READY after it. */
    public void prepare(CameraConfig.Settings settings) throws IOException {
        this.settings = settings;
        glContext = new EglHelper();
        previewSurface = new PreviewSurface(glContext);
    }

    /** Takes the camera, handler and client and makes the encoder thread; subclasses start it. */
    public void start(CameraHandler cameraHandler, Handler handler, Socket socket) {
        this.cameraHandler = cameraHandler;
        this.handler = handler;
        this.socket = socket;
        thread = new EncoderThread();
    }

    /** The encoder thread's body. */
    public abstract void run();

    public abstract void stopEncoding();

    /** Stops the stream and frees all it holds. */
    public abstract void release();

    /** Counts one new frame, or, once the newest frame is drawn, clears the count. */
    public synchronized void setFramePending(boolean requested) {
        pendingFrames = requested ? pendingFrames + 1 : 0;
    }

    public final void releaseEgl(PreviewSurface surface, EglHelper egl) {
        surface.release();
        egl.release();
    }

    /** Turns a client's control command into a message to the handler. */
    public void handleCommand(String command) {
        if (!command.startsWith("CMD /v1/ctl?")) {
            return;
        }
        // Tested in this order, so the first match decides.
        if (command.contains("8")) {
            handler.sendEmptyMessage(13);
        } else if (command.contains("6")) {
            handler.sendEmptyMessage(11);
        } else if (command.contains("7")) {
            handler.sendEmptyMessage(12);
        } else if (command.contains("9")) {
            handler.sendEmptyMessage(14);
        } else if (command.contains("?1")) {
            handler.obtainMessage(10, 0, 0).sendToTarget();
        } else if (command.contains("?2")) {
            handler.obtainMessage(10, 1, 0).sendToTarget();
        } else if (command.contains("?3=")) {
            String wb = command.substring(command.indexOf("?3=") + 3);
            handler.obtainMessage(9, CameraHandler.parseWhiteBalance(wb), 0).sendToTarget();
        }
    }

    /** The encoder thread; frames the camera renders into the preview surface count as new. */
    public class EncoderThread extends Thread implements SurfaceTexture.OnFrameAvailableListener {
        @Override
        public void run() {
            VideoEncoder.this.run();
        }

        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            setFramePending(true);
        }
    }

    /** Prepares a JPEG encoder for NV21 frames of this size; 0 on success. */
    public native int EncoderInit(int width, int height);

    /** Compresses one frame into jpeg at this quality, with the overlay text when overlay is 1; its length. */
    public native int EncoderDoIt(byte[] frame, byte[] jpeg, int quality, int overlay);

    public native void EncoderFinish();

    public native void SetOverlayText(byte[] text);
}
