package com.telsavia.droidcam;

import static com.telsavia.droidcam.TestSupport.readFully;
import static com.telsavia.droidcam.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaCodec;

import com.telsavia.droidcam.host.ShadowAvcCodec;

import java.io.InputStream;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class H264EncoderTest {
    final TestSupport.RecordingHandler handler = new TestSupport.RecordingHandler();
    final CameraConfig.Settings settings = new CameraConfig.Settings();
    CameraHandler camera;
    H264Encoder encoder;
    Socket client;

    @Before
    public void registerCodec() {
        ShadowAvcCodec.register();
    }

    /** Starts a 1280x720 stream with a loopback client and reads its 9-byte header. */
    byte[] start() throws Exception {
        camera = TestSupport.camera(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        settings.format = 3;
        settings.width = 1280;
        settings.height = 720;
        encoder = new H264Encoder();
        client = TestSupport.startStream(camera, encoder, settings, handler);
        return readFully(client.getInputStream(), 9);
    }

    @After
    public void release() {
        if (encoder != null) encoder.release();
        if (camera != null) camera.release();
    }

    /**
     * What the device's encoder would output for a frame drawn into its input surface, which
     * Robolectric cannot render: the data goes into the codec stand-in, which passes it through.
     */
    static void encodedFrame(MediaCodec codec, byte[] data) {
        int index = codec.dequeueInputBuffer(100000);
        codec.getInputBuffer(index).put(data);
        codec.queueInputBuffer(index, 0, data.length, 0, 0);
    }

    /** Gives the codec a frame every 20 ms, running the main looper, until done; fails after 500. */
    static void feedUntil(MediaCodec codec, String failure, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue(failure, i < 500);
            encodedFrame(codec, new byte[1024]);
            Thread.sleep(20);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void headerReachesTheClient() throws Exception {
        settings.rotation = 90;
        settings.sessionId = 0x01020304;
        assertArrayEquals(new byte[] { 5, 0, 2, (byte) 208, 90, 4, 3, 2, 1 }, start());
        waitFor(() -> handler.received(196));
    }

    @Test
    public void encodedFramesGoBehindTheirLengthAndCommandsReachTheHandler() throws Exception {
        start();
        client.getOutputStream().write("CMD /v1/ctl?9".getBytes());
        encodedFrame(encoder.codec, new byte[] { 0, 0, 0, 1, 103 });
        InputStream in = client.getInputStream();
        assertArrayEquals(new byte[] { 5, 0, 0, 0, 0, 0, 0, 1, 103 }, readFully(in, 9));
        waitFor(() -> handler.received(14));
    }

    @Test
    public void updateBitrateReachesTheCodecInBitsPerSecond() throws Exception {
        start();
        settings.bitrate = 1500;
        encoder.updateBitrate();
        ShadowAvcCodec codec = Shadow.extract(encoder.codec);
        waitFor(() -> Integer.valueOf(1500000).equals(codec.parameters.get(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE)));
    }

    @Test
    public void stopEncodingEndsBothThreads() throws Exception {
        start();
        waitFor(() -> encoder.status == CameraConfig.RUNNING);
        Thread encoderThread = encoder.thread;
        Thread writer = encoder.writer;
        encoder.stopEncoding();
        encoderThread.join(2000);
        writer.join(2000);
        assertFalse(encoderThread.isAlive() || writer.isAlive());
        assertEquals(CameraConfig.STOPPED, encoder.status);
    }

    @Test
    public void aFailedWriteEndsTheStream() throws Exception {
        start();
        Thread writer = encoder.writer;
        client.close();
        feedUntil(encoder.codec, "no write failed", () -> handler.received(5));
        writer.join(2000);
        assertFalse("still writing to the gone client", writer.isAlive());
    }

    @Test
    public void theStartFreesTheCameraWhenTheClientLeaves() throws Exception {
        ServiceController<DroidCamService> controller = Robolectric.buildService(DroidCamService.class,
                new Intent().putExtra("port", 0)).create().startCommand(0, 1);
        DroidCamService service = controller.get();
        TestSupport.camera(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        Socket avc = new Socket("127.0.0.1", service.server.getLocalPort());
        avc.getOutputStream().write("CMD /v1/avc?640x480".getBytes());
        waitFor(() -> service.encoder != null && service.encoder.status == CameraConfig.RUNNING);
        readFully(avc.getInputStream(), 9);
        Camera device = service.cameraHandler.camera;
        MediaCodec codec = ((H264Encoder) service.encoder).codec;

        avc.close();
        // each frame is written to the gone client until a write fails
        feedUntil(codec, "camera still held", () -> service.cameraHandler == null);
        assertTrue(shadowOf(device).isReleased());
        controller.destroy();
    }
}
