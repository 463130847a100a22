/*
 * Plays, downloads and records audio on command and reports every state change through local
 * broadcasts. Each start or bind intent carries an integer ACTION plus optional STREAM_LIST and
 * USERNAME extras, and onHandleIntent turns it into MediaPlayer playback, a worker thread (stream
 * download, file download, microphone recording, upload) or a stop timer. The worker loops and the
 * progress thread all read stopPlayRecordFlag, and stopPlayOrRecord sets it to end them. The
 * player, Wi-Fi lock, notification and call-state listener are set up around playback and all torn
 * down in releaseResources. Results go out as "ACTION" intents with a state string, an optional
 * progress string and the first stream.
 */
package com.pelnebex.android.app.radio;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pelnebex.android.app.radio.beans.ParseHelper;
import com.pelnebex.android.app.radio.beans.Stream;
import com.pelnebex.android.app.radio.helper.DownloadCallback;
import com.pelnebex.android.app.radio.helper.GoogleHelper;
import com.pelnebex.android.app.util.Constants;
import com.pelnebex.android.app.util.FileUtil;
import com.pelnebex.android.radio.util.SimpleDiskCache;
import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.parse.ParseUser;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Service to stream and record audio
 */
@SuppressWarnings("deprecation")
public class RadioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener,
 MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener{

	private static final String tag = "RadioService"; 	 
	private static final int NOTIFICATION_ID = 8456;
	/**
	 * Acquired in initializeWifiLock and released in releaseResources; being static, one lock is
	 * shared by every instance of the service.
	 */
	private static WifiManager.WifiLock wifiLock = null;
	/**
	 * Connection of the latest stream download, cleared once its streams are closed.
	 */
	URLConnection cn;
	HttpResponse response;	 
	/**
	 * Created lazily by getProgressThread and interrupted and dropped by releaseResources, so each
	 * playback start gets a fresh thread, since a Thread can be started only once.
	 */
	private static ProgressUpdaterThread progressThread = null;
	/**
	 * Reused by getBufferredOutputStream while non-null; closeConnectionAndOutputstream clears it
	 * so the next stream download gets a new file.
	 */
	BufferedOutputStream bout;
	SimpleDiskCache diskCache;
	String downloadFileName = "Clever";
	File dwFile = null;
	private MediaPlayer mediaPlayer;
	/**
	 * Replaced only when an intent carries STREAM_LIST, so later commands without it act on the
	 * previous list.
	 */
	private ArrayList<Stream> streamBundle;
	private static NotificationManager notifyMgr;
	private static NotificationCompat.Builder builder;
	private String mUserName;
	/**
	 * Cancel signal shared across threads: true ends the progress loop and the stream download
	 * loop, and playback and download starts set it back to false.
	 */
	private boolean stopPlayRecordFlag = false;
	private Timer mediaTimer;
	// The stream download that may run; a stop clears it, so an older download left waiting in
	// read ends when the read returns, whatever the shared flag says by then.
	private volatile Thread streamDownloader;

	/**
	 * The action runs before initNotification; releaseResources tolerates a null notification
	 * manager, and doNotify sets the builder up itself.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(tag, "Starting service");
		onHandleIntent(intent);
		initNotification();
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Runs the command in the bind intent and returns null, so binding only delivers a command and
	 * offers no interface.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		onHandleIntent(intent);
		return null;
	}
	
	private ProgressUpdaterThread getProgressThread(){
		if(progressThread ==null){
			progressThread = new ProgressUpdaterThread();
		}		
		return progressThread;
	}

	// Dispatches the action requested in the intent
	protected void onHandleIntent(Intent intent) {
		int action;
		
		// A null intent, which onStartCommand can receive, does nothing.
		if(intent!=null){
			try{ 
			initDiskCache();
			// Overwritten by every intent, so it is null unless this intent names a user; record
			// then falls back to the current Parse user.
			mUserName = intent.getStringExtra("USERNAME");
			// A missing ACTION defaults to MEDIA_STOP, which stops everything.
			action = intent.getIntExtra("ACTION", Constants.MEDIA_STOP);
			if (intent.hasExtra("STREAM_LIST"))
				streamBundle = intent.getParcelableArrayListExtra("STREAM_LIST");
			
			Log.d(tag, "Requested action is " + action);

			if (action == Constants.MEDIA_STOP) {
				Log.d(tag, "Requesting all media to stop  " + action);
				stopPlayOrRecord();
			} else if (action == Constants.MEDIA_PLAY_SINGLE) {				
				startPlaySingle();
			} else if (action == Constants.MEDIA_DOWNLOAD_STREAM) { // Real Download real stream 
				// The stop ends any running download, and the flag is set again here;
				// doStreamDownload clears it only after its connection opens.
				stopPlayOrRecord();
				stopPlayRecordFlag = true;
				StreamDownloaderThread recThread = new StreamDownloaderThread(
						new DownloadCallback() {
							@Override
							public void done(boolean completed) {
								broadcast(getFirstStream(),"DOWNLOADING_COMPLETE");
							}
						}, getFirstStream());
				// Registered before start so the new thread's loop sees itself as the current
				// download.
				streamDownloader = recThread;
				broadcast(getFirstStream(),"DOWNLOADING_PROGRESS");
				recThread.start();				
			} else if (action == Constants.MEDIA_DOWNLOAD_FILE) { // Download media
				MediaFileDownloaderThread recThread = new MediaFileDownloaderThread(
						new DownloadCallback() {
							@Override
							public void done(boolean completed) {
								broadcast(getFirstStream(),completed?"DOWNLOADING_COMPLETE":"ERROR");
							}
						}, getFirstStream(), false);
				broadcast(getFirstStream(),"DOWNLOADING_PROGRESS");
				recThread.start();
			} else if (action == Constants.MEDIA_DOWNLOAD_FILE_AND_PLAY) { // Download and Play media
				// startPlaySingle runs whatever the download result; when the file did not reach
				// the cache it plays from the URL instead.
				MediaFileDownloaderThread recThread = new MediaFileDownloaderThread(
						new DownloadCallback() {
							@Override
							public void done(boolean completed) {
								try {
									startPlaySingle();
								} catch (IOException e) {
								   e.printStackTrace();
								}
							}
						}, getFirstStream(), true);
				broadcast(getFirstStream(),"DOWNLOADING_PROGRESS");
				recThread.start();				
			} else if (action == Constants.MEDIA_DOWNLOAD_FILE_AND_MAKE_RINGTONE) { // Download Media as Ringtone
				MediaFileDownloaderThread recThread = new MediaFileDownloaderThread(
						new DownloadCallback() {
							@Override
							public void done(boolean completed) {
								broadcast(getFirstStream(),completed?"DOWNLOADING_COMPLETE":"ERROR");
								if (completed)
									FileUtil.makeRingtone(getApplicationContext(),getFirstStream());
							}
						}, getFirstStream(), false);
				broadcast(getFirstStream(),"DOWNLOADING_PROGRESS");
				recThread.start();
			} else if (action == Constants.MEDIA_TIMER) {
				int timerValue = intent.getIntExtra("TIMER_VALUE", 1);
				Log.d(tag, "Playing set to stop after " + timerValue
						+ "minutes");
				// Worked example: TIMER_VALUE 15 gives 15 × 60 × 1000 = 900000 ms; a missing extra
				// defaults to 1, giving 60000 ms.
				int timerValInMillis = timerValue * 60 * 1000;
				// A new value replaces the running timer; 0 only cancels it.
				if (mediaTimer != null)
					mediaTimer.cancel();
				mediaTimer = null;
				if (timerValue > 0) {
					mediaTimer = new Timer();
					MediaTimerTask timerTask = new MediaTimerTask();
					mediaTimer.schedule(timerTask, timerValInMillis);
				}
			}else if (action == Constants.MEDIA_SEEK_TO) {
				// TIMER_VALUE holds a percentage here. Seeking 25 on a 200000 ms track gives 25 ×
				// 200000 / 100 = 50000 ms. With no player the NullPointerException reaches the
				// last catch and is only printed.
				int seekTo = intent.getIntExtra("TIMER_VALUE", 1);
			   	float seekToValue = ((float)seekTo*(float)mediaPlayer.getDuration())/100;				   	
			   	mediaPlayer.seekTo((int)seekToValue);
			  } else if (action == Constants.MEDIA_RECORD) {
					// Playback and downloads are stopped before the microphone is taken; the empty
					// Stream gets its url from record.
					stopPlayOrRecord();
					releaseResources();
					Stream stream = new Stream();
					PodcastRecorderThread recThread = new PodcastRecorderThread(
							new DownloadCallback() {
								@Override
								public void done(boolean completed) {
									broadcast("RECORDING_COMPLETE");
								}
							}, stream);
					broadcast("RECORDING");
					recThread.start();
			 } else if (action == Constants.MEDIA_UPLOAD) {
					// Uploads the stream's own file when it has one (a recording), else the file of the
					// last podcast recording.
					if(getFirstStream().getCachedFileUrl() != null)
						uploadFile = FileUtil.getLocalFileToUpload(getFirstStream());
					PodcastUploaderThread uploadThread = new PodcastUploaderThread(new DownloadCallback() {
						@Override
						public void done(boolean completed) {
							broadcast("UPLOADING_COMPLETE");
						}
						}, this, uploadFile, getFirstStream());
						broadcast("UPLOADING_PROGRESS");
					uploadThread.start();
					uploadFile = null;
				}
				
			 } catch (IllegalArgumentException e) {
					broadcast(getFirstStream(),"ERROR");
					handleErrors(e);
				} catch (SecurityException e) {
					handleErrors(e);
				} catch (IllegalStateException e) {
					handleErrors(e);
				} catch (IOException e) {
					handleErrors(e);
				} catch (Exception e) {
					handleErrors(e);
				}
		}
	}
	
	/**
	 * Stops everything, builds a new player, then prepares from the disk cache when this is a
	 * channel file already cached, else from the URL; onPrepared starts it later.
	 */
	private void startPlaySingle() throws IOException {		
		stopPlayOrRecord();
		Stream mStream = getFirstStream();
		initMediaPlayer();
		broadcast(mStream, "PREPARING");
		String playUrl = mStream.getUrl();
		if(mStream.isChannelFile() && diskCache.contains(playUrl)){
			Log.d(tag,"is Channel File && diskcache contains");
			FileInputStream is = null;
			 try {
				is = diskCache.getInputStream(playUrl);
				prepareToPlay(null, is.getFD());
			} finally {
				if(is!=null){
					is.close();
				}
			}
		}else{
			prepareToPlay(playUrl, null);
		}
		// The flag is cleared before the thread starts so its loop runs; the thread first waits 2
		// s for preparation.
		getProgressThread().stream = getFirstStream();
		broadcast(mStream,"PREPARING");						
		stopPlayRecordFlag = false;
		getProgressThread().start();
	}
	
	/**
	 * Opens the cache once; on failure it stays null and the next intent tries again.
	 */
	private void initDiskCache(){
		try {
			if(diskCache==null)
				diskCache = SimpleDiskCache.open();
		} catch (IOException e) {
			e.printStackTrace();
		}   
	}
	
	/**
	 * Order matters: the flag and the cleared streamDownloader end download loops, the player is
	 * stopped, the recorder is stopped on its own thread, listeners hear DOWNLOADING_COMPLETE and
	 * STOP without a stream, then everything is released.
	 */
	private void stopPlayOrRecord() throws IOException {
			Log.d(tag, "Stopping all media");
			stopPlayRecordFlag  = true;
			streamDownloader = null;
			if(response!=null)
				response.disconnect();
			stopMediaPlayer();
			new StopRecorderThread().start();
			broadcast("DOWNLOADING_COMPLETE");
			broadcast("STOP");
			releaseResources();
	}

	/**
	 * An IllegalStateException from stop, as on an unprepared player, is only printed and release
	 * is left to the caller.
	 */
	private void stopMediaPlayer() {
		if (mediaPlayer != null) {
			try {
				mediaPlayer.stop();
				releaseResources();
			} catch (IllegalStateException e) {
				handleErrors(e);
			}
		}
	}

	/**
	 * Any old player is stopped first; the new one keeps the CPU awake with a partial wake lock,
	 * takes the Wi-Fi lock and reports every event to this service.
	 */
	private void initMediaPlayer() {
		stopMediaPlayer();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setWakeMode(getApplicationContext(),
				PowerManager.PARTIAL_WAKE_LOCK);
		initializeWifiLock();
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnInfoListener(this);
		mediaPlayer.setOnPreparedListener(this);
	}

	/**
	 * Can run repeatedly: each step checks for null first. Interrupting the progress thread ends
	 * its sleep at once.
	 */
	private void releaseResources() {
		if (progressThread != null)
			progressThread.interrupt();
		progressThread = null;
		if (wifiLock != null) {
			wifiLock.release();
			wifiLock = null;
		}
		if (notifyMgr != null) {
			notifyMgr.cancelAll();
		}
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}
			mediaPlayer = null;
		}
		unRegisterPhoneState();
	}

	/**
	 * A temporary file goes to the disk cache keyed by the remote URL and is skipped when already
	 * cached; otherwise a new podcast file named after the stream is written and the stream is
	 * repointed at it. DownloadProgressListener closes the output when the download completes.
	 */
	private void doMediaFileDownload(Stream mStream, boolean isTempFile)
			throws IOException {
		// Read before setUrl replaces it with the local path.
		String remoteUrl =  mStream.getUrl();
		HttpTransport httpTransport = new NetHttpTransport();
		OutputStream outStream;
		if(isTempFile){
			if(diskCache.contains(remoteUrl))
				return;
			outStream = diskCache.openStream(remoteUrl);
		}else{
			File downloadFile =	FileUtil.getNewPodcastRecordFile(mStream.getName());
			outStream = new FileOutputStream(downloadFile);
			mStream.setUrl(downloadFile.getAbsolutePath());
			mStream.setCachedFileUrl(downloadFile.getAbsolutePath());
		}
		MediaHttpDownloader downloader = new MediaHttpDownloader(httpTransport,	getHttpRequestInitializer());
		downloader.setProgressListener(new DownloadProgressListener(outStream, isTempFile));
		downloader.download(new GenericUrl(remoteUrl), outStream);
	}

	/**
	 * Copies a live stream to a record file until the stream ends, a stop is asked for, or the
	 * size cap is reached.
	 */
	private void doStreamDownload(Stream stream) throws IOException {
		int numread;
		int totalBytesRead = 0;
		int lazyDisplayIndex = 0;
		Log.d(tag, "Starting download : ");
		byte[] buf = new byte[16384];
		bout = null;
		// Failures to connect propagate to StreamDownloaderThread, which still calls its callback.
		cn = new URL( stream.getUrl()).openConnection();
		cn.connect();
		// This download's own input and output: an older download still in its loop keeps its own.
		InputStream in = cn.getInputStream();
		// Clears the flag MEDIA_DOWNLOAD_STREAM set before starting; a later stop sets it again
		// and also clears streamDownloader.
		stopPlayRecordFlag = false;
		BufferedOutputStream out = getBufferredOutputStream(stream.getName());
		try {
			while (true) {
				// Checked before each read, so a stop takes effect only after the current read
				// returns.
				if (stopPlayRecordFlag || streamDownloader != Thread.currentThread()) {
					Log.d(tag, "Closing connection and output streams");
					broadcast(stream,"DOWNLOADING_COMPLETE");
					break;
				}
				numread = in.read(buf);
				if (numread < 0)
					break;
				totalBytesRead += numread;
				// Check the size cap (50 MB) and report progress every 30 reads
				if (lazyDisplayIndex++ % 30 == 0) {
					// MAX_RECORD_FILE_SIZE is 50 × 1024 × 1024. The cap is checked only on every 30th
					// read, so with the 16384-byte buffer the file can pass it by up to 30 × 16384
					// = 491520 bytes before the loop stops. Only the cap sets the flag here, so a
					// stop request made while read was waiting is kept.
					if(totalBytesRead > Constants.MAX_RECORD_FILE_SIZE){
						stopPlayRecordFlag = true;
						broadcast(stream,"DOWNLOADING_COMPLETE_BY_MAX");
						break;
					}else
						broadcast(stream,"DOWNLOADING_PROGRESS",""+totalBytesRead);
				}
				// out is null when no record file could be made. The stream is then read and
				// counted but not written.
				if(out!=null)
					out.write(buf, 0, numread);
			}
		} finally{
			closeConnectionAndOutputstream(in, out);
		}
	}
	
	/**
	 * Closing out also closes the file and clearing bout makes the next download open a new one;
	 * the connection is dropped and the input closed last.
	 */
	private void closeConnectionAndOutputstream(InputStream in, OutputStream out){
		try {
			if (out != null) {
				out.close();
				bout = null;
			}
			if (cn != null) {
				cn = null;
			}
			in.close();
		} catch (IOException e) {
				e.printStackTrace();
		}
	}

	/**
	 * The initializer leaves each request untouched, so downloads use the library's default
	 * headers and timeouts.
	 */
	private HttpRequestInitializer getHttpRequestInitializer() {
		return new HttpRequestInitializer() {
			public void initialize(HttpRequest request) throws IOException {
				
			}
		};
	}

	/**
	 * Probes the microphone with a short AudioRecord at 44100 Hz mono: it throws when the recorder
	 * is not stopped before starting or not recording after, and the recorder is released in
	 * finally either way.
	 */
	private void validateMicAvailability() throws Exception {
		AudioRecord _tempRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,	44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_DEFAULT,	44100);
		try {
			if (_tempRecorder.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
				throw new Exception("Mic did not successfully initialized");
			}
			_tempRecorder.startRecording();
			if (_tempRecorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
				_tempRecorder.stop();
				throw new Exception("Mic is in use and can't be accessed");
			}
			_tempRecorder.stop();
		} finally {
			_tempRecorder.release();
		}
	}

	/**
	 * Percent 1 to 89 is sent as BUFFERING (45 gives "45"), 0 as PLAY with "0", and 90 or more
	 * sends nothing.
	 */
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if (percent < 90) {
			if (percent > 0)
				broadcast(getFirstStream(),"BUFFERING",""+percent);
			else
				broadcast(getFirstStream(),"PLAY",""+percent);
		}
	}

	/**
	 * Only ends the progress loop; the player is kept until the next stop or start.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		stopPlayRecordFlag = true;
	}

	/**
	 * Returning false makes MediaPlayer call onCompletion next, which sets the stop flag.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		broadcast(getFirstStream(),"ERROR");
		return false;
	}

	/**
	 * Called once prepareAsync finishes: shows the now-playing notification, broadcasts PLAY,
	 * listens for calls and starts playback.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		doNotify(this.getText(R.string.app_name),
				this.getText(R.string.now_playing) + " : "
						+ getFirstStream().getName());
		broadcast(getFirstStream(),"PLAY");
		stopPlayRecordFlag = false;
		registerPhoneState();
		mp.start();

	}

	/**
	 * Resets the player, sets the source, then prepares asynchronously; callers must have created
	 * the player with initMediaPlayer.
	 */
	private void prepareToPlay(String url, FileDescriptor cachedFd)
			throws IllegalArgumentException, SecurityException,
			IllegalStateException, IOException {
		Log.d(tag, "reset: " + url);
		mediaPlayer.reset();
		if(cachedFd!=null)
			mediaPlayer.setDataSource(cachedFd);
		else
			mediaPlayer.setDataSource(url);
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		Log.d(tag, "Preparing: " + url);
		mediaPlayer.prepareAsync();
		Log.d(tag, "Waiting for prepare");
	}

	private Stream getFirstStream(){
		// Null until an intent has carried a list. An empty list throws IndexOutOfBoundsException.
		return streamBundle!=null?streamBundle.get(0):null;
	}
	
	private void handleErrors(Exception e) {
		e.printStackTrace();
	}

	// On bandwidth or buffering-start info the playback is restarted
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		// Restarts playback from scratch with stop then startPlaySingle, which stops once more;
		// other info codes are only logged.
		switch (what) {
		case MediaPlayer.MEDIA_INFO_NETWORK_BANDWIDTH:
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			Log.e(tag, "Caught mysterious bandwidth issue bug.");
			try {
				broadcast(getFirstStream(),"ERROR");
				stopPlayOrRecord();
				startPlaySingle();
			} catch (IOException e) {
			    e.printStackTrace();
			}
			break;
		default:
			Log.e(tag, "Caught mysterious issue bug." + extra);
		}
		return false;
	}
	
	/**
	 * Returns the open output when there is one, else opens a new record file with a 32768-byte
	 * buffer, or returns null when no file can be made.
	 */
	private BufferedOutputStream getBufferredOutputStream(String streamName) throws FileNotFoundException{
		if(bout!=null){
			return bout;
		}else{
			dwFile = FileUtil.getNewStreamRecordFile(streamName);
			if(dwFile==null)
				return null;
			do{
			   bout = new BufferedOutputStream(new FileOutputStream(dwFile),32768);   
			}while(bout==null);
			return bout;	
	   }
	}
	
	private void broadcast(String... stringArgs){
		broadcast(null, stringArgs);
	}
	
	/**
	 * The first string is the state under ACTION and an optional second one is the progress; at
	 * least one string is required. The stream goes back as a one-item list under STREAM_LIST, the
	 * same extra name the service reads.
	 */
	private void broadcast(Stream stream, String... stringArgs){
		LocalBroadcastManager broadCastManager = LocalBroadcastManager.getInstance(this);
	    Intent intent = new Intent("ACTION");
		intent.putExtra("ACTION", stringArgs[0]);
	    if(stringArgs.length>1)
	    	intent.putExtra("PROGRESS", stringArgs[1]);
	    if(stream!=null){
	    	ArrayList<Stream> streams = new ArrayList<Stream>();
	    	streams.add(stream);
	    	intent.putExtra("STREAM_LIST",streams);
	    }
	    broadCastManager.sendBroadcast(intent);
	}

	/**
	 * Runs on the Timer's own thread and stops all media when the delay from MEDIA_TIMER ends.
	 */
	class MediaTimerTask extends TimerTask {
		@Override
		public void run() {
			try {
				Log.d(tag, "Stopping playing by timer");
				stopPlayOrRecord();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * Registered from onPrepared so calls can interrupt playback; unRegisterPhoneState removes it
	 * on release.
	 */
	private void registerPhoneState() {
		TelephonyManager phoneManager;
		phoneManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		if (phoneManager != null) {
			phoneManager.listen(phoneStateListener,	PhoneStateListener.LISTEN_CALL_STATE);
		}
	}

	private void unRegisterPhoneState() {
		TelephonyManager phoneManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (phoneManager != null) {
			phoneManager.listen(phoneStateListener,	PhoneStateListener.LISTEN_NONE);
		}
	}	

	/**
	 * Ringing or an answered call stops everything; an idle state does nothing, so playback does
	 * not resume after the call.
	 */
	PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				try {
					stopPlayOrRecord();
				} catch (IOException e) {
					e.printStackTrace();
				}				
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				try {
					stopPlayOrRecord();
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	};
	
   /**
    * MediaRecorder needs this order: source, output format, encoder, output file, prepare, start.
    * The recording is 3GP with AMR-NB audio.
    */
   private void record(String user, Stream stream) throws IllegalStateException, IOException{
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		// The user name is lower-cased when given; otherwise the current Parse user's name is
		// used. The file is kept in uploadFile so a later MEDIA_UPLOAD uploads this recording.
		uploadFile = FileUtil.getNewPodcastRecordFile(user!=null?user.toLowerCase():ParseUser.getCurrentUser().getUsername());
		stream.setUrl(uploadFile.getAbsolutePath());
		recorder.setOutputFile(uploadFile.getPath());
		recorder.prepare();
		recorder.start();
   }

	/**
	 * Closes the output when MEDIA_COMPLETE is reported; cache outputs are cast to the disk
	 * cache's own stream type before flushing and closing.
	 */
	class DownloadProgressListener implements
			MediaHttpDownloaderProgressListener {
		OutputStream outStream;
		boolean isCacheFile;

		public DownloadProgressListener(OutputStream outStream, boolean isCacheFile) {
			this.outStream = outStream;
			this.isCacheFile = isCacheFile;
		}

		public void progressChanged(MediaHttpDownloader downloader)  {
			switch (downloader.getDownloadState()) {
			case MEDIA_IN_PROGRESS:
				Log.d(tag,"Download : "+downloader.getNumBytesDownloaded()+" : "+downloader.getProgress());
				break;
			case MEDIA_COMPLETE:
				if (isCacheFile) {
					SimpleDiskCache.CacheOutputStream cOut = (SimpleDiskCache.CacheOutputStream)outStream;
					try {
						cOut.flush();
						cOut.close();
					} catch (IOException e) {
						Log.e("MediaDownload",
								"Fatal Error while doing cached file. Check what is happening."
										+ e.getMessage());
						e.printStackTrace();
					}
				} else {
					try {
						outStream.flush();
						outStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				Log.d("MediaDownload", "Download is complete!");
			}
		}
	}
	
	/**
	 * Prints download progress and completion to standard output.
	 */
	class DownloadFileProgressListener implements
	MediaHttpDownloaderProgressListener {
	public void progressChanged(MediaHttpDownloader downloader) {
	switch (downloader.getDownloadState()) {
		case MEDIA_IN_PROGRESS:
			System.out.println(downloader.getProgress());
			break;
		case MEDIA_COMPLETE:
			System.out.println("Download is complete!");
		}
	}
	}
	
	
	/**
	 * Calls done(true) once the download returns and done(false) on any exception.
	 */
	class MediaFileDownloaderThread extends Thread {
		DownloadCallback mDownloadCallback;
		Stream mStream;
		boolean mIsTempFile;

		MediaFileDownloaderThread(DownloadCallback callback, Stream stream,
				boolean isTempFile) {
			this.mDownloadCallback = callback;
			this.mStream = stream;
			this.mIsTempFile = isTempFile;
		}

		public void run() {
			try {
				doMediaFileDownload(mStream, mIsTempFile);
				mDownloadCallback.done(true);
			} catch (Exception exc) {
				Log.d(tag, "Error ");
				exc.printStackTrace();
				mDownloadCallback.done(false);
			}
		}

	}
	
	/**
	 * Only calls done(true), or done(false) if that call throws.
	 */
	class PlsParserThread extends Thread {
		DownloadCallback mDownloadCallback;
		Stream mStream;
		Context mctx;

		PlsParserThread(DownloadCallback callback, Context ctx, Stream stream) {
			this.mctx = ctx;
			this.mDownloadCallback = callback;
			this.mStream = stream;
		}

		public void run() {
			try {
				mDownloadCallback.done(true);
			} catch (Exception exc) {
				Log.d(tag, "Error ");
				exc.printStackTrace();
				mDownloadCallback.done(false);
			}
		}
	}

	/**
	 * done(true) follows the start of recording, so RECORDING_COMPLETE is broadcast when recording
	 * has begun.
	 */
	class PodcastRecorderThread extends Thread {
		DownloadCallback mDownloadCallback;
		Stream mStream;
		PodcastRecorderThread(DownloadCallback callback, Stream stream) {
			this.mDownloadCallback = callback;
			this.mStream = stream;
		}
		public void run() {
			try {
				   validateMicAvailability();
				   record(mUserName,mStream);
				mDownloadCallback.done(true);
			} catch (Exception exc) {
				exc.printStackTrace();
				mDownloadCallback.done(false);
			}
		}
	}
	
	private MediaRecorder recorder;
	/**
	 * Stops a recorder on its own thread, away from the caller.
	 */
	class StopRecorderThread extends Thread {
		// Taken when the stop is asked for, so a recorder started after it is left running.
		MediaRecorder mRecorder = recorder;
		public void run() {
			try {
				if (mRecorder != null) {
					try {
						mRecorder.stop();
					} finally {
						// stop throws when nothing was recorded; the microphone is let go all the same.
						mRecorder.reset();
						mRecorder.release();
						// Cleared only when no newer recorder has replaced it since this stop was
						// asked for.
						if (recorder == mRecorder)
							recorder = null;
					}
				}
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
	}
	
	/**
	 * Called after a successful upload to save the stream as a Parse object.
	 */
	private void saveUploadFileInfoInParse(Stream stream) {
		new ParseHelper().makeParseObjectFromStreamAndSave(stream);	
	}
	
	/**
	 * Set by record and by MEDIA_UPLOAD, and cleared once handed to an upload thread.
	 */
	File uploadFile = null;
	/**
	 * Uploads the file through GoogleHelper, reports done(true), then saves the stream's details
	 * to Parse.
	 */
	class PodcastUploaderThread extends Thread {
		DownloadCallback mDownloadCallback;
		Stream mStream;
		File mMediaFile;
		Context mctx;

		PodcastUploaderThread(DownloadCallback callback, Context ctx,File mediaFile, Stream stream) {
			this.mctx = ctx;
			this.mDownloadCallback = callback;
			this.mMediaFile = mediaFile;
			this.mStream = stream;
		}

		public void run() {
			try {
				GoogleHelper gHelper = new GoogleHelper(mctx);
				gHelper.upload(mMediaFile, mStream);
				mDownloadCallback.done(true);
				saveUploadFileInfoInParse(mStream);
			} catch (Exception exc) {
				Log.d(tag, "Error ");
				exc.printStackTrace();
				mDownloadCallback.done(false);
			}
		}
	}
	
	/**
	 * The MEDIA_DOWNLOAD_STREAM callback ignores the result and always broadcasts
	 * DOWNLOADING_COMPLETE.
	 */
	class StreamDownloaderThread extends Thread {
		DownloadCallback mDownloadCallback;
		Stream mStream;

		StreamDownloaderThread(DownloadCallback callback, Stream stream) {
			this.mDownloadCallback = callback;
			this.mStream = stream;
		}

		public void run() {
			try {
				   doStreamDownload(mStream);
				mDownloadCallback.done(true);
			} catch (Exception exc) {
				Log.d(tag, "Error ");
				exc.printStackTrace();
				mDownloadCallback.done(false);
			}
		}	
	}
	
	/**
	 * After a 2 s wait, every 500 ms sends the play position as a percentage. For example 60000 ms
	 * of 200000 sends PLAY "30.0"; 96000 of 100000 gives 96, above 95, so all media stops.
	 */
	class ProgressUpdaterThread extends Thread  {
		public Stream stream;
		public void run() {
			try {
				Thread.sleep(2000);
		    } catch (InterruptedException e) {
		        return;
		    }
			Log.d(tag,"stopPlayRecordFlag is " + stopPlayRecordFlag);
		   while (!stopPlayRecordFlag) {
		        // A stop or restart on another thread may null or release the player at any time.
		        MediaPlayer player = mediaPlayer;
		        int currPosition;
		        int duration;
		        try {
		        	currPosition = player!=null?player.getCurrentPosition():0;
		        	duration = player!=null && player.isPlaying()?player.getDuration():0;
		        } catch (IllegalStateException e) {
		        	break;
		        }
		        // Duration is 0 when there is no player or it is not playing, which ends the loop.
		        if(duration==0)
		        	break;
		        float progress = ((float)currPosition/(float)duration)*100;
		        if(progress>(float)95){
		        	try {
		        		// releaseResources interrupts this thread and the flag is set, so the next
		        		// sleep or check ends the loop.
		        		stopPlayOrRecord();
						broadcast(stream,"STOP");
					} catch (IOException e) {
						e.printStackTrace();
					}
		        }else{
		        	broadcast(stream,"PLAY",""+progress);
		        }    
		        try {  
		            Thread.sleep(500);
		        } catch (InterruptedException e) {
		            break;
		        }
		    }
	    }
	}
	
	/** Keeps WiFi awake while playing */
	private void initializeWifiLock() {
		if (mediaPlayer != null) {
			if (wifiLock == null) {
				WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
				wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
						"cleverRadioWiFiLock");
				wifiLock.acquire();
			}
		}
	}
	
	/**
	 * Makes a new builder each time so previous actions are not carried over.
	 */
	private void initNotification(){
		notifyMgr = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
		builder = new NotificationCompat.Builder(this);
		builder.setSmallIcon(R.drawable.cleverlogo_small);
	}
	
	/**
	 * Builds the notification's Stop action: a service intent carrying MEDIA_STOP, with request
	 * code 0.
	 */
	private PendingIntent getRadioServiceIntent() {
		Intent intent = new Intent(this, RadioService.class);
		// MEDIA_STOP makes the service stop all playback and recording.
		intent.putExtra("ACTION", Constants.MEDIA_STOP);
		return PendingIntent.getService(
                getApplicationContext(), 0, intent, 32768);
	}
	
	@TargetApi(13)
	private void doNotify(CharSequence contentTitle, String contentText) {
		// A fresh builder, so a restart without a new start command adds no second Stop action.
		initNotification();
		   builder.setContentTitle(contentTitle);
		   builder.setContentText(contentText);
		// Notification actions are added only above API 15.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			   builder.addAction(R.drawable.av_stop,this.getText(R.string.stop_playing), getRadioServiceIntent());
		}
		Intent notificationIntent = new Intent(this, MainActivity.class);
		// Tapping the notification opens MainActivity.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		   builder.setContentIntent(contentIntent);
		notifyMgr.notify(NOTIFICATION_ID,  builder.getNotification());
	}

	@Override
	public void onDestroy() {
		// The flag ends worker loops that are still running before resources are released.
		stopPlayRecordFlag = true;
		releaseResources();
        super.onDestroy();
	}
}
