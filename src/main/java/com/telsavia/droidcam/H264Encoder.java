/*
 * Encodes the camera preview to H.264 and streams it out. The encoder thread draws each camera
 * frame with GL onto the codec's input surface, while a separate StreamWriter thread takes encoded
 * buffers off the codec and writes them to the socket, or to /dev/null when there is no socket.
 * Calls must come in order: prepare creates the codec, the input surface and the writer; start
 * allocates the shared header buffer and launches the encoder thread; run starts the codec and the
 * writer. Both threads loop while status is RUNNING. They share the codec and status, and take
 * requests through pendingCommand and paramQueue.
 */
package com.telsavia.droidcam;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.view.Surface;

import com.telsavia.dc.VideoEncoder;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

public class H264Encoder extends VideoEncoder {
    /**
     * Created and configured in prepare, started in run and released at the end of run. The writer
     * thread reads from it while the encoder thread feeds it.
     */
    public MediaCodec codec;
    public StreamWriter writer;
    /**
     * Surface made by the codec; run hands it to glContext so that GL rendering becomes the
     * codec's input.
     */
    public Surface inputSurface;

    /**
     * Parameter changes from other threads. The encoder loop applies at most one per pass, and
     * only when no frame is pending.
     */
    public LinkedBlockingQueue<Bundle> paramQueue = null;

    /**
     * Drains the codec's output: it writes one 9-byte stream header, then each encoded buffer as a
     * length-prefixed record, and between frames it checks the socket for incoming text commands.
     */
    public class StreamWriter extends Thread {
        public FileDescriptor fileDescriptor;
        public ParcelFileDescriptor pfd;
        public FileOutputStream outputStream;
        /**
         * 64-byte direct buffer allocated in start. It is reused for the stream header, each
         * frame's length prefix and incoming command bytes.
         */
        public ByteBuffer headerBuffer;
        public ByteBuffer outputBuffer;

        @Override
        public void run() {
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // Starts at 1 so that a failed header write ends the loop on its first pass, after
            // posting message 5.
            int error = 1;

            // stream header: big-endian width and height, rotation, little-endian session id
            headerBuffer.clear();
            // Example: width 1280 (0x0500) is written as 0x05 then 0x00, and sessionId 0x01020304
            // is written as 04 03 02 01.
            headerBuffer.put((byte) ((settings.width >> 8) & 0xFF));
            headerBuffer.put((byte) (settings.width & 0xFF));
            headerBuffer.put((byte) ((settings.height >> 8) & 0xFF));
            headerBuffer.put((byte) (settings.height & 0xFF));
            headerBuffer.put((byte) (settings.rotation & 0xFF));
            headerBuffer.put((byte) (settings.sessionId & 0xFF));
            headerBuffer.put((byte) ((settings.sessionId >> 8) & 0xFF));
            headerBuffer.put((byte) ((settings.sessionId >> 16) & 0xFF));
            headerBuffer.put((byte) ((settings.sessionId >> 24) & 0xFF));
            headerBuffer.flip();

            try {
                writeFully(fileDescriptor, headerBuffer, 9);
                error = 0;
            } catch (Exception e) {
                AppUtils.logError("error writing header");
                AppUtils.logError(e.toString());
            }

            AppUtils.logInfo("video stream starting");

            // Ends when another thread sets status away from RUNNING, as run's cleanup and release
            // both do.
            while (status == CameraConfig.RUNNING) {
                if (error != 0) {
                    handler.sendEmptyMessage(5);
                    break;
                }

                int idx;

                try {
                    // Waits up to 100 ms. Negative results, such as a timeout or a format or
                    // buffer notice, are skipped by the check below.
                    idx = codec.dequeueOutputBuffer(bufferInfo, 100000);
                } catch (Exception e) {
                    AppUtils.logError("video encoder: failed to get buffer info");
                    AppUtils.logError(e.toString());
                    error = 1;
                    continue;
                }

                if (idx < 0)
                    continue;

                // The end-of-stream buffer follows stopEncoding's signalEndOfInputStream. Its data
                // is not written.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    AppUtils.logError("video EOS reached");
                    handler.sendEmptyMessageDelayed(256, 512);
                    break;
                }

                try {
                    outputBuffer = codec.getOutputBuffer(idx);
                } catch (Exception e) {
                    AppUtils.logError("video encoder: failed to get buffer");
                    AppUtils.logError(e.toString());
                    error = 1;
                    continue;
                }

                // each frame is sent as a little-endian length followed by the frame data
                headerBuffer.clear();
                // Example: a 1000-byte frame (0x3E8) gets the prefix E8 03 00 00.
                int frameSize = bufferInfo.size;
                headerBuffer.put((byte) (frameSize & 0xFF));
                headerBuffer.put((byte) ((frameSize >> 8) & 0xFF));
                headerBuffer.put((byte) ((frameSize >> 16) & 0xFF));
                headerBuffer.put((byte) ((frameSize >> 24) & 0xFF));
                headerBuffer.flip();

                try {
                    writeFully(fileDescriptor, headerBuffer, 4);
                    // writeFully takes the bytes from the codec buffer's current position and
                    // advances that position as the bytes are written.
                    writeFully(fileDescriptor, outputBuffer, frameSize);
                } catch (Exception e) {
                    AppUtils.logError("write error");
                    AppUtils.logError(e.toString());
                    handler.sendEmptyMessage(5);
                    handler.sendEmptyMessageDelayed(256, 256);
                    // The buffer is still released below; the loop then exits at the top of the
                    // next pass.
                    error = 1;
                }

                try {
                    // Returns the buffer to the codec. Without this the encoder runs out of output
                    // buffers and stalls.
                    codec.releaseOutputBuffer(idx, false);
                } catch (Exception e) {
                    AppUtils.logError("video encoder: failed to release buffer");
                    AppUtils.logError(e.toString());
                    error = 1;
                }

                try {
                    if (cmdInput.available() > 0){
                        headerBuffer.clear();
                        // Reads at most 64 bytes, the buffer's capacity, straight from the socket
                        // descriptor. The bytes are decoded as ASCII and passed on as one command
                        // string.
                        int r = Os.read(fileDescriptor, headerBuffer);
                        if (r > 0){
                            headerBuffer.flip();
                            handleCommand(StandardCharsets.US_ASCII.decode(headerBuffer).toString());
                        }
                    }
                } catch (Exception e) {
                    AppUtils.logError("Check CMD Error");
                    AppUtils.logError(e.toString());
                }
            }

            try {
                // pfd is set when a socket was used, and outputStream when /dev/null was used.
                if (pfd != null) pfd.close();
                if (outputStream != null) outputStream.close();
            } catch (Exception e) {

            }

            AppUtils.logInfo("video stream end");
        }

    }

    @Override
    public void stopEncoding() {
        try {
            // Valid for surface input. Later frames end with an end-of-stream output buffer, which
            // the writer sees.
            codec.signalEndOfInputStream();
        } catch (Exception e) {
        }
        // Command 4 makes the encoder loop sleep 50 ms and then exit, so the writer can drain the
        // end-of-stream buffer.
        pendingCommand = 4;
    }

    /**
     * The setting is multiplied by 1000: for example 4000 becomes 4000000. The change is queued so
     * that the encoder thread, not the caller, calls setParameters.
     */
    public void updateBitrate() {
        Bundle bitrate = new Bundle(1);
        bitrate.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE,
                settings.bitrate * 1000);
        paramQueue.offer(bitrate);
    }

    /**
     * Builds the AVC format used by both configure attempts in prepare; the profile and level are
     * added only to the first attempt.
     */
    public final MediaFormat createFormat(CameraConfig.Settings settings) {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                settings.width, settings.height);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
        format.setInteger(MediaFormat.KEY_BIT_RATE, settings.bitrate*1000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, settings.fps);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, settings.iFrameInterval);
        // Value in microseconds: the last frame is submitted again after 100 ms without a new one,
        // so output continues while the camera is still.
        format.setInteger(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 100000);
        // Surface color format is needed for the input surface that prepare creates.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                          MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            format.setInteger(MediaFormat.KEY_PRIORITY, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            format.setInteger(MediaFormat.KEY_LATENCY, 0);

        return format;
    }

    @Override
    public void run() {
        AppUtils.logInfo("video encoder start");

        try {
            // Without a socket, output goes to /dev/null so the encoder runs the same way with no
            // client.
            if (socket != null) {
                cmdInput = socket.getInputStream();
                writer.pfd = ParcelFileDescriptor.fromSocket(socket);
                writer.fileDescriptor = writer.pfd.getFileDescriptor();
            } else {
                writer.outputStream = new FileOutputStream("/dev/null");
                writer.fileDescriptor = writer.outputStream.getFD();
            }
        } catch (Exception e) {
            AppUtils.logError("error getting write fd");
            AppUtils.logError(e.toString());
            handler.sendEmptyMessage(256);
            return;
        }

        // Binds GL to the codec's input surface. This must succeed before anything is drawn.
        if (!glContext.initialize(null, inputSurface)) {
            handler.sendEmptyMessage(256);
            return;
        }

        glContext.makeCurrent();

        if (!previewSurface.setup(thread, settings.width, settings.height)) {
            releaseEgl(previewSurface, glContext);
            handler.sendEmptyMessage(256);
            return;
        }

        // The preview surface builds its program here; its SurfaceTexture is handed to the camera
        // below.
        previewSurface.open();

        // Fits the preview size into the encoded width and height.
        glContext.computeViewport(settings.width, settings.height,
                cameraHandler.previewWidth, cameraHandler.previewHeight);

        glContext.applyViewport();

        AppUtils.logInfo("video encoder starting");

        try {
            codec.start();
            // Set before the writer starts, since the writer's loop runs only while status is
            // RUNNING.
            status = CameraConfig.RUNNING;
            cameraHandler.setPreviewTexture(
                    previewSurface.getSurfaceTexture());
            writer.start();
        } catch (Exception e) {
            AppUtils.logError("video start failed:");
            AppUtils.logError(e.toString());
            releaseEgl(previewSurface, glContext);
            handler.sendEmptyMessage(256);
            return;
        }

        // Message 196 is posted only after the codec, camera texture and writer have all started.
        handler.sendEmptyMessage(196);

        exit:
        while (status == CameraConfig.RUNNING) {
            // Read once, and cleared below only if it is unchanged. A command set by another
            // thread during this pass stays pending for the next pass.
            int cmd = pendingCommand;
            switch (cmd) {
                case 1:
                    try {
                        cameraHandler.setPreviewTexture(
                                previewSurface.getSurfaceTexture());
                    } catch (Exception e) {
                        AppUtils.logError(e.toString());
                        handler.sendEmptyMessageDelayed(256, 512);
                        break exit;
                    }
                    glContext.computeAltViewport(cameraHandler.previewWidth,
                            cameraHandler.previewHeight,view.getWidth(), view.getHeight());
                    break;

                case 3:
                    glContext.computeAltViewport(cameraHandler.previewWidth,
                            cameraHandler.previewHeight, view.getWidth(), view.getHeight());
                    break;

                case 4:
                    try { Thread.sleep(50); } catch (Exception e) {}
                    // Leaves with status still RUNNING, so the stop block below runs codec.stop.
                    break exit;
            }

            if (pendingCommand == cmd) pendingCommand = 0;

            // Frames take priority, then queued parameters; with neither, the thread sleeps 8 ms
            // to avoid spinning.
            if (pendingFrames > 0) {
                previewSurface.updatePreview(paused, previewTexture);
                setFramePending(false);
            } else if (paramQueue.size() > 0) {
                Bundle bundle = paramQueue.poll();
                if (bundle != null) {
                    codec.setParameters(bundle);
                }
            } else {
                try {
                    Thread.sleep(8);
                } catch (InterruptedException e) {
                    // release interrupts this thread to stop it.
                    break;
                }
            }
        }

        // True when the loop ended by a break rather than by another thread changing status.
        if (status == CameraConfig.RUNNING) {
            AppUtils.logInfo("video encoder stopping");
            try {
                // Draws a last pending frame and waits briefly before stopping the codec.
                if (pendingFrames > 0) {
                    previewSurface.updatePreview(paused, previewTexture);
                    try {
                        Thread.yield();
                        Thread.sleep(8);
                    } catch (Exception e) {}
                }
                codec.stop();
            } catch (Exception e) {
                AppUtils.logError(e.toString());
            }
        }

        releaseEgl(previewSurface, glContext);

        AppUtils.logInfo("video encoder end");
        // Setting STOPPED also ends the writer loop if it is still running.
        status = CameraConfig.STOPPED;

        try { codec.release(); } catch (Exception err) {}
    }

    @Override
    public void prepare(CameraConfig.Settings settings) throws IOException {
        super.prepare(settings);

        try {
            codec = MediaCodec.createEncoderByType(
                    MediaFormat.MIMETYPE_VIDEO_AVC);
        } catch (Exception e) {
            throw new IOException("video encoder create failed", e);
        }

        // The result is only logged; configuration goes ahead either way.
        boolean res = codec.getCodecInfo()
                .getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC)
                .getVideoCapabilities()
                .areSizeAndRateSupported(settings.width, settings.height, settings.fps);

        if (!res) {
            AppUtils.logError("warn: video size and fps supported check failed");
        }

        boolean retry = false;
        MediaFormat format = createFormat(settings);
        // The first attempt asks for Baseline profile at level 4. If configure rejects it, a
        // second attempt is made with a plain format.
        format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
        format.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel4);

        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            AppUtils.logError("Error configuring encoder, try again");
            AppUtils.logError(e.toString());
            retry = true;
        }

        // retry without the explicit profile and level
        if (retry) {
            format = createFormat(settings);

            try {
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            } catch (Exception e) {
                // After a second failure the codec is released and nulled before throwing, so
                // callers get an IOException and no codec.
                codec.release();
                codec = null;
                throw new IOException("error configuring video encoder", e);
            }
        }

        paramQueue = new LinkedBlockingQueue<>();
        // Must follow configure and come before codec.start in run.
        inputSurface = codec.createInputSurface();

        writer = new StreamWriter();
        writer.fileDescriptor = null;
        writer.pfd = null;
        writer.outputStream = null;

        status = CameraConfig.READY;
        AppUtils.logInfo("adv encoder ready");
    }

    @Override
    public void start(CameraHandler cameraHandler, Handler callbackHandler, Socket socket) {
        super.start(cameraHandler, callbackHandler, socket);
        // Allocated before the encoder thread starts, because the writer that uses it is started
        // from that thread.
        writer.headerBuffer = ByteBuffer.allocateDirect(64);
        thread.start();
    }

    /**
     * Each Os.write advances the buffer position by the bytes written, and len counts down.
     * Example: writes of 600 and 400 bytes finish a 1000-byte frame. The loop also stops when a
     * write returns zero or less.
     */
    public static void writeFully(FileDescriptor fd, ByteBuffer from, int len)
            throws ErrnoException, InterruptedIOException {
        while (len > 0) {
            int r = Os.write(fd, from);
            if (r <= 0) break;
            len -= r;
        }
    }

    @Override
    public void release() {
        if (thread != null) {
            // Wakes the encoder thread out of its sleep, then waits up to 96 ms for it to finish.
            thread.interrupt();
            try { thread.join(96); } catch (Exception e) {}
            thread = null;
        }

        // Still RUNNING means the encoder thread did not reach its cleanup. The codec is stopped
        // and released here instead, and status is set to STOPPED so the writer loop also ends.
        if (status == CameraConfig.RUNNING) {
            AppUtils.logError("warn: video thread didnt stop clean");
            try { codec.stop(); codec.release();
                if (socket != null)
                    socket.close();
            } catch (Exception e) {}
            status = CameraConfig.STOPPED;
        }

        if (writer != null) {
            try {
                writer.interrupt();
                writer.join(96);
            } catch (Exception e) {}
            writer = null;
        }

        // Runs here as well, since run may not have reached its own releaseEgl.
        releaseEgl(previewSurface, glContext);

        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }

        if (socket != null) {
            SocketUtil.close(socket);
            socket = null;
        }

        // Drops any bitrate changes never applied.
        if (paramQueue != null && !paramQueue.isEmpty())
            paramQueue.clear();
    }
}
