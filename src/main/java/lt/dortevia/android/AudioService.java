/*
 * Runs system-audio capture as a foreground service. onStartCommand checks the Android version,
 * the bridge connection and the record permission, then obtains a media projection from the intent
 * extras. It starts an AudioRecord for other apps' playback, plus a capture thread and a sender
 * thread that share sendQueue. The static fields let other code see capture state and reach the
 * live instance, and postActive moves mute changes onto the main-thread handler. A failed start,
 * the notification's stop action or an idle mute request ends in stopSelf, and onDestroy releases
 * whatever was acquired.
 */
package lt.dortevia.android;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.concurrent.ArrayBlockingQueue;

import compat.CaptureUsages;

public class AudioService extends Service {
	public static final String ACTION_START = "lt.dortevia.android.audio.START";
	public static final String ACTION_SET_LOCAL_MUTE = "lt.dortevia.android.audio.SET_LOCAL_MUTE";
	public static final String EXTRA_MUTE = "mute";
	/**
	 * active is true only from a successful start until onDestroy. startFailed is set by a denied
	 * permission or a failed start, and cleared by a successful one.
	 */
	public static volatile boolean active, startFailed;
	public static volatile boolean localMuteFailed;
	public static volatile AudioService current;
	public final Handler handler = new Handler(Looper.getMainLooper());
	public final AudioSenderTask refreshRunnable = new AudioSenderTask(this, 0);
	public MediaProjection projection;
	public AudioRecord audioRecord;
	public LocalMediaMute localMute;
	/**
	 * Deadline in SystemClock.elapsedRealtime milliseconds; updateLocalMute mutes only while the
	 * clock is before it.
	 */
	public long activeUntil;
	// Pending audio payloads waiting for the sender thread.
	public final ArrayBlockingQueue<AudioFrame> sendQueue = new ArrayBlockingQueue<>(12);
	/**
	 * A start intent that arrives while this is true is ignored, and mute requests are acted on
	 * only while it is true.
	 */
	public volatile boolean capturing;
	public PowerManager.WakeLock wakeLock;

	@Override public final void onCreate() {
		super.onCreate();
		localMute = new LocalMediaMute(this);
		current = this;
	}

	@Override public final int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "stop".equals(intent.getAction())) { stopSelf(); return START_NOT_STICKY; }
		// A mute request never starts capture: it only opens or closes the local mute window.
		if (intent != null && ACTION_SET_LOCAL_MUTE.equals(intent.getAction())) {
			// With no capture running there is no mute window to change, so the service stops
			// rather than staying started.
			if (!capturing) stopSelf();
			else postActive(intent.getBooleanExtra(EXTRA_MUTE, false));
			return START_NOT_STICKY;
		}
		// Playback capture needs Android 10 (Q) or later, the intent must carry the projection
		// extras, and the bridge must be connected.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || intent == null || capturing || BridgeService.instance == null ||
				!BridgeService.instance.isConnected()) {
			// A duplicate start during capture leaves the running session alone; every other
			// rejection stops the service.
			if (!capturing) stopSelf();
			return START_NOT_STICKY;
		}
		if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			startFailed = true;
			stopSelf();
			return START_NOT_STICKY;
		}
		try {
			NotificationManager notifications = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notifications.createNotificationChannel(new NotificationChannel("audio", getString(R.string.audio_switch),
					NotificationManager.IMPORTANCE_LOW));
			PendingIntent stop = PendingIntent.getService(this, 0,
					new Intent(this, AudioService.class).setAction("stop"),
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			PendingIntent open = PendingIntent.getActivity(this, 1, new Intent(this, MainActivity.class),
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			Notification notification = new Notification.Builder(this, "audio")
					.setContentTitle(getString(R.string.notification_title)).setContentText(getString(R.string.notification_body))
					.setSmallIcon(R.drawable.ic_notification).setContentIntent(open).setOngoing(true)
					.addAction(new Notification.Action.Builder(R.drawable.ic_notification,
							getString(R.string.notification_stop), stop).build()).build();
			// The foreground notification is posted before getMediaProjection, because Android
			// requires a running foreground service before it grants a projection.
			startForeground(12, notification);
			projection = ((MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE)).getMediaProjection(
					intent.getIntExtra("result", 0), intent.getParcelableExtra("projection"));
			// A missing "result" extra defaults to 0, the value of Activity.RESULT_CANCELED, so no
			// projection is granted and the start fails here.
			if (projection == null) throw new IllegalStateException("Missing approval");
			projection.registerCallback(new AudioProjectionCallback(this), new Handler(Looper.getMainLooper()));

			AudioPlaybackCaptureConfiguration configuration =
					CaptureUsages.addGameUsage(CaptureUsages.addMediaUsage(
							CaptureUsages.addMatchingUsages(WindowApi.createPlaybackCaptureBuilder(projection))))
					.excludeUid(android.os.Process.myUid())
					.build();
			AudioFormat format = new AudioFormat.Builder()
					.setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(48_000)
					.setChannelMask(AudioFormat.CHANNEL_IN_MONO).build();
			int minimum = AudioRecord.getMinBufferSize(48_000, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			// getMinBufferSize reports an unsupported configuration as a negative error code. The
			// 1,920-byte floor below is 48,000 samples/s × 0.02 s × 2 bytes.
			if (minimum <= 0) throw new IllegalStateException("Audio format not supported");
			// Buffer at least 20 ms of 16-bit mono PCM.
			audioRecord = new AudioRecord.Builder().setAudioFormat(format)
					.setBufferSizeInBytes(Math.max(1_920, minimum)).setAudioPlaybackCaptureConfig(configuration)
					.build();
			if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
				throw new IllegalStateException("AudioRecord not ready");
			audioRecord.startRecording();
			// The flags are set only after startRecording returns, so a step that throws above
			// never leaves them reporting an active capture.
			active = true;
			capturing = true;
			startFailed = false;
			BridgeService.instance.sendAudioState(true);
			handler.post(refreshRunnable);
			PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
			wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PhoneBridger:AudioCapture");
			// The 600,000 ms (10-minute) timeout releases the lock by itself if it is still held
			// then; onDestroy releases it earlier.
			wakeLock.acquire(10 * 60_000L);
			new Thread(new SharedAudioCapture(this, wakeLock, audioRecord, 2), "phonebridger-capture").start();
			new Thread(new AudioSenderTask(this, 1), "phonebridger-audio-send").start();
		} catch (Exception e) {
			// stopSelf leads to onDestroy, which tears down any projection, recorder or wake lock
			// created before the failure.
			startFailed = true;
			stopSelf();
			return START_NOT_STICKY;
		}
		return START_NOT_STICKY;
	}

	/**
	 * Mutes local media only while capturing, while the bridge is connected, while the mute window
	 * is open and while "mute_phone" (default true) is on. Otherwise it asks LocalMediaMute to
	 * restore. A failed update shows in localMuteFailed.
	 */
	public final void updateLocalMute() {
		BridgeService service = BridgeService.instance;
		boolean mute = capturing && service != null && service.isConnected() &&
				SystemClock.elapsedRealtime() < activeUntil &&
				getSharedPreferences("audio_options", MODE_PRIVATE).getBoolean("mute_phone", true);
		localMuteFailed = !localMute.update(mute);
	}

	/**
	 * Stop and release errors are swallowed, so the remaining cleanup and the bridge's audio-state
	 * notice still run.
	 */
	@Override public final synchronized void onDestroy() {
		active = false;
		capturing = false;
		handler.removeCallbacksAndMessages(null);
		localMute.restore();
		current = null;
		localMuteFailed = false;
		sendQueue.clear();
		if (wakeLock != null) {
			if (wakeLock.isHeld()) wakeLock.release();
			wakeLock = null;
		}
		if (audioRecord != null) {
			try { audioRecord.stop(); } catch (Exception ignored) {}
			try { audioRecord.release(); } catch (Exception ignored) {}
			audioRecord = null;
		}
		if (projection != null) { projection.stop(); projection = null; }
		BridgeService bridge = BridgeService.instance;
		if (bridge != null) bridge.sendAudioState(false);
		stopForeground(STOP_FOREGROUND_REMOVE);
		super.onDestroy();
	}

	@Override public final IBinder onBind(Intent intent) { return null; }

	public static void postActive(boolean requested) {
		// Reads current once into a local, so an onDestroy that nulls the field cannot break the
		// check-then-use; with no instance the request is dropped.
		AudioService currentService = current;
		if (currentService != null) currentService.handler.post(new ServiceStateTask(currentService, requested, 1));
	}
}
