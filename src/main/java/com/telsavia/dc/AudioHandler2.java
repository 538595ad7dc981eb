package com.telsavia.dc;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import java.io.IOException;
import java.net.Socket;

public class AudioHandler2
{
	AudioRecord audioRecord;

	RecordThread recordThread;
	Handler handler;
	Socket socket;
	
	static {
		System.loadLibrary("ndk1");
	}
	
	private native int ndkInit();
	private native void ndkFree();
        final native int nativeSoundEncode(short[] buffer, byte[] audiobuf, int offs, int len);

	public AudioHandler2(Handler handler)
	{
		this.handler 	 = handler;
		this.socket  	 = null;
		this.recordThread = null;
	}

	// Tries each source, channel layout and sample rate until a recorder initializes
	private boolean initAudioRecord()
	{
		// Only 8000 Hz is tried; adding rates here widens the search, and the first combination
		// that initializes wins.
		final int sampleRates[] = { 8000 };
		final int channels[] = { AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO };
		final int audioSources[] = { MediaRecorder.AudioSource.CAMCORDER, MediaRecorder.AudioSource.DEFAULT };

		int[] bufferSize = new int[1];
		
		for( int src = 0; src < audioSources.length; src++ )
		{
			// Reset per source so a recorder left uninitialized by the previous source is not
			// mistaken for success.
			audioRecord = null;
			for( int ch=0; ch < channels.length; ch++ ) {
				for( int sr=0; sr < sampleRates.length; sr++ ) 
				{
					try {
						bufferSize[0] = AudioRecord.getMinBufferSize(sampleRates[sr], 
								channels[ch], AudioFormat.ENCODING_PCM_16BIT);
						
						audioRecord = new AudioRecord(
							audioSources[src], 
							sampleRates[sr], 
							channels[ch], 
							AudioFormat.ENCODING_PCM_16BIT, 
							bufferSize[0]*2);
						
						if( audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
							break;
						}
					} catch (Exception e) {
					    String err = "Error starting audio @0 e:" + e;
					}
				}
				
				if( audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED ) {
					break;
				}
			}
			
			if( audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED ) {
				break;
			}
		}
		
		// The native side is set up even when no recorder was found, so release() always has
		// something to free.
		ndkInit();
		// True even if the last recorder failed to initialize; start() checks the state again
		// before recording.
		return (audioRecord != null);
	}
	
	public final boolean isRunning() {
		return (recordThread != null && recordThread.isAlive()); 
	}

	public final boolean start(Socket socket)
	{
		if (audioRecord == null) {
			if ( !initAudioRecord() ) {
				return false;
			}
		}

		if ((audioRecord.getState() == AudioRecord.STATE_INITIALIZED) && 
		    (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING ))
		{
			try {
			    audioRecord.startRecording();
			} catch (Exception e) {
				return false;
			}

			this.socket = socket;
			// The socket must be stored before the thread starts, since the thread reads it from
			// this object.
			recordThread = new RecordThread(this);
			recordThread.running = true;
			recordThread.start();
			return true;
		}

		return false;
	}
	
	public final void release()
	{
		if (audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}
		ndkFree();
	}

	public final void stop()
	{
		if (isRunning())
		{
			recordThread.running = false;
			try {
				// Waits at most 300 ms; the thread may still be running when the reference is
				// dropped.
				recordThread.join(300);
			} catch (InterruptedException e) {}
			// Cleared even after a timed-out join so isRunning() reports stopped and start() can
			// create a new thread.
			recordThread = null;
		}

		if( audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
		{
		    try {
			    audioRecord.stop();
		    } catch (Exception e) {}
		}
		
		if ( socket != null ) { try {
			socket.close();
		} catch (IOException e) {}
		}
	}	
}
