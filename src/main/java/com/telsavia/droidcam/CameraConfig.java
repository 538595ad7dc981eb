package com.telsavia.droidcam;

public final class CameraConfig {
    /** An encoder's run status. */
    public static final int STOPPED = 0;
    public static final int READY = 1;
    public static final int RUNNING = 2;

    /** What one stream asks of the camera and its encoder. */
    public static class Settings {
        public int width = 640;
        public int height = 480;
        /** 3 is H.264; for MJPEG it is the raw stream's format byte. */
        public int format;
        public int fps = 30;
        public boolean limitFps;
        public boolean recordingHint;
        /** "droidcam" turns the display orientation on. */
        public String mode = "";
        public CameraHandler.CameraParams[] cameraParams;

        /* H.264 */
        public int rotation;
        public int sessionId;
        /** In kbps. */
        public int bitrate = 2000;
        public int iFrameInterval = 2;

        /* MJPEG */
        public int quality = 80;
        /** 1 is HTTP multipart, else raw. */
        public int streamMode;
        public boolean adaptive;
        public boolean halfRate;
    }
}
