/*
 * Streams camera preview frames as JPEG images over a socket, either as an HTTP multipart stream
 * or as a binary stream with length prefixes, and answers queued snapshot clients with one JPEG
 * each. The calls run in order: init sets up the native encoder and buffer pools, startEncoder
 * sizes the encode buffer and starts the encoder thread, and runEncoder prepares the GL renderer,
 * hands the camera its texture and callback, starts the stream thread, then loops on commands and
 * preview updates. The camera callback passes filled buffers through encodedQueue to the stream
 * thread, which encodes and writes them and returns them to the camera and to freeQueue. The
 * shared state field ends both loops, and stopThreads and release tear everything down.
 */
package app.video.mjpeg;

import android.hardware.Camera;
import android.os.Handler;

import com.telsavia.dc.VideoEncoder;
import com.telsavia.droidcam.SocketUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class MjpegEncoder extends VideoEncoder {
    public StreamThread streamThread;
    public LinkedBlockingQueue<Socket> pendingSockets;

    public ArrayBlockingQueue<FrameBuffer> freeQueue;
    public ArrayBlockingQueue<FrameBuffer> encodedQueue;

    public int skippedFrames;
    public int quality, floorQuality, minQuality;

    public boolean overlayActive = false;
    /**
     * Wrapper that carries a camera buffer from the preview callback to the stream thread; init
     * creates exactly BUFFER_COUNT of them, which move between freeQueue and encodedQueue.
     */
    public class FrameBuffer {
        public byte[] data;
    }

    /**
     * Runs for each camera preview frame. A frame is queued only if a free wrapper exists.
     * Otherwise the buffer goes straight back to the camera so the camera keeps producing frames,
     * and the frame is dropped.
     */
    public final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] bytes, Camera camera) {
            // Before init and after stopThreads there is no consumer, so the buffer is returned at
            // once.
            if (streamThread == null) {
                camera.addCallbackBuffer(bytes);
                return;
            }

            FrameBuffer frame = freeQueue.poll();
            if (frame != null) {
                frame.data = bytes;
                encodedQueue.offer(frame);
                // skippedFrames counts consecutive drops only, so any frame that is queued resets
                // it.
                skippedFrames = 0;
            } else {
                camera.addCallbackBuffer(bytes);
                // An empty free pool means the stream thread has not returned buffers. After more
                // than 256 drops in a row, status 5 is posted, and again for each further drop
                // until a frame gets through.
                if (++skippedFrames > 256) {
                    Log.e("too many skipped frames, connection lost?");
                    statusHandler.sendEmptyMessage(5);
                }
            }
        }
    };

    /**
     * The socket waits until the stream thread has written its next encoded frame. It then
     * receives that frame as a single JPEG response and is closed.
     */
    public void addClient(Socket sock) {
        pendingSockets.add(sock);
    }
    
    /**
     * drawOverlay is read from overlayActive only once, when the protocol 1 header is written.
     * Setting the flag after the stream starts does not change overlay drawing for that stream.
     */
    public void showOverlay(String text) {
        SetOverlayText(text.getBytes());
        overlayActive = true;
    }

    @Override
    public void init(EncoderState.EncoderConfig config) throws IOException
    {
        super.init(config);
        // A nonzero result from EncoderInit is a failure. The pools and threads below are then
        // never created, and the fields keep their old values.
        if (0 != EncoderInit(config.width, config.height)) {
            throw new IOException("encoder init failed");
        }
        pendingSockets = new LinkedBlockingQueue<>();
        streamThread = new StreamThread();
        streamThread.output = null;
        freeQueue = new ArrayBlockingQueue<>(CameraHolder.BUFFER_COUNT);
        encodedQueue = new ArrayBlockingQueue<>(CameraHolder.BUFFER_COUNT);
        for (int i=0; i<CameraHolder.BUFFER_COUNT; ++i) {
            freeQueue.offer(new FrameBuffer());
        }

        quality = config.quality;
        // Quality may be lowered adaptively. With quality 80, minQuality is 74 and floorQuality is
        // 68.
        minQuality = quality - 6;
        floorQuality = quality - 12;

        state = EncoderState.READY;
        Log.i("tj encoder ready");
    }

    @Override
    public void stopThreads() {
        // State is set first so that both loops, which test it on every pass, stop. The interrupts
        // then wake any sleep, and each join waits at most 96 ms.
        state = EncoderState.STOPPED;
        if (streamThread != null) {
            try {
                streamThread.interrupt();
                streamThread.join(96);
            } catch (Exception e) {}
            streamThread = null;
        }
        if (encoderThread != null) {
            encoderThread.interrupt();
            try {
                encoderThread.join(96);
            } catch (Exception e) {}
            encoderThread = null;
        }
    }

    @Override
    public void startEncoder(CameraHolder cam, Handler statusHandler, Socket sock) {
        super.startEncoder(cam, statusHandler, sock);
        skippedFrames = 0;

        // The buffer holds twice the pixel count. For 640x480 that is 307200 + 153600 + 153600 =
        // 614400 bytes. Encoded JPEGs and command input both use it.
        int frameSize = config.width * config.height;
        frameSize += frameSize / 2 + frameSize / 2;
        streamThread.encodeBuffer = new byte[frameSize];

        // the stream thread is started by runEncoder
        encoderThread.start();
    }

    @Override
    public void runEncoder()
    {
        Log.i("video encoder start");
        try {
            // The same socket carries the outgoing stream and the incoming commands that the
            // stream thread reads.
            streamThread.output = socket.getOutputStream();
            cmdInput  = socket.getInputStream();
        } catch (Exception e) {
            Log.e("error getting write fd");
            Log.e(e.toString());
            statusHandler.sendEmptyMessage(256);
            return;
        }

        // Both the camera preview size and the configured size are used for the viewport below, so
        // a zero in either stops the encoder before any GL work.
        if (cameraHolder.previewWidth == 0 || cameraHolder.previewHeight == 0 ||
                config.width == 0 || config.height == 0) {
            Log.e("configured video size is zero. this should not happen");
            statusHandler.sendEmptyMessage(256);
            return;
        }

        if (!glContext.initialize(null, null)) {
            statusHandler.sendEmptyMessage(256);
            return;
        }

        glContext.makeCurrent();

        // After a failed setup the GL context has been initialized, so it is released before the
        // failure status is posted.
        if (!textureRenderer.setup(encoderThread, config.width, config.height)) {
            releaseRenderer(textureRenderer, glContext);
            statusHandler.sendEmptyMessage(256);
            return;
        }

        textureRenderer.prepare();

        glContext.computeViewport(
                    config.width, config.height,
                    cameraHolder.previewWidth, cameraHolder.previewHeight);

        glContext.applyViewport();

        Log.i("video encoder starting");
        try {
            // The camera gets its texture and callback before the stream thread starts, so frames
            // can arrive before the state becomes RUNNING. The callback only queues them.
            cameraHolder.setPreviewTexture(textureRenderer.getSurfaceTexture());
            cameraHolder.setPreviewCallback(previewCallback);
            streamThread.start();
        } catch (Exception e) {
            Log.e(e.toString());
            releaseRenderer(textureRenderer, glContext);
            statusHandler.sendEmptyMessage(256);
            return;
        }

        state = EncoderState.RUNNING;
        statusHandler.sendEmptyMessage(196);

        while (state == EncoderState.RUNNING) {
            // pendingCommand is copied once so that the clear below can tell whether another
            // command arrived during the work.
            int command = pendingCommand;
            if (command != 0) {
                // Command 3 only recomputes the alternate viewport from the preview and display
                // sizes. Command 1 first reattaches texture and callback, and if that fails it
                // posts status 256 after 512 ms and leaves the loop.
                if (command == 3)
                    glContext.computeAltViewport(
                            cameraHolder.previewWidth,
                            cameraHolder.previewHeight,
                            displaySurface.getWidth(),
                            displaySurface.getHeight());
                else if (command == 1) {
                    // hand the preview texture and callback to the camera again
                    try {
                        cameraHolder.setPreviewTexture(textureRenderer.getSurfaceTexture());
                        cameraHolder.setPreviewCallback(previewCallback);
                    } catch (Exception e) {
                        Log.e(e.toString());
                        statusHandler.sendEmptyMessageDelayed(256, 512);
                        break;
                    }
                    glContext.computeAltViewport(
                            cameraHolder.previewWidth,
                            cameraHolder.previewHeight,
                            displaySurface.getWidth(),
                            displaySurface.getHeight());
                }
                
                // Both commands end by applying the alternate viewport. pendingCommand is cleared
                // only after the work is done, and only if no new command was posted meanwhile.
                glContext.applyAltViewport();
                if (pendingCommand == command) pendingCommand = 0;
            }

            // When preview frames are pending, the texture is updated and the pending flag
            // cleared. If the update fails, the loop ends and the renderer is released below.
            if (pendingFrames > 0) {
                try {
                    textureRenderer.updatePreview(paused, previewTexture);
                } catch (Exception e) {
                    Log.e("preview update failed");
                    Log.e(e.toString());
                    statusHandler.sendEmptyMessage(256);
                    break;
                }

                setFramePending(false);
            }

            try {
                // Polls every 40 ms while running with a texture surface, and every 500 ms when
                // paused or without one. An interrupt from stopThreads ends the loop.
                Thread.sleep(!paused && glContext.hasTextureSurface() ? 40 : 500);
            } catch (Exception e) {
                break;
            }
        }

        // Every exit from the loop reaches this release, and state ends as STOPPED.
        releaseRenderer(textureRenderer, glContext);

        Log.i("video encoder end");
        state = EncoderState.STOPPED;
    }

    /**
     * Encodes and sends frames on its own thread, so encoding never blocks the camera callback or
     * the GL loop.
     */
    public class StreamThread extends Thread {
        public byte[] encodeBuffer;
        public OutputStream output;

        /**
         * Writes one complete HTTP response holding the current JPEG and closes the client. The
         * filename carries the current local time as yyyyMMdd-HHmmss. A failed write only logs and
         * closes that client.
         */
        public void sendJpeg(Socket client, String len, int size) {
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
            String dateStr = df.format(new Date());
            String filename = String.format("%s.jpg", dateStr);
            String headers =
                    "HTTP/1.1 200 OK\r\n" +
                    "Access-Control-Allow-Origin: *\r\n" +
                    "Access-Control-Allow-Methods: GET\r\n" +
                    "Content-Type: image/jpeg\r\n" +
                    "Connection: Close\r\n" +
                    "Expires: 0\r\n" +
                    "Vary: *\r\n" +
                    "Cache-Control: no-store, must-revalidate\r\n" +
                    "Content-Length: ";
            try {
                OutputStream output = client.getOutputStream();
                output.write(headers.getBytes());
                output.write(len.getBytes());
                output.write("\r\nContent-Disposition: attachment; filename=droidcam-".getBytes());
                output.write(filename.getBytes());
                output.write("\r\n\r\n".getBytes());
                // The first size bytes of encodeBuffer hold the frame just encoded by run.
                output.write(encodeBuffer, 0, size);
                client.close();
            } catch (Exception e) {
                Log.e("error sending JPG frame");
                Log.e(e.toString());
                SocketUtil.close(client);
            }
        }

        @Override
        public void run() {
            int jpegSendQuota = 0, jpegRate = 0, skipCount = 0, counter = 0;
            int drawOverlay = 0;
            boolean reportError = false;
            // Adaptive quality starts at the configured value and is only changed in the
            // two-second windows below.
            int adjustedQuality = quality;
            long lastBitrateTime = System.nanoTime();


            try {
                // protocol 1: HTTP multipart stream
                if (config.protocol == 1) {
                    // Protocol 1 sends one HTTP header with a multipart boundary, and every frame
                    // later is a part.
                    output.write(("HTTP/1.1 200 OK\r\n"+
                             "Content-Type: multipart/x-mixed-replace;boundary=--dcmjpeg\r\n"+
                             "Connection: Keep-Alive\r\n"+
                             "Expires: 0\r\n"+
                             "Vary: *\r\n"+
                             "Cache-Control: no-store, must-revalidate\r\n"+
                             "Access-Control-Allow-Origin: *\r\n"+
                             "Access-Control-Allow-Methods: GET\r\n"+
                             "\r\n")
                               .getBytes());
                    drawOverlay = overlayActive ? 1 : 0;
                }
                else {
                    // Other protocols start with a binary header: width and height as two bytes
                    // each, high byte first, one flag byte, then headerValue as four bytes, low
                    // byte first. OutputStream.write(int) keeps only the low 8 bits.
                    output.write(config.width >> 8);
                    output.write(config.width);
                    output.write(config.height >> 8);
                    output.write(config.height);
                    output.write(config.headerFlags);

                    output.write(config.headerValue);
                    output.write(config.headerValue >> 8);
                    output.write(config.headerValue >> 16);
                    output.write(config.headerValue >> 24);
                }
            }
            catch (Exception e) {
                Log.e("error writing header");
                Log.e(e.toString());
                reportError = true;
            }

            // The loop runs only if state is RUNNING when this pause ends. runEncoder sets it just
            // after starting this thread.
            try { Thread.sleep(50); } catch (InterruptedException e) {}

            Log.i("video stream starting");
            String lenStr = null;
            while (state == EncoderState.RUNNING) {
                // A failed write is reported once with status 5 on the next pass, and the thread
                // then exits.
                if (reportError) {
                    statusHandler.sendEmptyMessage(5);
                    break;
                }
                // poll does not block. With nothing queued, the thread sleeps 8 ms, and an
                // interrupt ends it.
                FrameBuffer frame = encodedQueue.poll();
                if (frame != null) {
                    int len;

                    ++counter;
                    // counter is incremented before the test. With quota 3, frames 3, 6, 9 and so
                    // on in the window are skipped. With halfFrameRate, every even frame is
                    // skipped.
                    if ((config.adaptiveSkip && jpegSendQuota > 0 && (counter % jpegSendQuota == 0)) ||
                            (config.halfFrameRate && counter%2 == 0)) {

                        ++skipCount;
                        // this frame is skipped. return the frame to pool
                        if (cameraHolder != null) {
                            cameraHolder.addCallbackBuffer(frame.data);
                            freeQueue.offer(frame);
                        }
                        continue;
                    }

                    // EncoderDoIt writes the JPEG into encodeBuffer and returns its byte length.
                    len = EncoderDoIt(frame.data, encodeBuffer, adjustedQuality, drawOverlay);

                    if (cameraHolder != null) {
                        // The camera buffer can be returned right after encoding, because the JPEG
                        // now lives in encodeBuffer.
                        cameraHolder.addCallbackBuffer(frame.data);
                        freeQueue.offer(frame);
                    }

                    try {
                        if (config.protocol == 1) {
                            lenStr = Integer.toString(len);
                            output.write(("--dcmjpeg\r\n" +
                                    "Content-Type: image/jpeg\r\n" +
                                    "Access-Control-Allow-Origin: *\r\n" +
                                    "Access-Control-Allow-Methods: GET\r\n" +
                                    "Content-Length: ").getBytes());
                            output.write(lenStr.getBytes());
                            output.write("\r\n\r\n".getBytes());
                        }
                        else {
                            // In binary mode each frame is its four-byte length, low byte first,
                            // followed by the JPEG bytes.
                            output.write(len);
                            output.write(len >> 8);
                            output.write(len >> 16);
                            output.write(len >> 24);
                        }
                        output.write(encodeBuffer, 0, len);
                        output.flush();
                        ++jpegRate;
                    }
                    catch (Exception e) {
                        Log.e("write error");
                        Log.e(e.toString());
                        reportError = true;
                    }

                    long now = System.nanoTime();
                    long delta = now - lastBitrateTime;
                    if (delta >= 2000_000_000L) { // every two seconds
                        // Halving each two-second count gives a rate per second. For example, 50
                        // sent and 10 skipped give 25 + 5 = 30.
                        int combinedRate = (jpegRate >> 1) + (skipCount >> 1);

                        // At 22 or more per second, or with halfFrameRate, quality rises by 4
                        // while it is below the configured value. At 30, the quota becomes 30 /
                        // (30 - 22) = 3, so one frame in three is skipped.
                        if (config.halfFrameRate || combinedRate >= 22) {
                            if (adjustedQuality < quality) {
                                adjustedQuality += 4;
                            }
                            if (config.adaptiveSkip && combinedRate > 22) {
                                jpegSendQuota = combinedRate / (combinedRate - 22);
                            }
                        }
                        else if (combinedRate < 16) {
                            // Below 16 per second, quality drops by 8 while it is above
                            // floorQuality. Because the check comes first, it can end below the
                            // floor: with floor 68, 72 becomes 64. Skipping is turned off.
                            if (adjustedQuality > floorQuality) {
                                adjustedQuality -= 8;
                            }
                            if (config.adaptiveSkip) {
                                jpegSendQuota = 0;
                            }
                        }
                        else {
                            // Between 16 and 21 per second, quality drops by 4 while it is above
                            // minQuality, and skipping is turned off.
                            if (adjustedQuality > minQuality) {
                                adjustedQuality -= 4;
                            }
                            if (config.adaptiveSkip) {
                                jpegSendQuota = 0;
                            }
                        }

                        // counter is reset too, so quota skipping restarts its count with each
                        // window.
                        jpegRate = skipCount = counter = 0;
                        lastBitrateTime = now;
                    }

                    // Every queued snapshot client is served from the frame just encoded. None
                    // waits for a later frame.
                    while (true) {
                        Socket client = pendingSockets.poll();
                        if (client == null)
                            break;

                        lenStr = Integer.toString(len);

                        sendJpeg(client, lenStr, len);
                    }

                    try {
                        // Commands are read without blocking, and only after a frame is sent. The
                        // read reuses encodeBuffer, whose JPEG has already been written to every
                        // receiver.
                        if (cmdInput.available() > 0) {
                            int r = cmdInput.read(encodeBuffer);
                            if (r > 0) handleCommand(new String(encodeBuffer, 0, r));
                        }
                    } catch (Exception e) {
                        Log.e("Check CMD Error");
                        Log.e(e.toString());
                    }
                }
                else {
                    try { Thread.sleep(8); }
                    catch (InterruptedException e) { break; } 
                }
            }

            Log.i("video stream end");
        }
    }

    @Override
    public void release() {
        // Threads are stopped before the renderer and native encoder are freed; an encode call
        // still running after the 96 ms joins holds the native lock, so EncoderFinish waits for it.
        stopThreads();
        releaseRenderer(textureRenderer, glContext);
        EncoderFinish();
        // The pools exist only after a successful init, so release is also valid before init or
        // after a failed init.
        if (freeQueue != null) {
            freeQueue.clear();
            encodedQueue.clear();
        }
        if (socket != null) {
            SocketUtil.close(socket);
            socket = null;
        }
    }
}
