/*
 * Wraps one legacy Android camera: it opens it by index, picks a preview size and frame-rate range
 * close to a requested configuration, and starts a preview that feeds reusable byte buffers to a
 * preview callback. Per-camera capabilities and current settings live in CameraParams objects
 * inside the caller's CameraConfig.Settings, created and filled by start. The flash, zoom, focus,
 * white balance, antibanding, exposure and lock setters read and update those objects, and they
 * act only after start has set previewing. Still pictures are saved as JPEG through MediaStore on
 * Android Q and later, and to a folder on external storage before that. After saving, the preview
 * restarts.
 */
package com.telsavia.droidcam;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class CameraHandler {
    /**
     * Used for string resources, toasts and the content resolver; the picture callback reaches it
     * through getContext.
     */
    public Context context;

    /**
     * Index passed to Camera.open; openCamera resets it to 0 when it is not below the device's
     * camera count, and it indexes both cameraNames and config.cameraParams.
     */
    public int cameraId;
    public Camera camera = null;
    /**
     * One CameraInfo object is reused: the constructor fills it for every camera in turn, then
     * openCamera refills it for the opened camera, and applyDisplayOrientation reads it.
     */
    public Camera.CameraInfo cameraInfo;
    public boolean frontFacing = false;

    /**
     * Set only after startPreview succeeds in start and cleared by stopPreview; every setter
     * returns early while it is false.
     */
    public boolean previewing = false;

    public int previewWidth;
    public int previewHeight;

    /**
     * Static, so the number of preview buffers queued in start is shared by all handlers.
     */
    public static int callbackBufferCount = 4;

    /**
     * Number of exposure steps from min to max inclusive, or 0 when exposure cannot be adjusted;
     * setExposureCompensation scales its 0 to 99 input over this.
     */
    public int exposureRange;
    public boolean flashSupported;
    public boolean focusSupported;
    public boolean whiteBalanceSupported;
    public boolean antibandingSupported;

    /**
     * One label per camera index, built once in the constructor; its length also sizes
     * config.cameraParams in start.
     */
    public String[] cameraNames = null;

    public CameraHandler(Context context, int cameraId) {
        previewing = false;
        this.cameraId = cameraId;
        cameraInfo = new Camera.CameraInfo();
        this.context = context;

        int numCams = Camera.getNumberOfCameras();
        // With no reported cameras the array still gets one slot, so cameraId 0 has a name;
        // getCameraInfo(0) may then fail, and that slot gets the back label.
        if (numCams == 0) numCams = 1;
        cameraNames = new String[numCams];

        // fill camera names
        for (int ci = 0; ci < numCams; ci++) {
            try { Camera.getCameraInfo(ci, cameraInfo); }
            catch (Exception ex) {
                AppUtils.logError("CameraHandler error");
                AppUtils.logError(ex.toString());
                // A camera whose info cannot be read is labelled as back-facing instead of failing
                // the constructor.
                cameraInfo.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            }
            cameraNames[ci] = context.getString(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK ?
                                                    R.string.back : R.string.front);
        }
    }

    /**
     * Static accessor used by the anonymous picture callback, which reaches the outer instance
     * through CameraHandler.this.
     */
    public static Context getContext(CameraHandler handler) {
        return handler.context;
    }

    public void setAntibanding(int ab_mode, CameraConfig.Settings config)
    {
        // Returns when unsupported (mode below 0) or already set, so the camera is only
        // reconfigured on a real change; the stored mode changes only after setParameters
        // succeeds.
        if(!previewing                   || (config.cameraParams == null)) return;
        CameraParams p = config.cameraParams[cameraId];
        if(p.antibandingMode < 0) return;
        if(ab_mode == p.antibandingMode) return;
        try {
            Camera.Parameters params = camera.getParameters();
            params.setAntibanding(antibandingName(ab_mode));
            camera.setParameters(params);
            p.antibandingMode = ab_mode;
        }
        catch (Exception ex) {
            AppUtils.logError("setAntibanding failed");
            Toast.makeText(context, R.string.e_not_supported, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Maps 1, 2 and 3 to the 50 Hz, 60 Hz and off settings; 0 and any other value give auto.
     */
    public static String antibandingName(int mode)
    {
        switch(mode) {
            case 1: return Camera.Parameters.ANTIBANDING_50HZ;
            case 2: return Camera.Parameters.ANTIBANDING_60HZ;
            case 3: return Camera.Parameters.ANTIBANDING_OFF;
            default: return Camera.Parameters.ANTIBANDING_AUTO;
        }
    }

    /**
     * Same flow as setAntibanding: skip when unsupported or unchanged, apply through
     * Camera.Parameters, record the mode only on success and show a not-supported toast on
     * failure.
     */
    public void setWhiteBalance(int wb_mode, CameraConfig.Settings config)
    {
        if(!previewing                   || (config.cameraParams == null)) return;
        CameraParams p = config.cameraParams[cameraId];
        if(p.whiteBalanceMode < 0) return;
        if(wb_mode == p.whiteBalanceMode) return;
        try {
            Camera.Parameters params = camera.getParameters();
            params.setWhiteBalance(whiteBalanceName(wb_mode));
            camera.setParameters(params);
            p.whiteBalanceMode = wb_mode;
        }
        catch (Exception ex) {
            AppUtils.logError("setWhiteBalance failed");
            Toast.makeText(context, R.string.e_not_supported, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns 0 when no settings or per-camera parameters exist yet, that is before start has
     * filled them.
     */
    public int getZoom(CameraConfig.Settings config) {
        if(config == null || config.cameraParams == null) return 0;
        return config.cameraParams[cameraId].zoom;
    }

    /* int -> String mappings for Camera.Parameter.{set,get}WhiteBalance */
    public static String whiteBalanceName(int mode)
    {
        switch(mode) {
            case 1: return Camera.Parameters.WHITE_BALANCE_INCANDESCENT;
            case 2: return Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT;
            case 3: return Camera.Parameters.WHITE_BALANCE_TWILIGHT;
            case 4: return Camera.Parameters.WHITE_BALANCE_FLUORESCENT;
            case 5: return Camera.Parameters.WHITE_BALANCE_DAYLIGHT;
            case 6: return Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT;
            case 7: return Camera.Parameters.WHITE_BALANCE_SHADE;
            default: return Camera.Parameters.WHITE_BALANCE_AUTO;
        }
    }
    /**
     * Inverse of whiteBalanceName for modes 1 to 7; auto and any unknown name give 0. mode must
     * not be null, since switching on a null String throws NullPointerException.
     */
    public static int parseWhiteBalance(String mode)
    {
        switch (mode) {
            case Camera.Parameters.WHITE_BALANCE_INCANDESCENT:      return 1;
            case Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT:  return 2;
            case Camera.Parameters.WHITE_BALANCE_TWILIGHT:          return 3;
            case Camera.Parameters.WHITE_BALANCE_FLUORESCENT:       return 4;
            case Camera.Parameters.WHITE_BALANCE_DAYLIGHT:          return 5;
            case Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT:   return 6;
            case Camera.Parameters.WHITE_BALANCE_SHADE:             return 7;
        }
        return 0;
    }

    /**
     * queryCapabilities sets focusMode to 0 when focus can be adjusted and to -1 for a fixed or
     * missing focus, so only supported cameras pass here.
     */
    public static boolean isAutoFocusMode(int focusMode)
    {
        return (focusMode == 0 || focusMode == 1);
    }

    /**
     * Maps a 0 to 99 slider value onto the camera's integer EV steps. Example: min -12 and max 12
     * give exposureRange 25; value 50 becomes 50*25/100 = 12, plus -12, giving 0; value 99 gives
     * 24 - 12 = 12; value 0 gives -12.
     */
    public void setExposureCompensation(int value, CameraConfig.Settings config)
    {
        if(!previewing || (config.cameraParams == null)) return;
        CameraParams p = config.cameraParams[cameraId];
        if(exposureRange <= 0) return;
        if(value < 0) value = 0;
        if(value > 99) value = 99;
        value = (value * exposureRange / 100) + p.minExposureCompensation;
        // Clamps again so the result always stays inside the range reported by the camera.
        if(value < p.minExposureCompensation) value = p.minExposureCompensation;
        if(value > p.maxExposureCompensation) value = p.maxExposureCompensation;
        // An unchanged step skips the setParameters call.
        if(value == p.exposureCompensation) return;
        try {
            Camera.Parameters params = camera.getParameters();
            params.setExposureCompensation(value);
            camera.setParameters(params);
            p.exposureCompensation = value;
        }
        catch (Exception ex) {
            AppUtils.logError("setExposureCompensation failed");
        }
    }

    /**
     * Saving happens asynchronously in pictureCallback; without a running preview, nothing is
     * requested.
     */
    public void takePicture()
    {
        if(previewing && camera!=null)
            camera.takePicture(null, null, pictureCallback);
    }

    /**
     * Writes the JPEG bytes it receives to a timestamped file, then restarts the preview, because
     * the camera stops its preview when it takes a picture.
     */
    public final Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

        @TargetApi(Build.VERSION_CODES.Q)
        public OutputStream openMediaStoreStream(String fileName) throws Exception {
            String relativeLocation = Environment.DIRECTORY_PICTURES + File.separator + "DroidCamX";
            ContentValues values = new ContentValues();
            ContentResolver resolver = getContext(CameraHandler.this).getContentResolver();

            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.RELATIVE_PATH, relativeLocation);
            Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if(imageUri == null) throw new Exception("MediaStore insert fails");
            return resolver.openOutputStream(imageUri);
        }

        // Pre-Q path: writes directly under the external storage root, creating the folder chain
        // on first use.
        public OutputStream openFileStream(String fileName) throws Exception {
            File saveImagePath = new File(Environment.getExternalStorageDirectory()
                    + File.separator + "DroidCamX" + File.separator + "images");
            if(!saveImagePath.exists()) {
                if(!saveImagePath.mkdirs()) throw new Exception("saveImagePath fails");
            }
            String fullFileName = saveImagePath.getAbsolutePath() + File.separator + fileName;
            return new FileOutputStream(fullFileName);
        }

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // Locale.US keeps the digits of the yyyyMMdd-HHmmss stamp in ASCII, giving names such
            // as IMG-<stamp>.jpg; two pictures in the same second produce the same name.
            String timeStamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
            String fileName = String.format("IMG-%s.jpg", timeStamp);

            OutputStream fos = null;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) fos = openMediaStoreStream(fileName);
                else fos = openFileStream(fileName);

                // openOutputStream may return null, which is caught here so it is logged like any
                // other failure.
                if (fos == null) throw new Exception("failed getting output stream");
                fos.write(data);
                Toast.makeText(getContext(CameraHandler.this), fileName + " saved", Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                AppUtils.logError("ERROR SAVING FILE:");
                AppUtils.logError(ex.toString());
            }
            // The stream is closed outside the try so it is closed even when write failed; close
            // errors are ignored.
            if (fos != null) try {
                fos.close();
            } catch (Exception ignored) {
            }
            camera.startPreview();
        }
    };

    /**
     * Returns 0 on success, or a string resource id describing the failure. Steps run in order:
     * open, preview size, buffers, frame rate, recording hint, capability query, orientation,
     * preview start; the buffer size depends on the chosen preview size, and the capability query
     * needs the open camera.
     */
    public int start(CameraConfig.Settings config)
    {
        if(previewing) {
            AppUtils.logError("error: trying to start camera while its running");
            return R.string.e_internal;
        }

        if(camera == null) openCamera();
        // cameraId may index past cameraNames when the device reports more cameras than at
        // construction time; that case is refused before cameraParams is indexed.
        if(camera==null || cameraId >= cameraNames.length) {
            return R.string.err_camera_open;
        }

        try {
            // get preview size
            choosePreviewSize(config.width, config.height);
        } catch (Exception e) {
            AppUtils.logError("warn: setting preview size on camera failed:");
            AppUtils.logError(e.toString());
        }
        // If choosePreviewSize threw before assigning, the previous size remains; on a fresh
        // handler that is 0 and start fails here.
        if (previewWidth == 0 || previewHeight == 0) {
            AppUtils.logError("warn: failed to choose a preview size");
            return R.string.cam_start_fail;
        }

        // Buffers are queued for any format value other than 3. Each holds one frame at 12 bits
        // per pixel, as in the default NV21 preview format: 1280x720 gives 1280*720*3/2 = 1382400
        // bytes.
        if(config.format != 3) {
            // allocate callback buffers for camera preview
            int frameSize = (previewWidth * previewHeight * 3) / 2;
            for(int i = 0; i < callbackBufferCount; i++) {
                byte[] b = new byte[frameSize];
                camera.addCallbackBuffer(b);
            }
        }

        try {
            // get closest fps range
            chooseFpsRange(config.fps);
        } catch (Exception e) {
            AppUtils.logError("warn: setting camera fps failed:");
            AppUtils.logError(e.toString());
        }

        // The recording hint is optional; a camera that rejects it still starts.
        if(config.recordingHint) {
            try {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setRecordingHint(true);
                camera.setParameters(parameters);
            } catch (Exception ignored) {
            }
        }

        // A fresh array is built when absent or sized for a different camera count, discarding
        // earlier per-camera settings.
        if(config.cameraParams == null || config.cameraParams.length != cameraNames.length) {
            config.cameraParams = new CameraParams[cameraNames.length];
            for(int i=0; i < cameraNames.length; i++) {
                config.cameraParams[i] = new CameraParams();
            }
        }

        CameraParams p = config.cameraParams[cameraId];
        // A new CameraParams has cameraId -1, so the first start for each index queries
        // capabilities; later starts reuse the stored values and settings.
        if(p.cameraId != cameraId) {
            if(!queryCapabilities(p)) {
                AppUtils.logError("get camera caps failed");
                return R.string.cam_start_fail;
            }
        }

        AppUtils.logInfo("EV [ " + p.minExposureCompensation + ", " + p.maxExposureCompensation + " ]");
        // 0 means exposure cannot be adjusted: either max is 0 or min equals max. Example: min -2,
        // max 2 gives 2 - (-2) + 1 = 5 steps.
        exposureRange =
                (p.maxExposureCompensation != 0 && p.maxExposureCompensation !=  p.minExposureCompensation)
                        ? p.maxExposureCompensation - p.minExposureCompensation + 1 : 0;
        flashSupported = p.torchSupported;
        focusSupported = (p.focusMode >= 0);
        whiteBalanceSupported = (p.whiteBalanceMode >= 0);
        antibandingSupported = (p.antibandingMode >= 0);
        AppUtils.logInfo("Limit-FPS " + config.limitFps
                + " Flash " + flashSupported
                + " Focus " + focusSupported
                + " WB " + whiteBalanceSupported
                + " AB " + antibandingSupported);

        // adjust for device orientation
        if(config.mode.equals("droidcam")) applyDisplayOrientation();

        try {
            // start preview in preparation for taking a picture
            camera.setPreviewTexture(null);
            camera.startPreview();
            previewing = true;
        } catch(Exception ex) {
            AppUtils.logError("camera start failed: " + ex.toString());
            return R.string.cam_start_fail;
        }

        AppUtils.logInfo("camera ready!");
        return 0;
    }


    /**
     * Releases any open camera first, so calling it twice never holds two handles. Falls back from
     * the chosen index to Camera.open() without arguments; camera stays null when both fail.
     */
    public final void openCamera()
    {
        AppUtils.logInfo("open camera: " + cameraId);
        release();

        // fall back to default
        if(cameraId >= Camera.getNumberOfCameras()) cameraId = 0;
        AppUtils.logInfo("opening camera " + cameraId);
        try {
            camera = Camera.open(cameraId);
        } catch (Exception ex) {
            camera = null;
            AppUtils.logError("Camera.open( " + cameraId + " ) error: " + ex.toString());
        }
        if(camera == null) {
            AppUtils.logInfo("trying default camera");
            try {
                camera = Camera.open();
            } catch (Exception ex) {
                camera = null;
                AppUtils.logError("opening default camera failed" + ex.toString());
            }
        }

        try {
            if(camera != null) {
                // Refreshes cameraInfo for the opened index so frontFacing and
                // applyDisplayOrientation use this camera's data.
                Camera.getCameraInfo(cameraId, cameraInfo);
                frontFacing = (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
            }
        } catch (Exception ignored) {}
    }

    /**
     * The value is stored directly as the zoom index and clamped by applyZoom to between 0 and
     * maxZoom.
     */
    public void setZoom(int perc, CameraConfig.Settings config)
    {
        if(!previewing || (config.cameraParams == null)  ) return;
        CameraParams p = config.cameraParams[cameraId];
        if(p.maxZoom <= 0) return;
        p.zoom = perc;
        applyZoom(p);
    }

    /**
     * A toggle of 1 locks auto exposure and any other value unlocks; the stored value changes only
     * when the camera supports the lock and accepts it.
     */
    public void setAutoExposureLock(int toggle, CameraConfig.Settings config)
    {
        if(!previewing || (config.cameraParams == null)) return;
        CameraParams p = config.cameraParams[cameraId];
        try {
            Camera.Parameters params = camera.getParameters();
            boolean supported = params.isAutoExposureLockSupported();
            if(supported) {
                params.setAutoExposureLock(toggle == 1);
                camera.setParameters(params);
                p.autoExposureLock = toggle;
            }
            else Toast.makeText(context, R.string.e_not_supported,Toast.LENGTH_SHORT).show();
        }
        catch (Exception ex) {
            AppUtils.logError("setAutoExposureLock failed");
        }
    }

    /**
     * Switches between torch and off by reading the camera's current flash mode, not the stored
     * one. Returns whether p.flashMode is on afterwards, and false when not previewing or the
     * camera has no torch.
     */
    public boolean toggleFlash(CameraConfig.Settings config)
    {
        if(!previewing || (config.cameraParams == null) ) return false;
        CameraParams p = config.cameraParams[cameraId];

        if(!p.torchSupported) return false;
        try {
            Camera.Parameters params = camera.getParameters();
            String curMode = params.getFlashMode();
            if (curMode.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                p.flashMode = 0;
            } else {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                p.flashMode = 1;
            }
            camera.setParameters(params);
        } catch (Exception ex) {
            AppUtils.logError("getParams failed AF");
            Toast.makeText(context, R.string.e_not_supported,Toast.LENGTH_SHORT).show();
        }
        return (p.flashMode != 0);
    }

    public void autoFocus(CameraConfig.Settings config)
    {
        if(!previewing                   || (config.cameraParams == null)) return;
        CameraParams p = config.cameraParams[cameraId];
        // Returns for fixed-focus cameras. Any running focus cycle is cancelled before a new one
        // starts; the null callback means no result is reported.
        if(!isAutoFocusMode(p.focusMode)) return;
        try {
            camera.cancelAutoFocus();
            camera.autoFocus(null);
        } catch (Exception ignored) {
        }
    }

    /**
     * Moves the zoom index by delta in either direction; clamping happens in applyZoom. Example:
     * zoom 5, maxZoom 10, delta 8, zoomin gives 13, clamped to 10.
     */
    public void adjustZoom(int delta, boolean zoomin, CameraConfig.Settings config)
    {
        if(!previewing                   || (config.cameraParams == null)) return;
        CameraParams p = config.cameraParams[cameraId];
        if(p.maxZoom <= 0) return;
        if(zoomin) p.zoom += delta;
        else p.zoom -= delta;
        applyZoom(p);
    }

    /**
     * Clamps p.zoom in place before applying, so the stored value matches what the camera was
     * asked for, even if setParameters then fails.
     */
    public final void applyZoom(CameraParams p)
    {
        if(p.zoom > p.maxZoom) p.zoom = p.maxZoom;
        if(p.zoom < 0) p.zoom = 0;
        try {
            Camera.Parameters params = camera.getParameters();
            params.setZoom(p.zoom);
            camera.setParameters(params);
        } catch (Exception ex) {
            AppUtils.logError("setZoom failed");
        }
    }

    /**
     * Resets the current zoom, exposure and lock values, then reads what the camera supports.
     * Returns false only when the parameters cannot be read. Stamping p.cameraId first marks the
     * object as queried for start.
     */
    public boolean queryCapabilities(CameraParams p)
    {
        PreferenceManager.getDefaultSharedPreferences(context);

        p.cameraId = cameraId;
        p.autoExposureLock = 0;
        p.zoom = 0;
        p.exposureCompensation = 0;
        Camera.Parameters params;
        try { params = camera.getParameters(); } catch(Exception e) {
            return false;
        }

        p.maxZoom = 0;
        if(params.isZoomSupported()) p.maxZoom = params.getMaxZoom();

        p.minExposureCompensation = params.getMinExposureCompensation();
        p.maxExposureCompensation = params.getMaxExposureCompensation();

        List<String> modes = null;
        try { modes = params.getSupportedFlashModes(); }
        catch (Exception ignored) { }
        p.flashMode = 0;
        p.torchSupported = ((modes != null) && modes.contains(Camera.Parameters.FLASH_MODE_TORCH));

        modes = null;
        try { modes = params.getSupportedAntibanding(); }
        catch (Exception ignored) {}
        // A list with fewer than two antibanding entries leaves nothing to choose, so -1 marks it
        // unsupported; otherwise 0, the auto mode.
        p.antibandingMode = (modes == null || modes.size() < 2) ? -1 : 0;

        modes = null;
        try { modes = params.getSupportedWhiteBalance(); }
        catch (Exception ignored) { }
        p.whiteBalanceMode = (modes == null || modes.size() < 2) ? -1 : 0;

        modes = null;
        try { modes = params.getSupportedFocusModes(); }
        catch (Exception ignored) { }
        // Focus counts as adjustable unless the list is empty, missing or holds only the fixed
        // mode.
        if(modes == null || modes.size() == 0
                || (modes.size() == 1 && modes.get(0).equals(Camera.Parameters.FOCUS_MODE_FIXED))) {
            p.focusMode = -1;
        } else {
            p.focusMode = 0;
        }
        return true;
    }

    public void stopPreview()
    {
        // Guarded by previewing, so calling it twice or before start does nothing.
        if(previewing) {
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * Requires an open camera. Frames arrive only in buffers queued by start or addCallbackBuffer.
     */
    public void setPreviewCallback(Camera.PreviewCallback pc)
    {
        camera.setPreviewCallbackWithBuffer(pc);
    }

    /**
     * Handing a used buffer back keeps frames flowing; the call is dropped when not previewing, so
     * buffers are not queued on a stopped or released camera.
     */
    public void addCallbackBuffer(byte[] b)
    {
        if(!previewing || camera==null) return;
        camera.addCallbackBuffer(b);
    }

    /**
     * Stops the preview before releasing, and nulls the field so start opens the camera again.
     */
    public void release()
    {
        AppUtils.logInfo("camera release..");
        if (camera != null) {
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void setPreviewTexture(SurfaceTexture st) throws IOException {
        camera.setPreviewTexture(st);
    }


    /**
     * Picks a supported preview size near width x height in landscape order and stores the size
     * actually set in previewWidth and previewHeight, or 0 and 0 when none exists. Exceptions
     * propagate to the caller.
     */
    public final void choosePreviewSize(int width, int height)
    {

        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();

        // landscape width,height
        if (width < height) {
            int temp = width;
            width = height;
            height = temp;
        }

        float ideal_aspect = (float)width / height;

        // pass1: Look for ideal size - closest match, similar aspect ratio
        int best_w = 9999, best_h = 9999;
        // 9999 marks no match; any real index is below sizes.size(), which the check after the
        // loop relies on.
        int bi = 9999;
        for (int i = 0; i < sizes.size(); i++) {
            Camera.Size s = sizes.get(i);

            float aspect = (float) s.width / s.height;
            float aspect_diff = Math.abs(aspect - ideal_aspect);
            // Only sizes whose aspect is within 0.001 of the request take part. For 1280x720
            // (about 1.778), a 640x480 size (1.333) is skipped, while 1920x1080 and 1280x720
            // remain.
            if(aspect_diff > 0.001f) continue;

            int wdiff = AppUtils.absDiff(s.width, width);
            int hdiff = AppUtils.absDiff(s.height, height);

            // The smallest width difference wins, and height breaks ties; 1280x720 wins here with
            // a width difference of 0.
            if(wdiff < best_w || (wdiff == best_w && hdiff < best_h)) {
                bi = i;
                best_h = hdiff;
                best_w = wdiff;
            }
        }
        if (bi < sizes.size()) {
            AppUtils.logInfo("try1: camera preview = " + sizes.get(bi).width + "x" + sizes.get(bi).height);
            parameters.setPreviewSize(sizes.get(bi).width, sizes.get(bi).height);
            camera.setParameters(parameters);
            // Reads back the size from the parameters after setting it, so the fields hold what
            // the parameters report.
            previewWidth = parameters.getPreviewSize().width;
            previewHeight = parameters.getPreviewSize().height;
            return;
        }

        // pass2: Not Successful above, just find closest size
        best_w = best_h = 9999;
        bi = 9999;
        for (int i = 0; i < sizes.size(); i++) {
            Camera.Size s = sizes.get(i);

            int wdiff = AppUtils.absDiff(s.width, width);
            int hdiff = AppUtils.absDiff(s.height, height);

            if(wdiff < best_w || (wdiff == best_w && hdiff < best_h)) {
                bi = i;
                best_h = hdiff;
                best_w = wdiff;
            }
        }
        if (bi < sizes.size()) {
            AppUtils.logInfo("try2: camera preview = " + sizes.get(bi).width + "x" + sizes.get(bi).height);
            parameters.setPreviewSize(sizes.get(bi).width, sizes.get(bi).height);
            camera.setParameters(parameters);
            previewWidth = parameters.getPreviewSize().width;
            previewHeight = parameters.getPreviewSize().height;
            return;
        }

        // no size found
        previewWidth = 0;
        previewHeight = 0;
    }

    /**
     * Chooses the supported range whose upper bound is nearest to fps*1000, since ranges are in
     * thousandths of a frame per second. On ties the larger bound wins; equal bounds keep the
     * earlier range.
     */
    public final void chooseFpsRange(int fps)
    {
        Camera.Parameters parameters = camera.getParameters();
        List<int[]> fpsRanges = parameters.getSupportedPreviewFpsRange();
        if(fpsRanges == null || fpsRanges.size() == 0) return;

        // bi starts at 256 as a no-match marker; a chosen index passes the later check only when
        // it is below 128.
        int bi = 256;
        int best = 100000;
        int best_max = 0, mf;
        for (int i = 0; i < fpsRanges.size(); i++) {
            int r[] = fpsRanges.get(i);
            AppUtils.logInfo("fps: "+ r[0] + " - " + r[1]);
            // use the larger bound, in case the range is reversed
            mf = r[1];
            if(r[0] > r[1]) mf = r[0];

            // Ranges topping out at 5 fps or less, or above 99 fps, are ignored.
            if(mf <= 5000 || mf > 99000) continue;

            // Example for fps 30: the ranges [15000,30000] and [30000,30000] both have diff 0 and
            // equal bounds, so the first is kept; [7500,60000] has diff 30000 and loses.
            int diff = AppUtils.absDiff(mf, fps*1000);
            if(diff < best || (diff == best && mf > best_max)) {
                bi = i;
                best = diff;
                best_max = mf;
            }
        }
        if (bi < 128) {
            int r[] = fpsRanges.get(bi);
            AppUtils.logInfo("-> fps: " + r[0] + "-" + r[1]);
            parameters.setPreviewFpsRange(r[0], r[1]);
            camera.setParameters(parameters);
        }
    }

    /**
     * degrees starts at 0 and adds nothing, so the result depends only on the sensor orientation.
     * Front camera at 270 gives (360 - 270) % 360 = 90 to undo the mirror; back camera at 90 gives
     * 90.
     */
    public final void applyDisplayOrientation()
    {
        if(camera == null || cameraInfo == null) return;
        int degrees = 0;
        int deg = 0;
        if (cameraInfo.facing==Camera.CameraInfo.CAMERA_FACING_FRONT) {
            deg = (cameraInfo.orientation + degrees) % 360;
            degrees = (360 - deg) % 360;  // compensate the mirror
        } else {  // back-facing
            degrees = (cameraInfo.orientation + degrees + 360) % 360;
        }
        try {
            camera.setDisplayOrientation(degrees);
        } catch(Exception ex) {
            AppUtils.logError("Camera.setDisplayOrientation failed: " + ex.toString());
        }
    }


    /**
     * Holds one camera's capabilities and current settings inside CameraConfig.Settings. A mode
     * field below 0 means unsupported, and cameraId -1 means not queried yet.
     */
    public class CameraParams {
        public int cameraId = -1;

        public int antibandingMode;
        public int focusMode;
        public int whiteBalanceMode;

        public int minExposureCompensation;
        public int maxExposureCompensation;
        public int exposureCompensation;

        public int autoExposureLock;
        /**
         * 0 for off, 1 for torch, as set by toggleFlash.
         */
        public int flashMode;
        public boolean torchSupported;

        public int zoom;
        /**
         * Upper bound for zoom, or 0 when zoom is unsupported; setZoom and adjustZoom then return
         * without acting.
         */
        public int maxZoom;
    }

}
