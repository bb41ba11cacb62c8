package lt.dortevia.android;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Android's side of screen capture, which Robolectric lacks: the projection that the user's
 * consent grants, and the system's part in recording other apps' playback, which here is the
 * recorder's source (ShadowAudioRecord). The app's own code runs unchanged through them.
 */
public final class CaptureShadows {
    @Implements(MediaProjectionManager.class)
    public static class ProjectionManager {
        /**
         * A granted consent (RESULT_OK with its data) gives a projection.
         */
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null ? Shadow.newInstanceOf(MediaProjection.class) : null;
        }
    }

    @Implements(MediaProjection.class)
    public static class Projection {
        private final List<MediaProjection.Callback> callbacks = new ArrayList<>();

        @Implementation
        protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
            callbacks.add(callback);
        }

        @Implementation
        protected void stop() {
            List<MediaProjection.Callback> stopped = new ArrayList<>(callbacks);
            callbacks.clear();
            for (MediaProjection.Callback callback : stopped) callback.onStop();
        }

        /**
         * The system's projection: one that may capture audio.
         */
        @Implementation
        protected IMediaProjection getProjection() {
            return (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                    new Class<?>[]{IMediaProjection.class}, (proxy, method, args) ->
                            method.getReturnType() == boolean.class ? "canProjectAudio".equals(method.getName()) : null);
        }
    }

    @Implements(AudioRecord.Builder.class)
    public static class PlaybackCaptureRecord {
        @RealObject
        private AudioRecord.Builder builder;

        /**
         * Playback capture records what other apps play: the recorder's source, in the format asked.
         */
        @Implementation
        protected AudioRecord buildAudioPlaybackCaptureRecord() {
            AudioFormat format = ReflectionHelpers.getField(builder, "mFormat");
            int size = ReflectionHelpers.getField(builder, "mBufferSizeInBytes");
            return new AudioRecord.Builder().setAudioFormat(format).setBufferSizeInBytes(size).build();
        }
    }
}
