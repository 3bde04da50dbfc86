package melnevex.lib.v3.audio.player;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Process;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.crypto.Cipher;

import org.apache.commons.io.IOUtils;

import melnevex.lib.v3.audio.player.download.AudioDownloader;

public class NativeAudioPlayer extends MediaPlayer implements MediaPlayer.OnBufferingUpdateListener, 
										MediaPlayer.OnCompletionListener,
										MediaPlayer.OnErrorListener,
										MediaPlayer.OnPreparedListener
{
	
	/**
	 * Created by createInstance, which setListener calls; getInstance returns null until then, and
	 * this object is separate from the one setListener was called on.
	 */
	private static NativeAudioPlayer sharedInstance;
	private PlaybackListener2 listener;
	/**
	 * Holds the playback position captured in onError and passed to the listener; resetPosition
	 * clears it.
	 */
	private int position;
	private boolean prepared = false;
	/**
	 * Set by onError and cleared by onPrepared; while set, loadTrack skips onTrackLoaded.
	 */
	private boolean errored = false;
	private final String tag = "NativePlayer";
	private final int port = 5001;
	private String currentPath = "";
	private AudioInputBuffer streamBuffer;
	private AudioDownloader track; // The track wrapper object
	/**
	 * Passed to the new AudioInputBuffer in loadTrack and compared with the cache file length to
	 * decide whether to decrypt the whole cache.
	 */
	private int streamOffset;
	/**
	 * Keeps the accept loop going; stopServer clears it.
	 */
	private boolean running = true;
	private HttpRequestHandler requestHandler;
	ServerSocket serverSocket;

	/**
	 * Set true before each accept and false when the accept loop fails; playLocal does nothing
	 * while it is false.
	 */
	private boolean serving = false;
	private Handler handler;
	
	
	
	public NativeAudioPlayer() {
		super();
		// new Handler() binds to the constructing thread's Looper, so the player must be built on
		// a thread that has one.
		handler = new Handler();
	}
	
	
	
	public boolean isServing() {
		return serving;
	}



	public void setServing(boolean serving) {
		this.serving = serving;
	}



	public static void createInstance() {
		if (sharedInstance == null) {
			sharedInstance = new NativeAudioPlayer();
		}
	}
	
	

	public int getStreamOffset() {
		return streamOffset;
	}



	public void setStreamOffset(int streamOffset) {
		this.streamOffset = streamOffset;
	}



	public synchronized static NativeAudioPlayer getInstance() {
		return sharedInstance;
	}
	
	public void pause() throws IllegalStateException {
		super.pause();
		listener.onPause();
	}
	
	/**
	 * While the MusicService instance exists and is playing, this call does nothing, not even
	 * notify the listener; otherwise the listener hears onStart before playback begins.
	 */
	public void start() throws IllegalStateException {
		if (MusicService.getInstance() != null && MusicService.getInstance().isPlaying()) {
			// Prevent overlapping (dual audio tracks) playback here
			
		} else {
			listener.onStart();
			super.start();
		}			
	}
	
	/**
	 * Registers this object as its own completion, buffering, prepared and error callback, and
	 * sets music stream type with no looping.
	 */
	public void setListener(PlaybackListener2 listener) {
		this.listener = listener;
		// Create singleton object
		NativeAudioPlayer.createInstance();
		setOnCompletionListener(this);
		setOnBufferingUpdateListener(this);
		setOnPreparedListener(this);
		setOnErrorListener(this);
		setAudioStreamType(AudioManager.STREAM_MUSIC);		
		this.setLooping(false);
	}
	

	@Override
	public void stop() throws IllegalStateException {
		super.stop();
		listener.onStop();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		resetPosition();
		listener.onCompleted();
	}
	
	
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		listener.onBuffering(percent);
	}
	
	
	
	public void setDataSource(String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
		super.setDataSource(path);
		listener.onSourceSet(path);
	}
	
	
	public void setDataSource(FileDescriptor arg0) throws IOException,
			IllegalArgumentException, IllegalStateException {
		super.setDataSource(arg0);
		listener.onDescriptorSet(arg0);
	}
	
	/**
	 * The listener is notified before the native player is released.
	 */
	public void release() {
		this.prepared = false;
		resetPosition();
		listener.onRelease();
		super.release();
	}
	
	private void resetPosition() {
		this.position = 0;
		this.streamOffset = 0;
	}
	
	public void reset() {
		super.reset();
		this.prepared = false;
		this.listener.onReset();
	}

	public boolean isPrepared() {
		return prepared;
	}
	
	public void onPrepared(MediaPlayer player) {
		this.prepared = true;
		this.errored = false;
		listener.onPrepared();
	}
	
	/**
	 * Marks the player unprepared and errored and shuts the server down before mapping the codes.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {

		int what2 = what;
		int extra2 = extra;
		
		this.prepared = false;
		this.errored = true;
		this.setServing(false);
		this.stopServer();
		// what codes other than UNKNOWN and SERVER_DIED are reported as 1000.
		switch (what2) {
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			Log.e(tag, "unknown media playback error");
			break;
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
		    Log.e(tag, "server connection died");		    		
			break;
		default:
			what2 = 1000;
			Log.e(tag, "generic audio playback error");
		}
		// extra codes IO, MALFORMED, UNSUPPORTED and TIMED_OUT pass through unchanged; any other
		// is reported as -1088.
		switch (extra2) {
		case MediaPlayer.MEDIA_ERROR_IO:
			Log.e(tag, "IO media error");
			break;
		case MediaPlayer.MEDIA_ERROR_MALFORMED:
			Log.e(tag, "media error, malformed");
			break;
		case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
			Log.e(tag, "unsupported media content");
			break;
		case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
			extra2 = MediaPlayer.MEDIA_ERROR_TIMED_OUT;
			Log.e(tag, "media timeout error");
			break;
		default:
			extra2 = -1088;
			Log.e(tag, "unknown playback error");
		}
			
		this.position = mp.getCurrentPosition();
		this.listener.onError(what2, extra2, position);
		// Returning true marks the error handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}
	
	/**
	 * Seeks only if the buffered share of the expected bytes exceeds the requested share of the
	 * duration, cross-multiplied to avoid division; otherwise it seeks to 0. With duration 200000
	 * ms, 4,000,000 expected bytes and 1,000,000 buffered, seeking to 40000 compares 2e11 > 1.6e11
	 * and seeks, while 60000 gives 2.4e11 and falls back to 0. Needs track and streamBuffer from
	 * loadTrack.
	 */
	public void seekTo(int msec) throws IllegalStateException {
		// The buffered share of the track's bytes against the share of its duration.
		if (getBufferedLength() * getDuration() > (long) msec * track.getExpectedLength()) {
			super.seekTo(msec);
		} else {
			super.seekTo(0);
		}
	}
	
	
	
	/**
	 * Returns false when the server is not serving or setting up the source throws; true only
	 * means prepareAsync was started.
	 */
	public boolean playLocal(String path) {
		boolean result = false;
		try {
			this.currentPath = path;
			if (this.isServing()) {
				this.reset();
				// The path becomes the request path, which the handler uses only to choose the
				// Content-Type.
				this.setDataSource("http://127.0.0.1:" + this.port + "/" + path);
				this.prepareAsync();
				result = true;
			}					
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
		
	/**
	 * Requires the buffer created by loadTrack.
	 */
	public void appendData(byte[] audioData) {
		this.streamBuffer.write(audioData);

	}
	
	public long getBufferedLength() {
		return this.streamBuffer.getPosition();
	}

	public AudioDownloader getTrack() {
		return track;
	}
	
	/**
	 * The player is stopped and reset and the server stopped before the buffer is replaced, so the
	 * most recent handler is interrupted first; startServer must be called again afterwards.
	 */
	public void loadTrack(AudioDownloader track) throws IOException {
		this.track = track;
		if (this.isPlaying()) {
			this.stop();
		}
		this.reset(); // Reset the player
		this.stopServer(); // Reset the local stream server
		this.track.getTask().setPosition(0);
		this.track.getTask().setComplete(false);
		// A new buffer is made on every load, and a handler only gets it when a connection is
		// accepted.
		this.streamBuffer = new AudioInputBuffer(this.getStreamOffset());
		// Only when the cache file length equals the stream offset is the cache decrypted here and
		// onTrackLoaded possibly called.
		if (this.getStreamOffset() == this.track.getCacheFile().length()) {
			// All the bytes have been loaded. Try to decrypt the entire buffer.
			InputStream is = null;
			try {
				is = this.track.openInputStream();
				if (is != null) {
					Cipher cipher = this.track.getTask().getCipher();
					byte[] buf = new byte[1024];
					try {
						int read;
						// Each chunk of up to 1024 bytes is decrypted by its own doFinal call and
						// appended in read order; any exception silently ends the loop, keeping
						// what was written.
						while ((read = is.read(buf)) > 0) {
							// Decrypt
							byte[] decrypted = cipher.doFinal(buf, 0, read);
							// Write to buffer
							this.streamBuffer.write(decrypted);
						}
					} catch (Exception e) {
					}
				}
			} finally {
				// The task's position becomes the number of decrypted bytes in the buffer.
				this.track.getTask().setPosition(this.streamBuffer.getPosition());
				IOUtils.closeQuietly(is);
				// Check if the downloaded track can be used for playback
				if (this.streamBuffer.getPosition() == this.track.getExpectedLength()) {
					// The task counts as complete only when the decrypted byte count equals the
					// expected length.
					this.track.getTask().setComplete(true);
				}
				
				// Call the player's callback once done reading from cache
				if (!errored) {
					this.listener.onTrackLoaded();
				}
			}
		}
	}

	/**
	 * The background thread first stops any previous server so the port can be bound again, then
	 * listens on loopback with a backlog of 10. Each accepted socket gets a new
	 * HttpRequestHandler, and requestHandler keeps only the latest one. When stopServer closes the
	 * socket, the blocked accept throws, which ends the loop and clears serving.
	 */
	public void startServer() throws Exception {
		Thread thread = new Thread() {      		
	    		@Override  
	    	 	public void run() {  
	    			try {
	    				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
	    				
	    				stopServer();	    				
	    				
	    				serverSocket = new ServerSocket(port,10,InetAddress.getByName("127.0.0.1"));  
	    				serverSocket.setReuseAddress(true); 
	    				System.out.println ("TCPServer Waiting for client on port "+port); 
						running = true;
						while(running) {
							setServing(true);
							Socket connected = serverSocket.accept();
							connected.setKeepAlive(true);
							requestHandler=new HttpRequestHandler(connected, streamBuffer, NativeAudioPlayer.this);
							requestHandler.start();
						}  			
					} catch (Exception e) {
						setServing(false);
						e.printStackTrace();
					} 
	    	 	}
	    	};
	    	thread.start();
	}
	
	public void stopServer() {
		try {
			// Clearing the flag before closing the socket stops the loop from accepting again
			// after the close.
			running = false;
			
			if(requestHandler != null) {
				requestHandler.interrupt();
			}
			if(serverSocket != null && !serverSocket.isClosed()) {
				serverSocket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
