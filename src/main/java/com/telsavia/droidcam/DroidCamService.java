package com.telsavia.droidcam;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;

public class DroidCamService extends Service
{
    long lastUpdateTime = 0;
    Socket socket = null;

    Thread updateThread = null;

	DroidCamService instance;
    private final IBinder binder = new LocalBinder(this);
    final Handler handler = new UpdateHandler(this);

    HashMap counters;
    
    static void noop() {};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		String msg = "Received start id " + startId;
		return START_STICKY;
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
    	
    	String mesg = String.format("%d -> %d", message, cntr);
		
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

    	if( socket != null ) {
    		try {
    			socket.close();
			} catch (IOException e) {}
			socket = null;
    	}

    	instance = null;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
