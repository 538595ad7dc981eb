package com.telsavia.droidcam;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.telsavia.dc.VideoEncoder;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

public class DroidCamService extends Service
{
    long lastUpdateTime = 0;
    Socket socket = null;

    /** Clients connect here; an Intent extra "port" overrides it. */
    static final int PORT = 4747;
    ServerSocket server = null;
    CameraHandler cameraHandler = null;
    VideoEncoder encoder = null;
    CameraConfig.Settings settings = null;

    Thread updateThread = null;

	DroidCamService instance;
    private final IBinder binder = new LocalBinder(this);
    final Handler handler = new UpdateHandler(this);

    HashMap counters;
    
    static void noop() {};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if( server == null ) listen(intent == null ? PORT : intent.getIntExtra("port", PORT));
		resetTimer();
		return START_STICKY;
	}

    /** Accepts clients on its own thread and serves each one's request on the main thread. */
    final void listen(int port) {
        final ServerSocket ss;
        try {
            server = ss = new ServerSocket(port);
        } catch (IOException e) {
            AppUtils.logError("listening on " + port + " failed: " + e);
            return;
        }
        new Thread(() -> {
            byte[] buf = new byte[1024];
            for (;;) {
                Socket client;
                try {
                    client = ss.accept();
                } catch (IOException e) {
                    break;
                }
                try {
                    client.setSoTimeout(2000);
                    int n = client.getInputStream().read(buf);
                    client.setSoTimeout(0);
                    String request = new String(buf, 0, Math.max(n, 0));
                    handler.post(() -> serve(client, request));
                } catch (IOException e) {
                    SocketUtil.close(client);
                }
            }
        }).start();
    }

    /**
     * GET /video[?WxH]: MJPEG over HTTP multipart; CMD /v1/video?WxH: raw MJPEG; CMD /v1/avc?WxH:
     * H.264; GET /shot.jpg: one JPEG of the running MJPEG stream. One stream at a time; anything
     * else is closed.
     */
    final void serve(Socket client, String request) {
        String line = request.split("\r?\n", 2)[0];
        if( line.startsWith("GET /shot.jpg") && encoder instanceof MjpegVideoEncoder ) {
            ((MjpegVideoEncoder) encoder).addClient(client);
            return;
        }
        boolean avc = line.startsWith("CMD /v1/avc");
        if( encoder != null || !(avc || line.startsWith("GET /video") || line.startsWith("CMD /v1/video")) ) {
            SocketUtil.close(client);
            return;
        }

        CameraConfig.Settings s = new CameraConfig.Settings();
        int[] size = AppUtils.parseSize(line, 640, 480);
        s.width = size[0];
        s.height = size[1];
        s.streamMode = line.startsWith("GET") ? 1 : 0;
        if( avc ) s.format = 3;

        cameraHandler = new CameraHandler(this, 0);
        VideoEncoder enc = avc ? new H264Encoder() : new MjpegVideoEncoder();
        try {
            int err = cameraHandler.start(s);
            if( err != 0 ) throw new IOException(getString(err));
            if( !avc ) {
                s.width = cameraHandler.previewWidth;
                s.height = cameraHandler.previewHeight;
            }
            enc.prepare(s);
        } catch (IOException e) {
            AppUtils.logError("stream start failed: " + e.getMessage());
            cameraHandler.release();
            cameraHandler = null;
            SocketUtil.close(client);
            return;
        }
        settings = s;
        encoder = enc;
        socket = client;
        enc.start(cameraHandler, handler, client);
    }

    /** Frees the stream's encoder, which closes its client, and the camera. */
    final void releaseStream() {
        if( encoder != null ) {
            encoder.release();
            encoder = null;
        }
        if( cameraHandler != null ) {
            cameraHandler.release();
            cameraHandler = null;
        }
        socket = null;
    }

    public final void scheduleUpdateCheck() 
    {
    	long now = System.currentTimeMillis();
    	// 6 hours in milliseconds: 6 * 3600 * 1000 = 21,600,000.
    	if( now >= lastUpdateTime + 6 * 3600 * 1000 ) {
    		// Only one update thread is started; it is never cleared here, so later calls do not
    		// start another.
    		if( updateThread == null ) {
    			updateThread = new UpdateThread(this);
    			updateThread.start();
    		}
    	}
    	
	// Re-posts message 1 every 3.5 s whether or not a check ran.
	handler.sendEmptyMessageDelayed(1, 3500);
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	instance = this;
    	counters = new HashMap();
    }
    
    public final void incrementCounter(int message, int cntr) {
    	if( counters.containsKey(message) ) {
    		// An existing count replaces the passed initial value and is incremented; an absent
    		// key stores cntr as given.
    		cntr = ((Integer)counters.get(message)).intValue();
    		cntr++;
    	}
    	
    	counters.put(message, cntr);
    }
    
    final void recordLatency(long roundtrip) {
    	// Buckets are upper-inclusive: 50 ms counts under 110, 51 ms under 111, over 1000 ms under
    	// 115.
    	if( roundtrip <= 50 ) {
    		incrementCounter(110, 1);
    	} else if( roundtrip <= 100 ) {
    		incrementCounter(111, 1);
    	} else if( roundtrip <= 250 ) {
    		incrementCounter(112, 1);
    	} else if( roundtrip <= 500 ) {
    		incrementCounter(113, 1);
    	} else if( roundtrip <= 1000 ) {
    		incrementCounter(114, 1);
    	} else {
    		incrementCounter(115, 1);
    	}
    }
    
    public final void resetTimer() {
        // Cancels the pending periodic message 1 before queuing message 0.
        handler.removeMessages(1);
	handler.sendEmptyMessageDelayed(0, 3500);
    }
    
    @Override
    public void onDestroy() 
    {
    	super.onDestroy();

    	if( server != null ) {
    		try {
    			server.close();
			} catch (IOException e) {}
			server = null;
    	}

    	if( socket != null ) {
    		try {
    			socket.close();
			} catch (IOException e) {}
			socket = null;
    	}
    	releaseStream();

    	instance = null;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
