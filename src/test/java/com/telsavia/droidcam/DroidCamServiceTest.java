package com.telsavia.droidcam;

import static com.telsavia.droidcam.TestSupport.contentLength;
import static com.telsavia.droidcam.TestSupport.readFully;
import static com.telsavia.droidcam.TestSupport.readHeaders;
import static com.telsavia.droidcam.TestSupport.readRawFrame;
import static com.telsavia.droidcam.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.telsavia.dc.VideoEncoder;

import com.telsavia.droidcam.host.UpdateServerStub;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class DroidCamServiceTest {
    ServiceController<DroidCamService> controller;
    DroidCamService service;
    TestSupport.Feeder feeder;

    @Before
    public void startService() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        controller = Robolectric.buildService(DroidCamService.class, new Intent().putExtra("port", 0))
                .create().startCommand(0, 1);
        service = controller.get();
        feeder = new TestSupport.Feeder(() -> service.cameraHandler, 30, TestSupport::frame);
    }

    @After
    public void stopService() throws InterruptedException {
        feeder.close();
        controller.destroy();
    }

    Socket request(String text) throws IOException {
        Socket client = new Socket("127.0.0.1", service.server.getLocalPort());
        client.setSoTimeout(10000);
        client.getOutputStream().write(text.getBytes());
        return client;
    }

    Socket stream(String text) throws Exception {
        Socket client = request(text);
        waitFor(() -> service.encoder != null && service.encoder.status == CameraConfig.RUNNING);
        return client;
    }

    static boolean closed(Socket client) {
        try {
            client.setSoTimeout(20);
            return client.getInputStream().read() < 0;
        } catch (SocketTimeoutException e) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    static int jpegWidth(byte[] jpeg) throws IOException {
        return ImageIO.read(new ByteArrayInputStream(jpeg)).getWidth();
    }

    @Test
    public void getVideoStreamsJpegParts() throws Exception {
        InputStream in = stream("GET /video HTTP/1.1\r\nHost: phone\r\n\r\n").getInputStream();
        assertTrue(readHeaders(in).contains("boundary=--dcmjpeg"));
        assertEquals(640, jpegWidth(readFully(in, contentLength(readHeaders(in)))));
    }

    @Test
    public void rawVideoStreamsAtTheRequestedSize() throws Exception {
        InputStream in = stream("CMD /v1/video?320x240").getInputStream();
        assertArrayEquals(new byte[] { 1, 64, 0, (byte) 240, 0, 30, 0, 0, 0 }, readFully(in, 9));
        assertEquals(320, jpegWidth(readRawFrame(in)));
    }

    @Test
    public void shotDuringAStreamGetsOneJpeg() throws Exception {
        InputStream video = stream("GET /video HTTP/1.1\r\n\r\n").getInputStream();
        readHeaders(video);
        InputStream shot = request("GET /shot.jpg HTTP/1.1\r\n\r\n").getInputStream();
        waitFor(() -> ((MjpegVideoEncoder) service.encoder).pendingSockets.isEmpty()
                && service.encoder.status == CameraConfig.RUNNING && available(shot));
        assertEquals(640, jpegWidth(readFully(shot, contentLength(readHeaders(shot)))));
        assertEquals(-1, shot.read());
    }

    static boolean available(InputStream in) {
        try {
            return in.available() > 0;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void controlCommandFromTheClientChangesTheCamera() throws Exception {
        Camera device = Camera.open(0);
        device.getParameters().set("zoom-supported", "true");
        device.getParameters().set("max-zoom", "10");
        device.release();

        Socket client = stream("CMD /v1/video?320x240");
        readFully(client.getInputStream(), 9);
        client.getOutputStream().write("CMD /v1/ctl?6".getBytes());
        waitFor(() -> service.cameraHandler.camera.getParameters().getZoom() == UpdateHandler.ZOOM_STEP);
    }

    @Test
    public void secondStreamAndUnknownRequestAreClosed() throws Exception {
        stream("GET /video HTTP/1.1\r\n\r\n");
        VideoEncoder running = service.encoder;
        Socket second = request("CMD /v1/video?320x240");
        Socket unknown = request("HELLO");
        waitFor(() -> closed(second) && closed(unknown));
        assertSame(running, service.encoder);
    }

    @Test
    public void clientLeavingFreesTheCamera() throws Exception {
        Socket client = stream("CMD /v1/video?320x240");
        readFully(client.getInputStream(), 9);
        Camera device = service.cameraHandler.camera;
        client.close();
        waitFor(() -> service.cameraHandler == null);
        assertTrue(shadowOf(device).isReleased());
        assertNull(service.encoder);
        assertEquals(1, (int) service.counters.get(5));
    }

    @Test
    public void updateCheckRecordsItsLatencyAndTime() throws Exception {
        try (UpdateServerStub updates = new UpdateServerStub(0, "6.5.2")) {
            PreferenceManager.getDefaultSharedPreferences(service).edit()
                    .putInt("update_port", updates.getPort()).commit();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            waitFor(() -> service.lastUpdateTime != 0);
        }
        assertEquals(1, (int) service.counters.get(110));
        assertNull(service.updateThread);
    }

    @Test
    public void bindingHandsOutTheService() {
        assertSame(service, ((LocalBinder) service.onBind(new Intent())).getService());
    }
}
