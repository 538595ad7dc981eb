package com.telsavia.droidcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telsavia.dc.VideoEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/** Camera, sockets and waiting for the tests; the camera is Robolectric's. */
final class TestSupport {
    /** Adds one camera and returns a handler for it. */
    static CameraHandler camera(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(0, info);
        return new CameraHandler(RuntimeEnvironment.getApplication(), 0);
    }

    /** Camera parameters as the device reports them, e.g. "zoom-supported" "true". */
    static void deviceParameter(CameraHandler handler, String key, String value) {
        if (handler.camera == null) handler.openCamera();
        handler.camera.getParameters().set(key, value);
    }

    /** Starts the camera and then the encoder with the settings; the stream's loopback client. */
    static Socket startStream(CameraHandler camera, VideoEncoder encoder, CameraConfig.Settings settings,
            Handler handler) throws Exception {
        assertEquals(0, camera.start(settings));
        encoder.prepare(settings);
        Socket[] pair = socketPair();
        encoder.start(camera, handler, pair[1]);
        return pair[0];
    }

    /** A connected pair: [0] the client, [1] the server's side. */
    static Socket[] socketPair() throws IOException {
        try (ServerSocket server = new ServerSocket(0)) {
            Socket client = new Socket("127.0.0.1", server.getLocalPort());
            client.setSoTimeout(10000);
            return new Socket[] { client, server.accept() };
        }
    }

    /** An NV21 frame of noise, so JPEG sizes follow the quality. */
    static byte[] frame(int width, int height) {
        byte[] frame = new byte[width * height * 3 / 2];
        new Random(7).nextBytes(frame);
        return frame;
    }

    /** An NV21 frame of one grey. */
    static byte[] gray(int width, int height) {
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        return frame;
    }

    /** Runs the main looper's messages until done, or fails after ten seconds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Gives the camera, while it previews, a frame of its size every interval, as a device would. */
    static final class Feeder extends Thread implements AutoCloseable {
        final Supplier<CameraHandler> camera;
        final long intervalMs;
        final BiFunction<Integer, Integer, byte[]> frames;
        volatile boolean running = true;

        Feeder(Supplier<CameraHandler> camera, long intervalMs, BiFunction<Integer, Integer, byte[]> frames) {
            this.camera = camera;
            this.intervalMs = intervalMs;
            this.frames = frames;
            start();
        }

        @Override
        public void run() {
            byte[] frame = null;
            while (running) {
                CameraHandler handler = camera.get();
                Camera device = handler == null ? null : handler.camera;
                if (device != null && handler.previewing) {
                    int size = handler.previewWidth * handler.previewHeight * 3 / 2;
                    if (frame == null || frame.length != size) {
                        frame = frames.apply(handler.previewWidth, handler.previewHeight);
                    }
                    shadowOf(device).invokePreviewCallback(frame);
                }
                try {
                    sleep(intervalMs);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        @Override
        public void close() throws InterruptedException {
            running = false;
            join();
        }
    }

    static byte[] readFully(InputStream in, int len) throws IOException {
        byte[] b = new byte[len];
        for (int off = 0; off < len; ) {
            int r = in.read(b, off, len - off);
            if (r < 0) throw new IOException("end of stream after " + off);
            off += r;
        }
        return b;
    }

    /** Reads up to and including the blank line that ends HTTP headers. */
    static String readHeaders(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (!out.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n")) {
            int c = in.read();
            if (c < 0) throw new IOException("end of stream in headers");
            out.write(c);
        }
        return out.toString(StandardCharsets.US_ASCII);
    }

    static int contentLength(String headers) {
        return Integer.parseInt(headers.replaceAll("(?s).*Content-Length: (\\d+).*", "$1"));
    }

    /** Reads a raw stream's frame: a little-endian length, then the JPEG. */
    static byte[] readRawFrame(InputStream in) throws IOException {
        byte[] len = readFully(in, 4);
        return readFully(in, (len[0] & 255) | (len[1] & 255) << 8 | (len[2] & 255) << 16 | (len[3] & 255) << 24);
    }

    /** A handler on the main looper that keeps what it was sent. */
    static final class RecordingHandler extends Handler {
        final List<Message> messages = new CopyOnWriteArrayList<>();

        RecordingHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            Message copy = new Message();
            copy.copyFrom(msg);
            messages.add(copy);
        }

        boolean received(int what) {
            return messages.stream().anyMatch(m -> m.what == what);
        }
    }
}
