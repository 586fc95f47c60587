/*
 * Plays a short bundled notification sound and optionally vibrates, honouring the device ringer
 * mode. refresh() decides whether sound is audible and lazily builds a prepared MediaPlayer, and
 * playAlert() relies on that state. The sound and vibrate setters only record flags, so a sound
 * change takes effect on the next refresh(). After playback the player is either rewound for reuse
 * or released, and a playback error rebuilds it through refresh(). Player access is guarded by the
 * object's monitor.
 */
package com.galvolix.fmpegmediaconverter.media;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.util.Log;

import com.galvolix.fmpegmediaconverter.R;

import java.io.Closeable;
import java.io.IOException;

/**
 * 闹铃，提示音的播放器，支持响铃、振动、静音
 */
public final class AlarmPlayer implements
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        Closeable {

    private static final int soundResId = R.raw.finished;
    private final Context context;
    private boolean soundEnabled = true;
    private boolean vibrateEnabled = false;
    private boolean audible;
    private MediaPlayer player;
    private boolean closeOnComplete = false;
    private AudioManager audioManager;


    public AlarmPlayer(Context context) {
        this.context = context;
        this.player = null;
        refresh();
    }

    private MediaPlayer createPlayer(Context context) {

        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);

        try {
            // The descriptor can be closed once setDataSource returns, so the finally block
            // releases it whether or not setting the source fails.
            AssetFileDescriptor afd = context.getResources().openRawResourceFd(soundResId);
            try {
                mediaPlayer.setDataSource(afd.getFileDescriptor(),
                        afd.getStartOffset(),
                        afd.getLength());
            } finally {
                afd.close();
            }
            mediaPlayer.setVolume(0.17f, 0.17f);
            mediaPlayer.prepare();
        } catch (IOException e) {
            // On failure null is returned, so refresh() leaves player null and playAlert() plays
            // no sound.
            Log.w(TAG, e);
            mediaPlayer.release();
            mediaPlayer = null;
        }

        return mediaPlayer;
    }

    private static boolean shouldPlay(boolean soundOn, Context context) {
        if (!soundOn) {
            return soundOn;
        }

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Silent and vibrate ringer modes both suppress sound; only normal mode lets it play.
        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            return false;
        }

        return soundOn;
    }

    public synchronized void refresh() {
        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }

        audible = shouldPlay(soundEnabled, context);
        // The player is built only once; a later refresh() with sound still audible keeps the
        // existing one.
        if (audible && player == null) {
            if (context != null && (context instanceof Activity)) {
                ((Activity) context).setVolumeControlStream(AudioManager.STREAM_MUSIC);
            }
            player = createPlayer(context);
        }
    }

    public void setSoundEnabled(boolean enableSound) {
        this.soundEnabled = enableSound;
    }

    public synchronized void playAlert() {
        if (audible && player != null) {
            player.start();
        }
        if (vibrateEnabled) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(500);
        }
    }

    public void setVibrateEnabled(boolean vibrateEnabled) {
        this.vibrateEnabled = vibrateEnabled;
    }

    public void setCloseOnComplete(boolean closeOnComplete) {
        this.closeOnComplete = closeOnComplete;
    }

    @Override
    public synchronized void close() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (closeOnComplete) {
            close();
        } else {
            // Rewinding keeps the prepared player ready, so the next playAlert() starts from the
            // beginning.
            mediaPlayer.seekTo(0);
        }
    }

    @Override
    public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
        // For this error code the player is kept; any other error releases it, and refresh()
        // builds a fresh one if sound is still audible.
        if (what != MediaPlayer.MEDIA_ERROR_SERVER_DIED) {

            mp.release();
            player = null;
            refresh();
        }
        // Returning true stops MediaPlayer from also calling onCompletion for this error.
        return true; // We handled it.
    }

    private static final String TAG = AlarmPlayer.class.getSimpleName();
}
