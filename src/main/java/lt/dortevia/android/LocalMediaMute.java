package lt.dortevia.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;

/**
 * Mutes STREAM_MUSIC and later puts the prior volume back. That volume is written to preferences
 * before muting so a new instance can recover it.
 */
final class LocalMediaMute {
	private final AudioManager audio;
	private final SharedPreferences journal;
	/**
	 * ownsMute means this instance set or found the volume at 0 and must restore it. overridden
	 * blocks re-muting until update(false) clears it.
	 */
	private boolean ownsMute, overridden;
	private int previous;

	public LocalMediaMute(Context context) {
		audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		journal = context.getSharedPreferences("audio_local_output", Context.MODE_PRIVATE);
		// Restore a mute left behind by an interrupted session.
		recover();
	}

	public static void recover(Context context) { new LocalMediaMute(context); }

	public void restore() {
		// If a call throws, ownsMute stays set and a later restore tries again.
		if (!ownsMute) return;
		try {
			// Never restore if Android/the user has intentionally unmuted media.
			if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0)
				audio.setStreamVolume(AudioManager.STREAM_MUSIC,
						Math.min(previous, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0);
			journal.edit().remove("previous").commit();
			ownsMute = false;
		} catch (RuntimeException failed) {}
	}

	public boolean update(boolean mutePhone) {
		try {
			if (!mutePhone) {
				restore();
				overridden = false;
				return true;
			}
			// Someone else changed the volume while it was muted: give up
			// ownership and keep their setting.
			if (ownsMute && audio.getStreamVolume(AudioManager.STREAM_MUSIC) != 0) {
				ownsMute = false;
				overridden = true;
				journal.edit().remove("previous").commit();
			}
			// Already muted by us, or the mute was overridden.
			if (ownsMute || overridden) return true;
			// Fixed-volume devices cannot be muted.
			if (audio.isVolumeFixed()) return false;
			previous = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
			// Media is already silent, so ownership is taken without a journal entry; restoring
			// then sets volume 0, which changes nothing.
			if (previous == 0) {
				ownsMute = true;
				return true;
			}
			// Never touch Android's global device volume without recoverable
			// ownership.  A process death between set(0) and restore cannot
			// silently leave the phone muted.
			if (!journal.edit().putInt("previous", previous).commit()) return false;
			ownsMute = true;
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			// Reports success only if the volume actually reads 0 afterwards.
			return audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
		} catch (RuntimeException failed) {
			return false;
		}
	}

	private void recover() {
		// Runs only when a journal entry survived. The volume is put back only if it is still 0,
		// capped at the stream maximum.
		if (!journal.contains("previous")) return;
		try {
			if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0 && !audio.isVolumeFixed())
				audio.setStreamVolume(AudioManager.STREAM_MUSIC,
						Math.min(journal.getInt("previous", 0),
								audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0);
			journal.edit().remove("previous").commit();
		} catch (RuntimeException ignored) {}
	}
}
