package com.telsavia.droidcam;

import static com.telsavia.droidcam.TestSupport.camera;
import static com.telsavia.droidcam.TestSupport.contentLength;
import static com.telsavia.droidcam.TestSupport.readFully;
import static com.telsavia.droidcam.TestSupport.readHeaders;
import static com.telsavia.droidcam.TestSupport.readRawFrame;
import static com.telsavia.droidcam.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MjpegVideoEncoderTest {
    final TestSupport.RecordingHandler handler = new TestSupport.RecordingHandler();
    final CameraConfig.Settings settings = new CameraConfig.Settings();
    CameraHandler camera;
    MjpegVideoEncoder encoder;
    Socket client;
    InputStream in;

    /** Starts a 320x240 stream on Robolectric's camera, with a loopback client. */
    void start() throws Exception {
        camera = camera(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        settings.width = 320;
        settings.height = 240;
        if (encoder == null) encoder = new MjpegVideoEncoder();
        client = TestSupport.startStream(camera, encoder, settings, handler);
        in = client.getInputStream();
        waitFor(() -> encoder.status == CameraConfig.RUNNING);
    }

    TestSupport.Feeder feed(long intervalMs) {
        return new TestSupport.Feeder(() -> camera, intervalMs, TestSupport::frame);
    }

    @After
    public void release() {
        if (encoder != null) encoder.release();
        if (camera != null) camera.release();
        encoder = null;
        camera = null;
    }

    static BufferedImage decode(byte[] jpeg) throws IOException {
        return ImageIO.read(new ByteArrayInputStream(jpeg));
    }

    byte[] readPart() throws IOException {
        String headers = readHeaders(in);
        assertTrue(headers, headers.startsWith("--dcmjpeg\r\nContent-Type: image/jpeg\r\n"));
        return readFully(in, contentLength(headers));
    }

    @Test
    public void multipartStreamSendsJpegParts() throws Exception {
        settings.streamMode = 1;
        start();
        try (TestSupport.Feeder feeder = feed(30)) {
            String headers = readHeaders(in);
            assertTrue(headers.startsWith("HTTP/1.1 200 OK\r\n"));
            assertTrue(headers.contains("Content-Type: multipart/x-mixed-replace;boundary=--dcmjpeg\r\n"));
            for (int i = 0; i < 2; i++) {
                BufferedImage picture = decode(readPart());
                assertEquals(320, picture.getWidth());
                assertEquals(240, picture.getHeight());
            }
        }
        waitFor(() -> handler.received(196));
    }

    @Test
    public void rawStreamSendsHeaderThenLengthPrefixedJpegs() throws Exception {
        settings.format = 7;
        start();
        try (TestSupport.Feeder feeder = feed(30)) {
            assertArrayEquals(new byte[] { 1, 64, 0, (byte) 240, 7, 30, 0, 0, 0 }, readFully(in, 9));
            BufferedImage picture = decode(readRawFrame(in));
            assertEquals(320, picture.getWidth());
            assertEquals(240, picture.getHeight());
        }
    }

    @Test
    public void snapshotClientGetsOneJpegAndIsClosed() throws Exception {
        start();
        Socket[] shot = TestSupport.socketPair();
        encoder.addClient(shot[1]);
        try (TestSupport.Feeder feeder = feed(30)) {
            InputStream shotIn = shot[0].getInputStream();
            String headers = readHeaders(shotIn);
            assertTrue(headers.contains("Content-Type: image/jpeg\r\n"));
            assertTrue(headers.contains("Content-Disposition: attachment; filename=droidcam-"));
            assertEquals(240, decode(readFully(shotIn, contentLength(headers))).getHeight());
            assertEquals(-1, shotIn.read());
        }
    }

    /** The brightest and darkest luma in the bottom-left corner where the overlay goes. */
    int[] cornerRange(boolean overlay) throws Exception {
        settings.streamMode = 1;
        encoder = new MjpegVideoEncoder();
        if (overlay) encoder.showOverlay("DROIDCAM 4747");
        start();
        BufferedImage picture;
        try (TestSupport.Feeder feeder = new TestSupport.Feeder(() -> camera, 30, TestSupport::gray)) {
            readHeaders(in);
            picture = decode(readPart());
        }
        release();
        int min = 255, max = 0;
        for (int y = 226; y < 240; y++) {
            for (int x = 0; x < 60; x++) {
                int luma = picture.getRaster().getSample(x, y, 1);
                min = Math.min(min, luma);
                max = Math.max(max, luma);
            }
        }
        return new int[] { min, max };
    }

    @Test
    public void overlayDrawsTextOnTheMultipartStream() throws Exception {
        int[] plain = cornerRange(false);
        int[] overlaid = cornerRange(true);
        assertTrue(plain[0] > 100 && plain[1] < 160);
        assertTrue(overlaid[0] < 40);
        assertTrue(overlaid[1] > 200);
    }

    @Test
    public void controlCommandReachesTheHandlerAndALostClientRaisesFive() throws Exception {
        settings.streamMode = 1;
        start();
        try (TestSupport.Feeder feeder = feed(30)) {
            readHeaders(in);
            client.getOutputStream().write("CMD /v1/ctl?3=daylight".getBytes());
            waitFor(() -> handler.messages.stream().anyMatch(m -> m.what == 9 && m.arg1 == 5));
            client.close();
            waitFor(() -> handler.received(5));
        }
    }

    @Test
    public void releaseEndsBothThreadsAndFreesEncoderAndSocket() throws Exception {
        start();
        Thread streamer = encoder.streamThread;
        Thread encoderThread = encoder.thread;
        encoder.release();
        streamer.join(1000);
        encoderThread.join(1000);
        assertFalse(streamer.isAlive() || encoderThread.isAlive());
        assertEquals(CameraConfig.STOPPED, encoder.status);
        assertNull(encoder.socket);
        assertEquals(-1, encoder.EncoderDoIt(TestSupport.frame(320, 240), new byte[1 << 16], 80, 0));
        readFully(in, 9);
        assertEquals(-1, in.read());
    }

    @Test
    public void halfRateDropsEverySecondFrame() throws Exception {
        settings.halfRate = true;
        start();
        byte[] frame = TestSupport.frame(320, 240);
        for (int i = 0; i < 6; i++) {
            shadowOf(camera.camera).invokePreviewCallback(frame);
            waitFor(() -> encoder.freeFrames.size() == CameraHandler.callbackBufferCount);
        }
        readFully(in, 9);
        for (int i = 0; i < 3; i++) readRawFrame(in);
        Thread.sleep(200);
        assertEquals(0, in.available());
    }

    @Test
    public void slowStreamLowersTheQuality() throws Exception {
        start();
        try (TestSupport.Feeder feeder = feed(150)) {
            readFully(in, 9);
            int first = readRawFrame(in).length;
            long end = System.currentTimeMillis() + 5000;
            int length = first;
            while (length == first && System.currentTimeMillis() < end) length = readRawFrame(in).length;
            assertTrue("the same frame at a lower quality is smaller", length < first);
        }
    }

    @Test
    public void adaptiveStreamSkipsFramesAboveTwentyTwoPerSecond() throws Exception {
        settings.adaptive = true;
        start();
        List<Integer> lengths = new ArrayList<>();
        Thread reader = new Thread(() -> {
            try {
                readFully(in, 9);
                for (;;) lengths.add(readRawFrame(in).length);
            } catch (IOException end) {
                // the client closed below
            }
        });
        reader.start();
        byte[] frame = TestSupport.gray(320, 240);
        int fed = 0;
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; fed++) {
            while (encoder.freeFrames.isEmpty()) Thread.sleep(1);
            shadowOf(camera.camera).invokePreviewCallback(frame);
            Thread.sleep(25);
        }
        Thread.sleep(300);
        client.close();
        reader.join();
        assertTrue(lengths.size() + " of " + fed, lengths.size() < fed);
    }
}
