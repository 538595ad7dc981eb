/*
 * Drives one Android camera for streaming. It opens and configures the device, then passes each
 * preview frame through a bounded queue to a streaming thread. That thread compresses the frame
 * with native encoder calls and writes it to one client socket, either as an HTTP multipart JPEG
 * stream or as length-prefixed binary frames. A second thread points the camera at the encoder's
 * SurfaceTexture and draws frames to an on-screen TextureView under a semaphore that attachTexture
 * and detachTexture also take. Calls must go openCamera, attachTexture, then startCamera;
 * stopCamera clears cameraRunning, which both thread loops poll, and releaseCamera frees the
 * device.
 */
package com.telsavia.dc;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.TextureView;

import com.telsavia.droidcam.SocketUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class CameraHandler
{
    /**
     * Set by initStorage from the external storage state; takePicture does nothing unless
     * storageWritable is true.
     */
    public boolean storageReadable = false;
    public boolean storageWritable = false;

    Camera camera;
    Camera.CameraInfo cameraInfo;
    /**
     * startTime is stamped when streaming starts, and stopCamera computes runDuration from it.
     */
    public long startTime = 0; // ms
    public long runDuration = 0; // ms
    Handler handler;

    StreamThread streamThread;
    PreviewThread previewThread;

    /**
     * Carries preview buffers from the camera callback to StreamThread; with a capacity of 4,
     * offer in previewCallback drops a frame instead of blocking while the queue is full.
     */
    ArrayBlockingQueue<byte[]> frameQueue;
    /**
     * The streaming client: its output stream gets the header and the frames, its input stream is
     * polled for control commands, and stopCamera closes it.
     */
    Socket w_clientSocket = null;

    /**
     * Shared by two threads: PreviewThread writes the stream header and StreamThread writes every
     * frame.
     */
    OutputStream output;
    public boolean cameraRunning;
    /**
     * While true, PreviewThread slows to one pass every 500 ms and passes the flag on to
     * drawFrame; attachTexture clears it.
     */
    public boolean stalled;

    public int previewWidth;
    public int previewHeight;
    /**
     * quality is the client's requested value and only feeds the binary header, since StreamThread
     * keeps its own adaptive quality. jpegMode 0 selects HTTP multipart output and other values
     * select binary output, with 2, 3 and 4 adding quality bytes to the header.
     */
    public int quality, quality2, jpegMode;

    public boolean torchSupported;
    public boolean zoomSupported;
    public int zoomLevel;
    public int maxZoom;

    public boolean continuousFocus;
    /**
     * halfRate drops every other frame in StreamThread; skipFrames turns on rate-based dropping
     * there and limits the camera to one callback buffer.
     */
    public boolean halfRate, skipFrames;

    TextureView textureView;
    /**
     * Changed only under surfaceLock, so PreviewThread never draws while the surface is being
     * attached or detached.
     */
    public boolean surfaceReady;
    FrameRenderer renderer;
    FrameEncoder encoder;
    /**
     * A one-permit semaphore used as a lock around renderer surface changes and around each
     * drawFrame call.
     */
    Semaphore surfaceLock;

    File imageDir = null;
    /**
     * Snapshot sockets queued by addClient; StreamThread answers each one with the next encoded
     * frame.
     */
    LinkedList<Socket> pendingSockets = null;

    /**
     * The overlay text goes to the native encoder right away. A null or empty logoText leaves
     * hasOverlay false, and StreamThread asks the encoder to apply the overlay only in jpegMode 0.
     * Storage state is probed once, here.
     */
    public CameraHandler(Handler handler, String logoText, boolean skipFrames)
    {
        this.handler = handler;
        this.skipFrames = skipFrames;
        halfRate = false;
        initStorage();
        renderer = new FrameRenderer();
        encoder = new FrameEncoder(renderer);
        surfaceLock = new Semaphore(1);
        cameraInfo = new Camera.CameraInfo();
        frameQueue = new ArrayBlockingQueue<byte[]>(4);
        pendingSockets = new LinkedList<Socket>();
        if(logoText != null && logoText.length() > 0) {
            SetOverlayText(logoText.getBytes());
            hasOverlay = true;
        } else {
            hasOverlay = false;
        }
    }

    public void loadEncoderTables()
    {
        encoderTables = Log.getTables();
    }

    /**
     * Reads, edits and writes back the camera parameters. It does nothing before startCamera and
     * only logs when the driver rejects the value; codes outside 0 to 3 become auto in
     * antibandingName.
     */
    public void setAntibanding(int val)
    {
        if(!cameraRunning)
            return;
        try {
            Camera.Parameters params = camera.getParameters();
            params.setAntibanding(antibandingName(val));
            camera.setParameters(params);
        } catch(Exception ee) {
            Log.error("setAntibanding failed");
        }
    }

    /**
     * Same pattern as setAntibanding; codes 0 to 7 map through whiteBalanceName, and anything else
     * becomes auto.
     */
    public void setWhiteBalance(int val)
    {
        if(!cameraRunning)
            return;
        try {
            Camera.Parameters params = camera.getParameters();
            params.setWhiteBalance(whiteBalanceName(val));
            camera.setParameters(params);
        } catch(Exception ee) {
            Log.error("setWhiteBalance failed");
        }
    }

    /**
     * A value of 1 locks auto exposure and any other value unlocks it; devices without lock
     * support are left untouched.
     */
    public void setExposureLock(int val)
    {
        if(!cameraRunning)
            return;
        try {
            Camera.Parameters params = camera.getParameters();
            if(params.isAutoExposureLockSupported()) {
                params.setAutoExposureLock(val == 1);
                camera.setParameters(params);
            }
        } catch(Exception ee) {
            Log.error("setAutoExposureLock failed");
        }
    }

    /**
     * Callers keep zoomLevel in step with this call; setParameters failures are ignored silently.
     */
    public void setZoom(int level)
    {
        if(!cameraRunning || !zoomSupported)
            return;
        try {
            Camera.Parameters params = camera.getParameters();
            params.setZoom(level);
            camera.setParameters(params);
        } catch(Exception ex) {}
    }

    public void zoomIn()
    {
        zoomInBy(2);
    }

    public void zoomOut()
    {
        zoomOutBy(2);
    }

    /**
     * The step is applied only if the result stays within maxZoom. For example, at level 29 with
     * maxZoom 30, zoomIn asks for 31 and nothing changes.
     */
    public void zoomInBy(int incr)
    {
        int newval = zoomLevel + incr;
        if(newval <= maxZoom) {
            zoomLevel = newval;
            setZoom(zoomLevel);
        }
    }

    /**
     * A step that would go below 0 is ignored rather than clamped, so at level 1 zoomOut leaves
     * the level at 1.
     */
    public void zoomOutBy(int decr)
    {
        int newval = zoomLevel - decr;
        if(newval >= 0) {
            zoomLevel = newval;
            setZoom(zoomLevel);
        }
    }

    /**
     * Starts a single focus sweep with no callback; it is skipped when startCamera has set
     * continuous video focus.
     */
    public void autoFocus()
    {
        if(!continuousFocus && cameraRunning) {
            try {
                camera.autoFocus(null);
            } catch(Exception ex) {}
        }
    }

    /**
     * StreamThread reads halfRate on every frame, so the change takes effect on the next frame;
     * while stopped, the call is ignored.
     */
    public void toggleHalfRate()
    {
        if(!cameraRunning)
            return;
        halfRate = !halfRate;
    }

    /**
     * StreamThread answers and closes the socket only after it encodes a frame, so a request made
     * while not streaming waits in the list.
     */
    public void addClient(Socket socket)
    {
        pendingSockets.add(socket);
    }

    /**
     * pictureCallback saves the file and restarts the preview.
     */
    public void takePicture()
    {
        if(!storageWritable || !cameraRunning)
            return;
        camera.takePicture(null, null, pictureCallback);
    }

    /**
     * Returns whether the torch was on before the call. With the torch on, val 0 or 2 switches it
     * off; with it off, 1 or 2 switches it on; every other case returns without touching the
     * camera. The result is false when stopped, when torch is unsupported, or when the flash mode
     * reads null.
     */
    public boolean setFlashMode(int val)
    {
        boolean isOn = false;
        if(!cameraRunning || !torchSupported)
            return isOn;
        Camera.Parameters params;
        try {
            params = camera.getParameters();
        } catch(Exception ee) {
            return isOn;
        }
        if(params.getFlashMode() != null) {
            isOn = params.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH);
            if(isOn && (val == 0 || val == 2)) {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            } else if(isOn || (val != 1 && val != 2))
                return isOn;
            else
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            try {
                camera.setParameters(params);
            } catch(Exception ee) {}
        }
        return isOn;
    }

    /**
     * Returns 1 once streaming has started. It returns 0 when already running, when no camera or
     * texture is present, or when the socket gives no output stream, and an R.string code for
     * other failures. Settings are applied in this order: size, fps, recording hint, focus,
     * orientation; then buffers and the encoder are set up before preview starts.
     */
    public int startCamera(Socket socket, int jpg_mode, int req_w, int req_h, int req_q, boolean recHint, boolean contAF)
    {
        if(cameraRunning || camera == null)
            return 0;
        if(textureView == null) {
            Log.error("trying to start without a preview texture");
            return 0;
        }
        Camera.Parameters params;
        Log.debug(String.format("StartCamera jpg_mode=%d, want: w=%d h=%d", jpg_mode, req_w, req_h));
        try {
            params = camera.getParameters();
        } catch(Exception ee) {
            return R.string.err_camera_params;
        }
        // Fills torchSupported, zoomSupported, maxZoom and zoomLevel before any control method can
        // use them.
        readCapabilities(params);

        // Each size attempt is checked by rereading the parameters, because setParameters failures
        // are swallowed. On a mismatch the search retries near 640x480, then near 320x240, and
        // gives up after the third mismatch.
        Point wantSize = findPreviewSize(params, new Point(req_w, req_h));
        if(wantSize == null)
            return R.string.setsize_fail;
        Log.debug(String.format("Try1> %dx%d", wantSize.x, wantSize.y));
        try {
            params.setPreviewSize(wantSize.x, wantSize.y);
            camera.setParameters(params);
        } catch(Exception e) {}
        try {
            params = camera.getParameters();
        } catch(Exception ee) {
            return R.string.err_camera_params;
        }
        int fmt = params.getPreviewFormat();
        Log.debug(String.format("Try1< %dx%d, format:%d bpp:%d", wantSize.x, wantSize.y, fmt, ImageFormat.getBitsPerPixel(fmt)));
        if(params.getPreviewSize().width != wantSize.x || params.getPreviewSize().height != wantSize.y)
        {
            wantSize = findPreviewSize(params, new Point(640, 480));
            if(wantSize == null)
                return R.string.setsize_fail;
            Log.debug(String.format("Try2> %dx%d", wantSize.x, wantSize.y));
            try {
                params.setPreviewSize(wantSize.x, wantSize.y);
                camera.setParameters(params);
            } catch(Exception e) {}
            try {
                params = camera.getParameters();
            } catch(Exception ee) {
                return R.string.err_camera_params;
            }
            fmt = params.getPreviewFormat();
            Log.debug(String.format("Try2< %dx%d, format:%d bpp:%d", wantSize.x, wantSize.y, fmt, ImageFormat.getBitsPerPixel(fmt)));
            if(params.getPreviewSize().width != wantSize.x || params.getPreviewSize().height != wantSize.y)
            {
                wantSize = findPreviewSize(params, new Point(320, 240));
                if(wantSize == null)
                    return R.string.setsize_fail;
                Log.debug(String.format("Try3> %dx%d", wantSize.x, wantSize.y));
                try {
                    params.setPreviewSize(wantSize.x, wantSize.y);
                    camera.setParameters(params);
                } catch(Exception e) {}
                try {
                    params = camera.getParameters();
                } catch(Exception ee) {
                    return R.string.err_camera_params;
                }
                fmt = params.getPreviewFormat();
                Log.debug(String.format("Try3< %dx%d, format:%d bpp:%d", wantSize.x, wantSize.y, fmt, ImageFormat.getBitsPerPixel(fmt)));
                if(params.getPreviewSize().width != wantSize.x || params.getPreviewSize().height != wantSize.y)
                    return R.string.setsize_fail;
            }
        }

        // setPreviewFps only edits params, so the change is committed here, and only when a range
        // was found.
        if(setPreviewFps(params)) {
            try {
                camera.setParameters(params);
            } catch(Exception e) {
                Log.error("Camera.SetFps failed");
            }
        }
        if(recHint) {
            try {
                // Parameters are reread before this change so it starts from what the driver
                // currently holds.
                params = camera.getParameters();
                params.setRecordingHint(true);
                camera.setParameters(params);
            } catch(Exception ee) {
                Log.error("setRecordingHint failed");
            }
        }
        // continuousFocus becomes true only if the device lists continuous video focus and accepts
        // it; autoFocus checks this flag.
        continuousFocus = false;
        if(contAF)
        {
            List<String> fm_list = null;
            try {
                params = camera.getParameters();
                fm_list = params.getSupportedFocusModes();
            } catch(Exception ee) {
                Log.error("getParams failed AF");
            }
            if(fm_list != null && fm_list.size() > 0) {
                if(fm_list.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    try {
                        params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                        camera.setParameters(params);
                        continuousFocus = true;
                    } catch(Exception ee) {
                        Log.error("setFocusMode failed");
                    }
                }
            }
        }
        try {
            updateDisplayOrientation();
        } catch(Exception e) {
            Log.error("Camera.setDisplayOrientation failed.." + e.toString());
        }

        // These fields must be set before allocateCallbackBuffers, which sizes its buffers from
        // previewWidth and previewHeight.
        w_clientSocket = socket;
        jpegMode = jpg_mode;
        quality = req_q;
        previewWidth = wantSize.x;
        previewHeight = wantSize.y;
        int cbuf_size;
        try {
            cbuf_size = allocateCallbackBuffers();
        } catch(Exception e) {
            Log.error("Camera.SetPreviewCb failed.." + e);
            return R.string.set_cb_fail;
        }
        // Any nonzero EncoderInit result aborts the start.
        int encoder_error = EncoderInit(wantSize.x, wantSize.y);
        if(encoder_error != 0)
            return R.string.fmc_encoder_fail;
        
        try {
            output = socket.getOutputStream();
        } catch (IOException e) {
            Log.error("Connection error.." + e.toString());
            return 0;
        }

        // Start
        frameQueue.clear();
        startTime = System.currentTimeMillis();
        streamThread = new StreamThread();
        // The encoded-output buffer takes the size returned by allocateCallbackBuffers;
        // readCommand reuses the same buffer.
        streamThread.buffer = new byte[cbuf_size];
        try {
            // No texture is attached yet; PreviewThread attaches the encoder's SurfaceTexture
            // after its GL setup and the stream header are done.
            camera.setPreviewTexture(null);
            camera.startPreview();
            // cameraRunning must be true before the threads start, because both loops exit as soon
            // as it is false.
            cameraRunning = true;
        } catch(Exception e) {
            Log.error("Camera.Start failed.." + e.toString());
            return R.string.cam_start_fail;
        }
        streamThread.start();
        previewThread = new PreviewThread();
        previewThread.pendingFrames.set(0);
        previewThread.start();
        handler.sendEmptyMessageDelayed(13, 1000);
        Log.error("stream started..");

        return 1;
    }

    /**
     * For 640x480, yuvSize = 640*480*3/2 = 460800 bytes per camera buffer, and the returned size
     * is 460800 + 153600 = 614400. One buffer is queued when skipFrames is set and four otherwise.
     * The camera fills only buffers it holds, so StreamThread must hand each one back with
     * addCallbackBuffer.
     */
    int allocateCallbackBuffers()
    {
        final int yuvSize = previewWidth * previewHeight * 3/2;
        final int encBufSize = yuvSize + previewWidth * previewHeight/2;
        camera.addCallbackBuffer(new byte[yuvSize]);
        if(!skipFrames) {
            camera.addCallbackBuffer(new byte[yuvSize]);
            camera.addCallbackBuffer(new byte[yuvSize]);
            camera.addCallbackBuffer(new byte[yuvSize]);
        }
        camera.setPreviewCallbackWithBuffer(previewCallback);
        return encBufSize;
    }

    /**
     * torchSupported is true only if the supported list names torch mode. When zoom is
     * unsupported, maxZoom and zoomLevel keep their earlier values.
     */
    void readCapabilities(Camera.Parameters params)
    {
        torchSupported = false;
        List<String> flashModes = params.getSupportedFlashModes();
        if(flashModes != null) {
            for(int i = 0; i < flashModes.size(); i++) {
                if(flashModes.get(i).equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                    torchSupported = true;
                    break;
                }
            }
        } else
            torchSupported = false;
        zoomSupported = params.isZoomSupported();
        if(zoomSupported) {
            maxZoom = params.getMaxZoom();
            zoomLevel = params.getZoom();
        }
    }

    boolean hasOverlay;

    int[] encoderTables;

    /**
     * Searches in two passes: first among sizes with exactly the desired width-to-height ratio,
     * then among all sizes. Each pass picks the smallest Log.diff in width, breaking ties on
     * height, and a size wins only if its width difference is under 2048. The result is written
     * into desired, and that same Point is returned; null means no list or no candidate. For
     * example, wanting 800x600 from 1280x720 and 640x480, only 640x480 shares the ratio.
     */
    Point findPreviewSize(Camera.Parameters params, Point desired)
    {
        List<Camera.Size> allSizes = params.getSupportedPreviewSizes();
        if(allSizes == null)
            return null;

        Point best = desired;
        int min_d, min_d2;
        float w, h, ratio, want_ratio;

        want_ratio = (float) desired.x / desired.y;
        min_d = min_d2 = 2048;

        int best_i = 2048;
        for(int i = 0; i < allSizes.size(); i++) {
            Camera.Size s = allSizes.get(i);
            w = s.width;
            h = s.height;
            ratio = w / h;
            // Float ratios must match exactly: 1280x720 and 1920x1080 give the same float, but a
            // size one pixel off does not.
            if(ratio == want_ratio) {
                int di = Log.diff(s.width, desired.x);
                int dj = Log.diff(s.height, desired.y);
                if(di < min_d || (di == min_d && dj < min_d2)) {
                    min_d = di;
                    min_d2 = dj;
                    best_i = i;
                }
            }
        }
        if(best_i < allSizes.size()) {
            best.x = allSizes.get(best_i).width;
            best.y = allSizes.get(best_i).height;
            return best;
        }

        min_d = min_d2 = 2048;
        best_i = 2048;
        for(int i = 0; i < allSizes.size(); i++) {
            Camera.Size s = allSizes.get(i);
            int di = Log.diff(s.width, desired.x);
            int dj = Log.diff(s.height, desired.y);
            if(di < min_d || (di == min_d && dj < min_d2)) {
                min_d = di;
                min_d2 = dj;
                best_i = i;
            }
        }
        if(best_i < allSizes.size()) {
            best.x = allSizes.get(best_i).width;
            best.y = allSizes.get(best_i).height;
            return best;
        }
        return null;
    }

    /**
     * Values from getSupportedPreviewFpsRange are frames per second times 1000. A range qualifies
     * only if its upper bound is above 5000 and at most 40000. The one whose upper bound is
     * closest to 30000 by Log.diff wins, and ties go to the higher bound. The range is written
     * into params but not committed, and the result says whether one was chosen.
     */
    boolean setPreviewFps(Camera.Parameters params)
    {
        List<int[]> fps = params.getSupportedPreviewFpsRange();
        if(fps == null || fps.size() == 0)
            return false;
        int min_i = 256;
        int min_d = 100000, max_fps = 0;
        for(int i = 0; i < fps.size(); i++) {
            int[] actual = fps.get(i);
            // The upper end is found by comparison, so a range listed high-first is still handled.
            int top = actual[0] > actual[1] ? actual[0] : actual[1];
            if(top > 5000 && top <= 40000) {
                int diff = Log.diff(top, 30000);
                if(diff < min_d || (diff == min_d && top > max_fps)) {
                    min_d = diff;
                    min_i = i;
                    max_fps = top;
                }
            }
        }
        boolean ok = false;
        if(min_i < 128) {
            int[] res = fps.get(min_i);
            int min_fps, max_fps2;
            min_fps = res[0] < res[1] ? res[0] : res[1];
            max_fps2 = res[0] > res[1] ? res[0] : res[1];
            Log.debug("~fps: " + min_fps + " - " + max_fps2);
            params.setPreviewFpsRange(min_fps, max_fps2);
            ok = true;
        }
        return ok;
    }

    // renderer

    void updateRendererSize() {
        // Preview height is passed before width, the reverse of the field order, followed by the
        // view's current pixel size.
        renderer.setSizes(previewHeight, previewWidth, textureView.getWidth(), textureView.getHeight());
    }

    /**
     * If the surface is already ready, the call only clears stalled. The semaphore keeps
     * PreviewThread from drawing while the surface is swapped. The renderer is resized here only
     * while streaming; otherwise PreviewThread sizes it when it starts.
     */
    public void attachTexture(TextureView texView)
    {
        stalled = false;
        if(surfaceReady)
            return;
        surfaceLock.acquireUninterruptibly();
        textureView = texView;
        textureView.setSurfaceTextureListener(surfaceListener);
        SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
        renderer.attachSurface(surfaceTexture);
        surfaceReady = true;
        if(cameraRunning) {
            updateRendererSize();
        }
        surfaceLock.release();
    }

    /**
     * The surface listener calls this when the view's texture is destroyed; from then on drawFrame
     * receives surfaceReady as false.
     */
    public void detachTexture()
    {
        surfaceLock.acquireUninterruptibly();
        surfaceReady = false;
        renderer.detachSurface();
        surfaceLock.release();
    }

    /**
     * degrees stays 0, so the result depends only on the sensor orientation. A back camera at 90
     * gives 90, and a front camera at 270 gives (360 - 270) % 360 = 90 to undo mirroring.
     */
    public void updateDisplayOrientation()
    {
        if(camera == null || cameraInfo == null)
            return;

        int degrees = 0;
        int displayOrientation;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            displayOrientation = (cameraInfo.orientation + degrees) % 360;
            displayOrientation = (360 - displayOrientation) % 360;  // compensate the mirror
        } else {  // back-facing
            displayOrientation = (cameraInfo.orientation - degrees + 360) % 360;
        }

        try {
            camera.setDisplayOrientation(displayOrientation);
        } catch(Exception e) {
            Log.error("Camera.setDisplayOrientation failed: " + e.toString());
        }
    }

    /**
     * imageDir is built only once. Mounted storage becomes readable and writable and gets the
     * image folder created; read-only mounting clears only writability; any other state clears
     * both.
     */
    public void initStorage()
    {
        String extDevState = Environment.getExternalStorageState();
        if (imageDir == null)
            imageDir = new File(Environment.getExternalStorageDirectory() + File.separator + "DroidCamX" + File.separator + "images");
        if (Environment.MEDIA_MOUNTED.equals(extDevState)) {
            storageWritable = true;
            storageReadable = true;
            if (!imageDir.exists()) {
                imageDir.mkdirs();
            }
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extDevState)) {
            storageReadable = true;
            storageWritable = false;
        } else {
            storageWritable = false;
            storageReadable = false;
        }
    }

    /**
     * An out-of-range index falls back to camera 0. If the info lookup fails, cameraInfo becomes
     * null, which turns updateDisplayOrientation into a no-op. If opening by index fails,
     * Camera.open() with no index is tried, and the result tells whether a camera is now held.
     */
    public boolean openCamera(int camera_idx)
    {
        boolean ok = true;
        if(camera_idx < 0 || camera_idx >= Camera.getNumberOfCameras())
            camera_idx = 0;
        try {
            Camera.getCameraInfo(camera_idx, cameraInfo);
        } catch(Exception ee) {
            cameraInfo = null;
        }
        try {
            camera = Camera.open(camera_idx);
        } catch(Exception ee) {
            camera = null;
            Log.error("CameraOpen():i=" + camera_idx + "; e=" + ee.toString());
        }
        if(camera == null) {
            Log.debug("using default camera");
            try {
                camera = Camera.open();
            } catch(Exception e) {
                camera = null;
                Log.error("CameraOpen():e=" + e.toString());
            }
        }
        if(camera == null)
            ok = false;
        return ok;
    }

    /**
     * Returns null when there are no cameras, and otherwise at most 8 names chosen by facing
     * direction. A camera whose info can't be read is skipped while the array keeps its length, so
     * its trailing slots stay null.
     */
    public static String[] getCameraNames(Context ctx)
    {
        int n = Camera.getNumberOfCameras();
        if(n <= 0)
            return null;
        if(n > 8)
            n = 8;
        String[] cameraNames = new String[n];
        Camera.CameraInfo info = new Camera.CameraInfo();
        int k = 0;
        for(int i = 0; i < n; i++)
        {
            try {
                Camera.getCameraInfo(i, info);
            } catch(Exception ee) {
                continue;
            }
            if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                cameraNames[k++] = ctx.getResources().getString(R.string.front);
            else
                cameraNames[k++] = ctx.getResources().getString(R.string.back);
        }
        return cameraNames;
    }

    /**
     * setFlashMode(0) runs first because it does nothing once cameraRunning is false. Clearing
     * cameraRunning ends both thread loops. Each thread is also interrupted and joined for up to
     * 96 ms, and then the client socket is closed and the encoder finished; when not running, only
     * this cleanup happens.
     */
    public void stopCamera()
    {
        if(cameraRunning) {
            Log.debug("Stop camera");
            setFlashMode(0);
            try {
                camera.stopPreview();
                camera.setPreviewCallbackWithBuffer(null);
            } catch(Exception e) {}
            cameraRunning = false;
            runDuration = System.currentTimeMillis() - startTime;
        }
        if(previewThread != null) {
            try {
                previewThread.interrupt();
                previewThread.join(96);
            } catch(Exception e) {}
            previewThread = null;
        }
        if(streamThread != null) {
            try {
                streamThread.interrupt();
                streamThread.join(96);
            } catch(Exception e) {}
            streamThread = null;
        }
        if(w_clientSocket != null) {
            SocketUtil.close(w_clientSocket);
            w_clientSocket = null;
        }
        EncoderFinish();
    }

    /**
     * Stops streaming before releasing the device, and empties frameQueue so no old buffers are
     * left for the next start.
     */
    public void releaseCamera()
    {
        Log.debug("Release camera");
        if(camera != null) {
            stopCamera();
            try {
                camera.release();
            } catch(Exception e) {}
            camera = null;
        }
        frameQueue.clear();
    }

    /**
     * Runs on the camera's callback thread; if the queue already holds 4 frames, offer drops this
     * one.
     */
    final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override public void onPreviewFrame(byte[] data, Camera camera) {
            if(data != null)
                frameQueue.offer(data);
        }
    };

    /**
     * Each file is named from the current time and written to imageDir, and its name goes to the
     * handler as message 0. The preview is restarted afterward because the camera stops preview
     * when taking a picture.
     */
    final Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override public void onPictureTaken(byte[] data, android.hardware.Camera camera) {
            String name = String.format("IMG-%s.jpg", new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()));
            FileOutputStream f = null;
            try {
                f = new FileOutputStream(imageDir.getAbsolutePath() + File.separator + name);
                f.write(data);
                f.flush();
                f.close();
                Message msg = Message.obtain();
                msg.what = 0;
                msg.obj = name;
                handler.sendMessage(msg);
            } catch (Exception ex) {
                Log.error("ERROR SAVING FILE: " + ex);
                if(f != null) try { f.close(); } catch(IOException ignored) {}
            }
            camera.startPreview();
        }
    };

    /**
     * Keeps the renderer in step with the view: destroying the texture detaches it, and resizing
     * while streaming updates the renderer's sizes.
     */
    TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener()
    {
        @Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) { }
        @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            detachTexture();
            // Returning true tells the view that it may release the SurfaceTexture itself.
            return true;
        }
        @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            if(cameraRunning)
                updateRendererSize();
        }
        @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) { }
    };

    /**
     * Does the GL work on its own thread. It sets up the renderer and encoder, writes the stream
     * header, attaches the encoder's SurfaceTexture to the camera, and then draws at most one
     * pending frame per pass. onFrameAvailable only raises pendingFrames.
     */
    class PreviewThread extends Thread implements SurfaceTexture.OnFrameAvailableListener
    {
        final AtomicInteger pendingFrames = new AtomicInteger();

        @Override
        public void run()
        {
            Log.debug("thr(v)start");

            boolean err = false;
            SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
            renderer.init(surfaceTexture);
            renderer.prepare();
            // If encoder setup fails, message 5 is sent with a reason and the thread ends without
            // attaching a texture.
            if(encoder.init(this, previewWidth, previewHeight)) {
                encoder.prepare();
                updateRendererSize();
            } else {
                handler.obtainMessage(5, "egl prog error").sendToTarget();
                return;
            }

            try {
                // jpegMode 0 sends an HTTP response header for a multipart stream. Other modes
                // send width and height as two bytes each, high byte first, since write(int) keeps
                // only the low 8 bits; 640 becomes 0x02 0x80. Mode 2 adds one quality byte, and
                // modes 3 and 4 add quality plus 30, then quality2 as four bytes, low byte first.
                if(jpegMode == 0) {
                    output.write(("HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace;boundary=--dcmjpeg\r\n" +
                                 "Connection: Keep-Alive\r\nExpires: 0\r\nVary: *\r\nCache-Control: no-store, must-revalidate\r\n" +
                                 "Access-Control-Allow-Origin: *\r\nAccess-Control-Allow-Methods: GET\r\n\r\n").getBytes());
                } else {
                    output.write(previewWidth >> 8);
                    output.write(previewWidth);
                    output.write(previewHeight >> 8);
                    output.write(previewHeight);
                    if(jpegMode == 2) {
                        output.write(quality);
                    } else if(jpegMode == 3 || jpegMode == 4) {
                        output.write(quality + 30);
                        output.write(quality2);
                        output.write(quality2 >> 8);
                        output.write(quality2 >> 16);
                        output.write(quality2 >> 24);
                    }
                }
                output.flush();
            } catch(IOException e) {
                Log.error(e.toString());
                // A header write failure is acted on only in the loop, which sends message 5 and
                // stops drawing.
                err = true;
            }
            try {
                Thread.sleep(20);
            } catch(InterruptedException ie) {}

            try {
                // The header has already been written by the time the camera starts sending frames
                // into the encoder's texture.
                camera.setPreviewTexture(encoder.getSurfaceTexture());
            } catch(Exception e) {
                Log.error("Camera.setPreviewTexture failed.." + e.toString());
                handler.obtainMessage(5, "camera preview error").sendToTarget();
                encoder.release();
                renderer.release();
                return;
            }

            while(cameraRunning)
            {
                if(err) {
                    handler.sendEmptyMessage(5);
                    break;
                }
                // One frame is drawn per pass, so a backlog is worked off one frame per sleep.
                // Drawing happens under surfaceLock, so surfaceReady can't change in the middle of
                // a draw.
                if(pendingFrames.get() > 0) {
                    try {
                        surfaceLock.acquireUninterruptibly();
                        encoder.drawFrame(surfaceReady, stalled);
                    } catch(Exception e) {
                        err = true;
                    }
                    surfaceLock.release();
                    pendingFrames.decrementAndGet();
                }
                try {
                    // When the view is not ready or is stalled, the loop drops to one pass per 500
                    // ms.
                    Thread.sleep((surfaceReady && !stalled) ? /* at most 25fps */ 40 : 500);
                } catch(InterruptedException ie) {
                    break;
                }
            }

            // Both GL objects are released on every way out of the loop, including an interrupt
            // from stopCamera.
            encoder.release();
            renderer.release();

            Log.debug("thr(v)end");
        }

        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            pendingFrames.incrementAndGet();
        }
    }

    /**
     * Works through frameQueue in this order: encode each frame into buffer, return the camera
     * buffer, write the frame to the client, serve queued snapshot sockets, and check for control
     * commands.
     */
    class StreamThread extends Thread
    {
        byte[] buffer;

        @Override
        public void run()
        {
            Log.debug("thr(s)start");
            byte[] cameraBuffer = null;
            // quality here is a local adaptive JPEG quality that starts at 78 and is separate from
            // the quality field.
            int errors = 0, frameCount = 0, sent = 0, reduced = 0, quality = 78, reduceFactor = 0;
            long t1, t2;
            // The overlay is applied only in the HTTP multipart mode.
            boolean filterLogo = hasOverlay && jpegMode == 0;

            t1 = System.currentTimeMillis();
            while(cameraRunning)
            {
                if(errors != 0) {
                    handler.sendEmptyMessage(5);
                    break;
                }

                try {
                    // The short poll lets the loop recheck cameraRunning every 5 ms while no
                    // frames arrive.
                    cameraBuffer = frameQueue.poll(5, TimeUnit.MILLISECONDS);
                } catch(Exception e) {
                    break;
                }
                if(cameraBuffer == null) {
                    continue;
                }
                frameCount++;
                t2 = System.currentTimeMillis();

                // About every 2 s, frameCount >> 1 is the frame rate. At 16 fps or less, a quality
                // above 71 drops by 12 (78 to 66). At 17 to 20 fps, a quality above 78 drops by 8.
                // Above 20 fps it rises by 4 while below 88 (78, 82, 86, 90). With skipFrames,
                // rates above 20 give reduceFactor = fps / (fps - 20); at 25 fps that is 5, so
                // every fifth frame is dropped.
                if(t2 - t1 >= 1998) {
                    if((frameCount >> 1) <= 16) {
                        if(quality > 71)
                            quality -= 12;
                        if(skipFrames)
                            reduceFactor = 0;
                    } else if((frameCount >> 1) <= 20) {
                        if(quality > 78)
                            quality -= 8;
                        if(skipFrames)
                            reduceFactor = 0;
                    } else {
                        if(quality < 88)
                            quality += 4;
                        if(skipFrames) {
                            reduceFactor = (frameCount >> 1) / ((frameCount>>1) - 20);
                        }
                    }
                    t1 = t2;
                    frameCount = 0;
                    sent = 0;
                    reduced = 0;
                }
                
                // && binds before ||, so a frame is dropped either by the reduceFactor rule or by
                // halfRate on even counts. A dropped frame's buffer still goes back to the camera,
                // or the camera would run out of buffers.
                if(skipFrames && reduceFactor > 0 && (frameCount % reduceFactor == 0) || halfRate && (frameCount % 2 == 0)) {
                    reduced++;
                    if(cameraRunning && camera != null) {
                        camera.addCallbackBuffer(cameraBuffer);
                    }
                    continue;
                }
                // The camera buffer is handed back only after encoding, because the camera may
                // refill it as soon as it gets it back.
                int len = EncoderDoIt(cameraBuffer, buffer, jpegMode, quality, filterLogo ? 1 : 0);
                if(cameraRunning && camera != null) {
                    camera.addCallbackBuffer(cameraBuffer);
                }
                try {
                    String header_id = null;
                    // Mode 0 wraps each frame as a multipart part with its Content-Length. Other
                    // modes prefix the length as four bytes, low byte first, so 1000 becomes 0xE8
                    // 0x03 0x00 0x00.
                    if(jpegMode == 0) {
                        header_id = Integer.toString(len);
                        output.write(("--dcmjpeg\r\nContent-Type: image/jpeg\r\n" +
                                "Access-Control-Allow-Origin: *\r\nAccess-Control-Allow-Methods: GET\r\n" +
                                "Content-Length: ").getBytes());
                        output.write(header_id.getBytes());
                        output.write("\r\n\r\n".getBytes());
                    } else {
                        output.write(len);
                        output.write(len >> 8);
                        output.write(len >> 16);
                        output.write(len >> 24);
                    }
                    output.write(buffer, 0, len);
                } catch(Exception e) {
                    // An error does not end this pass; the next pass sees errors, sends message 5
                    // and exits.
                    errors = 1;
                    Log.error(e.toString());
                }
                sent++;

                // Every waiting snapshot socket gets the same encoded frame as a complete HTTP
                // JPEG response, with a download file name taken from the current time, and is
                // then closed. A socket that fails is closed and dropped.
                if(pendingSockets.size() > 0) {
                    String name = String.format("%s.jpg", new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()));
                    String id = null;
                    while(pendingSockets.size() > 0)
                    {
                        if(id == null) {
                            id = Integer.toString(len);
                        }
                        Socket socket = pendingSockets.pop();
                        try {
                            socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nAccess-Control-Allow-Origin: *\r\n" +
                            "Access-Control-Allow-Methods: GET\r\n" +
                            "Content-Type: image/jpeg\r\n" +
                            "Connection: Close\r\n" +
                            "Expires: 0\r\nVary: *\r\n" +
                            "Cache-Control: no-store, must-revalidate\r\n" +
                            "Content-Length: ").getBytes());
                            socket.getOutputStream().write(id.getBytes());
                            socket.getOutputStream().write("\r\nContent-Disposition: attachment; filename=droidcam-".getBytes());
                            socket.getOutputStream().write(name.getBytes());
                            socket.getOutputStream().write("\r\n\r\n".getBytes());
                            socket.getOutputStream().write(buffer, 0, len);
                            socket.close();
                        } catch(Exception e) {
                            SocketUtil.close(socket);
                        }
                    }
                }
                try {
                    // Incoming commands are read into the same buffer as the JPEG. This runs only
                    // after the frame has been sent to the stream and every snapshot client.
                    readCommand();
                } catch(Exception e) {
                    errors = 1;
                    Log.error(e.toString());
                }
            }
            Log.debug("thr(s)end");
        }

        /**
         * Reads only the bytes already available, into the shared frame buffer. Text acts only if
         * it starts with the control prefix, and the tests run in order with the first match
         * winning, so a command containing both 8 and 6 sends only message 13. In the ?3= form,
         * everything after the marker is taken as a white-balance name, and unknown names become
         * code 0.
         */
        void readCommand() throws IOException
        {
            if((w_clientSocket != null) && (w_clientSocket.getInputStream() != null)) {
                if(w_clientSocket.getInputStream().available() > 0)
                {
                    int ret = w_clientSocket.getInputStream().read(buffer, 0, buffer.length);
                    if(ret > 0)
                    {
                        String command = new String(buffer, 0, ret);
                        if(command.startsWith("CMD /v1/ctl?")) {
                            if(command.contains("8")) {
                                handler.sendEmptyMessage(13);
                            } else if(command.contains("6")) {
                                handler.sendEmptyMessage(11);
                            } else if(command.contains("7")) {
                                handler.sendEmptyMessage(12);
                            } else if(command.contains("9")) {
                                handler.sendEmptyMessage(14);
                            } else if(command.contains("?1")) {
                                handler.obtainMessage(10, 0, 0, null).sendToTarget();
                            } else if(command.contains("?2")) {
                                handler.obtainMessage(10, 1, 0, null).sendToTarget();
                            } else if(command.contains("?3=")) {
                                String wb = command.substring(command.indexOf("?3=")+3, command.length());
                                handler.obtainMessage(9, whiteBalanceCode(wb), 0, null).sendToTarget();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Codes 0 to 3 select auto, 50 Hz, 60 Hz or off; any other code falls through default to auto.
     */
    static String antibandingName(int val) {
        String abname;
        switch(val) {
            default:
            case 0:
                abname = Camera.Parameters.ANTIBANDING_AUTO;
                break;
            case 1:
                abname = Camera.Parameters.ANTIBANDING_50HZ;
                break;
            case 2:
                abname = Camera.Parameters.ANTIBANDING_60HZ;
                break;
            case 3:
                abname = Camera.Parameters.ANTIBANDING_OFF;
                break;
        }
        return abname;
    }

    /**
     * Reverses whiteBalanceName for the eight listed modes; any other string maps to 0.
     */
    static int whiteBalanceCode(String wb) {
        int code;
        switch(wb) {
            default:
            case Camera.Parameters.WHITE_BALANCE_AUTO:
                code = 0;
                break;
            case Camera.Parameters.WHITE_BALANCE_INCANDESCENT:
                code = 1;
                break;
            case Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT:
                code = 2;
                break;
            case Camera.Parameters.WHITE_BALANCE_TWILIGHT:
                code = 3;
                break;
            case Camera.Parameters.WHITE_BALANCE_FLUORESCENT:
                code = 4;
                break;
            case Camera.Parameters.WHITE_BALANCE_DAYLIGHT:
                code = 5;
                break;
            case Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT:
                code = 6;
                break;
            case Camera.Parameters.WHITE_BALANCE_SHADE:
                code = 7;
                break;
        }
        return code;
    }

    /**
     * Codes outside 0 to 7 give auto.
     */
    static String whiteBalanceName(int code) {
        String wb;
        switch(code) {
            default:
            case 0:
                wb = Camera.Parameters.WHITE_BALANCE_AUTO;
                break;
            case 1:
                wb = Camera.Parameters.WHITE_BALANCE_INCANDESCENT;
                break;
            case 2:
                wb = Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT;
                break;
            case 3:
                wb = Camera.Parameters.WHITE_BALANCE_TWILIGHT;
                break;
            case 4:
                wb = Camera.Parameters.WHITE_BALANCE_FLUORESCENT;
                break;
            case 5:
                wb = Camera.Parameters.WHITE_BALANCE_DAYLIGHT;
                break;
            case 6:
                wb = Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT;
                break;
            case 7:
                wb = Camera.Parameters.WHITE_BALANCE_SHADE;
                break;
        }
        return wb;
    }

    /**
     * These native entry points come from the library loaded below. startCamera treats a nonzero
     * EncoderInit result as failure, and StreamThread uses the EncoderDoIt result as the length of
     * the encoded data in bufJpeg.
     */
    private native void EncoderFinish();
    private native int EncoderInit(int w, int h);
    private native int EncoderDoIt(byte[] bufPicture, byte[] bufJpeg, int flip, int quality, int filterMode);
    private native void SetOverlayText(byte[] logo);

    static {
        // Runs when the class is initialized, so the native methods are bound before the
        // constructor calls SetOverlayText.
        System.loadLibrary("ndk3");
    }
}
