package compat;

import android.media.AudioAttributes;
import android.media.AudioPlaybackCaptureConfiguration;

/**
 * The playback usages that audio capture records (API 29).
 */
public final class CaptureUsages {
    public static AudioPlaybackCaptureConfiguration.Builder addMatchingUsages(AudioPlaybackCaptureConfiguration.Builder builder) {
        return builder.addMatchingUsage(AudioAttributes.USAGE_UNKNOWN);
    }

    public static AudioPlaybackCaptureConfiguration.Builder addMediaUsage(AudioPlaybackCaptureConfiguration.Builder builder) {
        return builder.addMatchingUsage(AudioAttributes.USAGE_MEDIA);
    }

    public static AudioPlaybackCaptureConfiguration.Builder addGameUsage(AudioPlaybackCaptureConfiguration.Builder builder) {
        return builder.addMatchingUsage(AudioAttributes.USAGE_GAME);
    }
}
