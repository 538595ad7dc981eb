package com.telsavia.droidcam;

import static com.telsavia.droidcam.TestSupport.camera;
import static com.telsavia.droidcam.TestSupport.deviceParameter;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.hardware.Camera;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class CameraHandlerTest {
    final CameraConfig.Settings config = new CameraConfig.Settings();

    Camera.Parameters params(CameraHandler handler) {
        return handler.camera.getParameters();
    }

    @Test
    public void startPicksSizeAndFpsAndQueriesCapabilities() {
        CameraHandler handler = camera(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        config.width = 240;
        config.height = 320;
        assertEquals(0, handler.start(config));

        assertTrue(handler.previewing);
        assertTrue(shadowOf(handler.camera).isPreviewing());
        assertEquals(320, handler.previewWidth);
        assertEquals(240, handler.previewHeight);
        int[] range = new int[2];
        params(handler).getPreviewFpsRange(range);
        assertArrayEquals(new int[] { 10000, 30000 }, range);
        // the device's exposure is -6..6 and it focuses, with no torch, white balance or antibanding
        assertEquals(13, handler.exposureRange);
        assertTrue(handler.focusSupported);
        assertFalse(handler.flashSupported || handler.whiteBalanceSupported || handler.antibandingSupported);
        assertEquals(0, config.cameraParams[0].cameraId);
    }

    @Test
    public void sizeWithoutItsAspectTakesTheClosestWidth() {
        CameraHandler handler = camera(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        config.width = 500;
        config.height = 500;
        assertEquals(0, handler.start(config));
        assertEquals(640, handler.previewWidth);
        assertEquals(480, handler.previewHeight);
    }

    @Test
    public void failedStartsReturnTheirStringIds() {
        CameraHandler handler = camera(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        assertEquals(0, handler.start(config));
        assertEquals(R.string.e_internal, handler.start(config));

        // a camera that came after the handler was made has no name
        CameraHandler late = camera(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        late.cameraId = 1;
        assertEquals(R.string.err_camera_open, late.start(new CameraConfig.Settings()));

        CameraHandler noSizes = camera(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        noSizes.openCamera();
        params(noSizes).remove("preview-size-values");
        assertEquals(R.string.cam_start_fail, noSizes.start(new CameraConfig.Settings()));
    }

    @Test
    public void zoomIsSetAdjustedAndClamped() {
        CameraHandler handler = camera(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        deviceParameter(handler, "zoom-supported", "true");
        deviceParameter(handler, "max-zoom", "10");
        handler.start(config);

        handler.setZoom(4, config);
        assertEquals(4, params(handler).getZoom());
        handler.adjustZoom(3, true, config);
        assertEquals(7, handler.getZoom(config));
        handler.adjustZoom(5, true, config);
        assertEquals(10, params(handler).getZoom());
        handler.adjustZoom(20, false, config);
        assertEquals(0, params(handler).getZoom());
    }

    @Test
    public void exposureCompensationMapsZeroTo99OntoTheDeviceRange() {
        CameraHandler handler = camera(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        handler.start(config);
        handler.setExposureCompensation(99, config);
        assertEquals(6, params(handler).getExposureCompensation());
        handler.setExposureCompensation(-5, config);
        assertEquals(-6, params(handler).getExposureCompensation());
        handler.setExposureCompensation(50, config);
        assertEquals(0, params(handler).getExposureCompensation());
    }

    @Test
    public void whiteBalanceAntibandingAndExposureLockWhenSupported() {
        CameraHandler handler = camera(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        deviceParameter(handler, "whitebalance-values", "auto,incandescent,daylight");
        deviceParameter(handler, "antibanding-values", "auto,50hz,60hz,off");
        deviceParameter(handler, "auto-exposure-lock-supported", "true");
        handler.start(config);

        handler.setWhiteBalance(5, config);
        assertEquals(Camera.Parameters.WHITE_BALANCE_DAYLIGHT, params(handler).getWhiteBalance());
        handler.setAntibanding(1, config);
        assertEquals(Camera.Parameters.ANTIBANDING_50HZ, params(handler).getAntibanding());
        handler.setAutoExposureLock(1, config);
        assertTrue(params(handler).getAutoExposureLock());
        assertEquals(1, config.cameraParams[0].autoExposureLock);
    }

    @Test
    public void unsupportedControlsLeaveTheCameraAlone() {
        CameraHandler handler = camera(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        handler.start(config);
        handler.setWhiteBalance(5, config);
        assertNull(params(handler).getWhiteBalance());
        handler.setAutoExposureLock(1, config);
        assertEquals(0, config.cameraParams[0].autoExposureLock);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.e_not_supported),
                ShadowToast.getTextOfLatestToast());
        assertFalse(handler.toggleFlash(config));
    }

    @Test
    public void torchTogglesAndAutofocusRuns() {
        CameraHandler handler = camera(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        deviceParameter(handler, "flash-mode-values", "off,torch");
        handler.start(config);

        assertTrue(handler.toggleFlash(config));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, params(handler).getFlashMode());
        assertFalse(handler.toggleFlash(config));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, params(handler).getFlashMode());

        handler.autoFocus(config);
        assertTrue(shadowOf(handler.camera).hasRequestedAutoFocus());
    }

    @Test
    public void droidcamModeTurnsTheDisplayWithTheSensor() {
        CameraHandler back = camera(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        config.mode = "droidcam";
        back.start(config);
        assertEquals(90, shadowOf(back.camera).getDisplayOrientation());
        back.release();

        CameraHandler front = camera(Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        front.start(new CameraConfig.Settings());
        assertEquals(0, shadowOf(front.camera).getDisplayOrientation());
        front.applyDisplayOrientation();
        assertEquals(90, shadowOf(front.camera).getDisplayOrientation());
    }

    @Test
    public void stopPreviewAndRelease() {
        CameraHandler handler = camera(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        handler.start(config);
        Camera camera = handler.camera;
        handler.stopPreview();
        assertFalse(handler.previewing || shadowOf(camera).isPreviewing());
        handler.release();
        assertNull(handler.camera);
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void takePictureSavesThroughMediaStore() {
        CameraHandler handler = camera(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        handler.start(config);
        handler.takePicture();

        ContentValues values = shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .getInsertStatements().get(0).getContentValues();
        String name = values.getAsString(MediaStore.Images.Media.DISPLAY_NAME);
        assertTrue(name.matches("IMG-\\d{8}-\\d{6}\\.jpg"));
        assertEquals("image/jpeg", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals("Pictures/DroidCamX", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertEquals(name + " saved", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(handler.camera).isPreviewing());
    }
}
