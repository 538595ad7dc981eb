/*
 * Streams camera preview frames as JPEG over a socket while keeping an on-screen preview drawn
 * through a GL surface. The camera's preview callback passes each buffer, in a holder taken from
 * freeFrames, to frameQueue. The FrameStreamer thread encodes it with EncoderDoIt, returns the
 * buffer to the camera and the holder to freeFrames, and writes the result either as an HTTP
 * multipart stream or as a binary header followed by length-prefixed frames. Sockets queued by
 * addClient each get one JPEG response after the next encoded frame, and the shared status field
 * ends both the run() loop and the streamer loop. Calls go prepare, then start, then stopEncoding
 * or release.
 */
package com.telsavia.droidcam;

import android.hardware.Camera;
import android.os.Handler;

import com.telsavia.dc.VideoEncoder;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class MjpegVideoEncoder extends VideoEncoder {
    /**
     * Holder that carries one camera callback buffer between the two queues; prepare creates
     * callbackBufferCount of them, so at most that many frames wait for encoding.
     */
    public class FrameBuffer {
        public byte[] frameData;
    }

    /**
     * Set in prepare from the configured quality: maxQuality is that value, minQuality is 6 lower
     * and midQuality 12 lower, so midQuality is the smallest; the streamer's adaptive quality
     * starts at maxQuality.
     */
    public int minQuality, midQuality, maxQuality;
    /**
     * Counts consecutive preview frames dropped because no holder was free; it is reset on each
     * queued frame and by start.
     */
    public int skippedFrames;
    /**
     * Only the multipart stream mode reads this; the binary mode always encodes with overlay flag
     * 0.
     */
    public boolean overlayShown = false;
    public FrameStreamer streamThread;
    /**
     * Sockets waiting for a single JPEG snapshot; the streamer drains them only after an encoded
     * frame, so they wait while no frames arrive.
     */
    public LinkedBlockingQueue<Socket> pendingSockets;
    /**
     * Both queues have capacity callbackBufferCount, equal to the number of holders, and each
     * holder sits in at most one of them, so the offer into frameQueue cannot fail for lack of
     * room.
     */
    public ArrayBlockingQueue<FrameBuffer> freeFrames, frameQueue;

    public void showOverlay(String text) {
        // The text is passed as bytes in the platform default charset.
        SetOverlayText(text.getBytes());
        overlayShown = true;
    }

    public void addClient(Socket socket) {
        pendingSockets.add(socket);
    }

    public final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override public void onPreviewFrame(byte[] data, Camera camera) {
            // Until prepare creates the streamer, or after stopEncoding clears it, each buffer
            // goes straight back to the camera so the camera's buffer supply is not drained.
            if (streamThread == null) {
                camera.addCallbackBuffer(data);
                return;
            }
            FrameBuffer fb = freeFrames.poll();
            if (fb != null) {
                fb.frameData = data;
                frameQueue.offer(fb);
                skippedFrames = 0;
            } else {
                // With every holder in use the frame is dropped and its buffer returned at once;
                // after 256 drops in a row message 5 is sent, and again on each further drop until
                // a frame is queued.
                camera.addCallbackBuffer(data);
                if (++skippedFrames > 256) {
                    AppUtils.logError("too many skipped frames, connection lost?");
                    handler.sendEmptyMessage(5);
                }
            }
        }
    };

    @Override public void run() {
        AppUtils.logInfo("video encoder start");

        try {
            // The streamer writes to this output stream and reads commands from this input stream,
            // so both must be set before streamThread starts below.
            streamThread.outputStream = socket.getOutputStream();
            cmdInput = socket.getInputStream();
        } catch(Exception e) {
            AppUtils.logError("error getting write fd");
            AppUtils.logError(e.toString());
            handler.sendEmptyMessage(256);
            return;
        }
        // A zero preview or output size stops setup with message 256 before any GL state is
        // created.
        if (cameraHandler.previewWidth == 0 || cameraHandler.previewHeight == 0 ||
                settings.width == 0 || settings.height == 0) {
            AppUtils.logError("configured video size is zero. this should not happen");
            handler.sendEmptyMessage(256);
            return;
        }

        if (!glContext.initialize(null, null)) {
            handler.sendEmptyMessage(256);
            return;
        }
        glContext.makeCurrent();

        // From here on, each setup failure releases the EGL objects before sending message 256.
        if (!previewSurface.setup(thread, settings.width, settings.height)) {
            releaseEgl(previewSurface, glContext);
            handler.sendEmptyMessage(256);
            return;
        }
        previewSurface.open();

        glContext.computeViewport(settings.width, settings.height,
                cameraHandler.previewWidth, cameraHandler.previewHeight);
        glContext.applyViewport();

        AppUtils.logInfo("video encoder starting");

        try {
            // Camera output is bound to the preview texture and the frame callback before the
            // streamer starts, so frames reach frameQueue once it runs.
            cameraHandler.setPreviewTexture(previewSurface.getSurfaceTexture());
            cameraHandler.setPreviewCallback(previewCallback);
            streamThread.start();
        } catch(Exception e) {
            AppUtils.logError(e.toString());
            releaseEgl(previewSurface, glContext);
            handler.sendEmptyMessage(256);
            return;
        }

        status = CameraConfig.RUNNING;
        handler.sendEmptyMessage(196);

        while (status == CameraConfig.RUNNING) {
            // pendingCommand is read once into a local, and the field is cleared only while it still
            // holds that command, so a value written by another thread during handling is kept.
            int cmd = pendingCommand;
            if (cmd != 0) {
                // Command 3 recomputes the alternate viewport from the current view size; command
                // 1 first rebinds the preview texture and callback, then does the same; any
                // nonzero command then applies the alternate viewport.
                if (cmd == 3) {
                    glContext.computeAltViewport(cameraHandler.previewWidth, cameraHandler.previewHeight,
                            view.getWidth(), view.getHeight());
                } else if (cmd == 1) {
                    try {
                        cameraHandler.setPreviewTexture(previewSurface.getSurfaceTexture());
                        cameraHandler.setPreviewCallback(previewCallback);
                    } catch(Exception e) {
                        AppUtils.logError(e.toString());
                        // A binding failure sends message 256 after 512 ms and leaves the loop,
                        // which then releases EGL and sets status to STOPPED.
                        handler.sendEmptyMessageDelayed(256, 512);
                        break;
                    }
                    glContext.computeAltViewport(cameraHandler.previewWidth, cameraHandler.previewHeight,
                            view.getWidth(), view.getHeight());
                }
                glContext.applyAltViewport();
                if (pendingCommand == cmd) pendingCommand = 0;
            }
            if (pendingFrames > 0) {
                try {
                    previewSurface.updatePreview(paused, previewTexture);
                } catch (Exception e) {
                    AppUtils.logError("preview update failed");
                    AppUtils.logError(e.toString());
                    handler.sendEmptyMessage(256);
                    break;
                }
                setFramePending(false);
            }
            try {
                // The loop waits 40 ms while the display is shown and has a surface, otherwise
                // 500 ms.
                Thread.sleep(!paused && glContext.hasTextureSurface() ? 40 : 500);
            } catch (Exception e) {
                // An interrupt from stopEncoding lands here and ends the loop.
                break;
            }
        }

        releaseEgl(previewSurface, glContext);
        AppUtils.logInfo("video encoder end");
        // Setting STOPPED here also ends the streamer loop, which checks status on each pass.
        status = CameraConfig.STOPPED;
    }

    @Override public void prepare(CameraConfig.Settings s) throws IOException {
        super.prepare(s);

        // A nonzero result from EncoderInit counts as failure; status is left as it was and no
        // queues are created.
        if (EncoderInit(s.width, s.height) != 0)
            throw new IOException("encoder init failed");

        pendingSockets = new LinkedBlockingQueue<>();

        streamThread = new FrameStreamer();
        streamThread.outputStream = null;
        freeFrames = new ArrayBlockingQueue<>(CameraHandler.callbackBufferCount);
        frameQueue = new ArrayBlockingQueue<>(CameraHandler.callbackBufferCount);

        for (int i = 0; i < CameraHandler.callbackBufferCount; i++)
            freeFrames.offer(new FrameBuffer());
        maxQuality = s.quality;
        minQuality = s.quality - 6;
        midQuality = s.quality - 12;
        status = CameraConfig.READY;
        AppUtils.logInfo("tj encoder ready");
    }

    @Override public void stopEncoding() {
        // Status is set first so both loops stop at their next check; each thread is then
        // interrupted and joined for at most 96 ms, and clearing streamThread makes the preview
        // callback return buffers directly again.
        status = CameraConfig.STOPPED;
        if (streamThread != null) {
            try { streamThread.interrupt(); streamThread.join(96);
            } catch(Exception ignored) {}
            streamThread = null;
        }
        if (thread != null) {
            thread.interrupt();
            try { thread.join(96);
            } catch(Exception ignored) {}
            thread = null;
        }
    }

    @Override public void start(CameraHandler chandler, Handler phandler, Socket s) {
        super.start(chandler, phandler, s);
        skippedFrames = 0;
        // The JPEG buffer holds twice the pixel count: for 640x480, 460800 + 153600 = 614400
        // bytes; prepare must have run, since streamThread is created there.
        int buffersize = settings.width*settings.height*3/2 + settings.width*settings.height/2;
        streamThread.jpegBuffer = new byte[buffersize];
        // The buffer must exist before the worker thread starts, because run() starts the streamer
        // that writes into it.
        thread.start();
    }

    @Override public void release() {
        // Threads are stopped before the native encoder is finished; an encode still running
        // after the 96 ms joins holds the native lock, so EncoderFinish waits for it.
        stopEncoding();
        releaseEgl(previewSurface, glContext);
        EncoderFinish();
        // The queues exist only after prepare, hence the null check.
        if (freeFrames != null) {
            freeFrames.clear();
            frameQueue.clear();
        }
        if (socket != null) {
            SocketUtil.close(socket);
            socket = null;
        }
    }

    public class FrameStreamer extends Thread {
        public byte jpegBuffer[];
        public OutputStream outputStream;

        public FrameStreamer() {}

        /**
         * Sends one complete HTTP response holding the latest encoded frame from jpegBuffer, with
         * filesize as the Content-Length text and a timestamped attachment filename, then closes
         * the socket; a failure closes it too.
         */
        public void sendJpeg(Socket aSocket, String filesize, int len) {
            String tsuffix = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
            String filename = String.format("%s.jpg", tsuffix);
            try {
                OutputStream os = aSocket.getOutputStream();
                os.write(("HTTP/1.1 200 OK\r\n" +
                          "Access-Control-Allow-Origin: *\r\n" +
                          "Access-Control-Allow-Methods: GET\r\n" +
                          "Content-Type: image/jpeg\r\n" +
                          "Connection: Close\r\n" +
                          "Expires: 0\r\n" +
                          "Vary: *\r\n" +
                          "Cache-Control: no-store, must-revalidate\r\n" +
                          "Content-Length: "
                         ).getBytes());
                os.write(filesize.getBytes());

                os.write(("\r\nContent-Disposition: attachment; "
                        + "filename=droidcam-"
                        ).getBytes());
                os.write(filename.getBytes());
                os.write(("\r\n\r\n").getBytes());

                os.write(jpegBuffer, 0, len);
                aSocket.close();
            } catch (Exception ea) {
                AppUtils.logError("error sending JPG frame");
                AppUtils.logError(ea.toString());
                SocketUtil.close(aSocket);
            }
        }

        @Override
        public void run() {
            // Quality starts at maxQuality, and tm marks the start of the current two-second
            // measuring window.
            int quality = maxQuality;
            long tm = System.nanoTime(), tm2;
            int overlayFlag;
            int frWriteFailed;

            try {
                if (settings.streamMode == 1) {
                    outputStream.write(("HTTP/1.1 200 OK\r\n" +
                                        "Content-Type: multipart/x-mixed-replace;boundary=--dcmjpeg\r\n" +
                                        "Connection: Keep-Alive\r\n" +
                                        "Expires: 0\r\n" +
                                        "Vary: *\r\n" +
                                        "Cache-Control: no-store, must-revalidate\r\n" +
                                        "Access-Control-Allow-Origin: *\r\n" +
                                        "Access-Control-Allow-Methods: GET\r\n" +
                                        "\r\n"
                                      ).getBytes());
                    // The overlay flag is read once here, so the multipart stream uses the overlay
                    // pendingCommand at start time for its whole life.
                    overlayFlag = overlayShown ? 1 : 0;
                } else {
                    // The binary header is width and height as 16-bit big-endian, one format byte,
                    // then fps as 32-bit little-endian; OutputStream.write keeps only the low 8
                    // bits, so width 640 goes out as 0x02 then 0x80.
                    outputStream.write(settings.width >> 8);
                    outputStream.write(settings.width);

                    outputStream.write(settings.height >> 8);
                    outputStream.write(settings.height);

                    outputStream.write(settings.format);

                    outputStream.write(settings.fps);
                    outputStream.write(settings.fps >> 8);
                    outputStream.write(settings.fps >> 16);
                    outputStream.write(settings.fps >> 24);
                    overlayFlag = 0;
                }
                frWriteFailed = 0;
            } catch(Exception e) {
                AppUtils.logError("error writing header");
                AppUtils.logError(e.toString());
                // A header failure marks the write as failed, so the loop below sends message 5
                // and ends on its first pass.
                frWriteFailed = 1;
                overlayFlag = 0;
            }
            // The loop below ends unless status is RUNNING, which run() sets only after starting
            // this thread; without this pause the first check could still see READY and end the
            // stream at once.
            try { sleep(50); } catch(InterruptedException ignored) {}

            AppUtils.logInfo("video stream starting");

            String filesize = null;
            int frCount = 0, skipInterval = 0, frIgnore = 0, frSend = 0;
            for(;;) {
                if (status != CameraConfig.RUNNING) break;
                if (frWriteFailed != 0) {
                    handler.sendEmptyMessage(5);
                    break;
                }
                FrameBuffer fb = frameQueue.poll();
                if (fb != null) {
                    frCount++;
                    // A frame is dropped when adaptive skipping is on and frCount is a multiple of
                    // skipInterval, or when it is even-numbered under halfRate; dropped frames
                    // still return their buffer and holder.
                    if ((settings.adaptive && skipInterval > 0 && frCount % skipInterval == 0)
                        || (settings.halfRate && frCount % 2 == 0)) {
                        frIgnore++;
                        if (cameraHandler != null) {
                            cameraHandler.addCallbackBuffer(fb.frameData);
                            freeFrames.offer(fb);
                        }
                        continue;
                    }

                    byte[] frame = fb.frameData;
                    // The camera buffer is handed back only after this call, since EncoderDoIt is
                    // given that same buffer.
                    int len = EncoderDoIt(frame, jpegBuffer, quality, overlayFlag);
                    if (cameraHandler != null) {
                        cameraHandler.addCallbackBuffer(frame);
                        freeFrames.offer(fb);
                    }

                    try {
                        if (settings.streamMode == 1) {
                            filesize = Integer.toString(len);
                            outputStream.write(("--dcmjpeg\r\n" +
                                                "Content-Type: image/jpeg\r\n" +
                                                "Access-Control-Allow-Origin: *\r\n" +
                                                "Access-Control-Allow-Methods: GET\r\n" +
                                                "Content-Length: "
                                              ).getBytes());
                            outputStream.write(filesize.getBytes());
                            outputStream.write(("\r\n\r\n").getBytes());
                        } else {
                            // Binary mode prefixes each frame with its length as 32-bit
                            // little-endian: a 1000-byte frame starts with E8 03 00 00.
                            outputStream.write(len);
                            outputStream.write(len >> 8);
                            outputStream.write(len >> 16);
                            outputStream.write(len >> 24);
                        }

                        outputStream.write(jpegBuffer, 0, len);
                        outputStream.flush();
                        frSend++;
                    } catch(Exception e) {
                        AppUtils.logError("write error");
                        AppUtils.logError(e.toString());
                        // The failure is acted on at the top of the next pass, after the quality
                        // check, snapshots and command read below.
                        frWriteFailed = 1;
                    }

                    // every two seconds, adjust quality and frame skipping to the achieved rate
                    tm2 = System.nanoTime();
                    if (tm2 - tm >= 2*1000000000L) {
                        tm = tm2;

                        // Halving each two-second count with integer shifts gives a per-second
                        // rate of frames handled, whether sent or dropped.
                        int frTotal = (frSend >> 1) + (frIgnore >> 1);
                        // Below 16 per second quality drops 8 while above midQuality; at 22 or
                        // more, or under halfRate, it rises 4 while below maxQuality; otherwise it
                        // drops 4 while above minQuality. Every step is a multiple of 4 from
                        // maxQuality, so it never passes maxQuality and can fall to maxQuality-16.
                        if (!settings.halfRate && frTotal < 16) {
                            if (quality > midQuality) quality -= 8;
                            if (settings.adaptive) skipInterval = 0;
                        } else if (settings.halfRate || frTotal >= 22) {
                            if (quality < maxQuality) quality += 4;
                            // Above 22 per second one frame in skipInterval is dropped: at 30,
                            // 30/8 = 3 drops every third frame; the frTotal > 22 test keeps the
                            // divisor above zero.
                            if (settings.adaptive && frTotal > 22) skipInterval = frTotal / (frTotal-22);
                        } else {
                            if (quality > minQuality) quality -= 4;
                            if (settings.adaptive) skipInterval = 0;
                        }

                        // Resetting frCount also restarts the skip pattern for the next window.
                        frCount = frIgnore = frSend = 0;
                    }

                    // Snapshots must be served before the command read below, which reuses
                    // jpegBuffer as its read buffer and would overwrite the frame.
                    for (;;) {
                        Socket s = pendingSockets.poll();
                        if (s == null) break;
                        filesize = Integer.toString(len);
                        sendJpeg(s, filesize, len);
                    }

                    try {
                        // Checking available() keeps the read from blocking the stream; whatever
                        // bytes one read returns are passed to handleCommand as a single string.
                        if (cmdInput.available() > 0) {
                            int cmdLength = cmdInput.read(jpegBuffer);
                            if (cmdLength > 0)
                                handleCommand(new String(jpegBuffer, 0, cmdLength));
                        }
                    } catch (Exception ef) {
                        AppUtils.logError("Check CMD Error");
                        AppUtils.logError(ef.toString());
                    }
                } else {
                    // With no frame queued the thread polls every 8 ms, and an interrupt ends the
                    // loop.
                    try { sleep(8); } catch(InterruptedException e) { break; }
                }
            }

            AppUtils.logInfo("video stream end");
        }
    }
}
