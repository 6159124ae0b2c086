/*
 * Drives one alarm from play() to stop() or release(). play() saves and maxes the alarm stream
 * volume, resets the MediaPlayer, gives it the first source setSource accepts, starts vibration
 * and registers a settings observer. Sound only begins in onPrepared, which requests audio focus
 * and starts the fade-in. onError retries with fallbackUri, onCompletion loops or stops, and
 * onAudioFocusChange pauses and resumes; stop() and release() both undo everything through
 * stopPlayback. The setters are read by play() and the callbacks, so call them before play().
 */
package app.alarm;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.renberen.alarmclock.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Plays one alarm sound on the alarm stream with optional fade-in, looping and vibration. While
 * playing it holds the alarm stream at its maximum. When stopped or released it puts back the
 * volume saved when the player was created or play() started.
 */
public class AlarmPlayer implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    private final Context context;
    private MediaPlayer player;
    private final AudioManager audioManager;
    private final Vibrator vibrator;
    private Timer fadeTimer;
    /**
     * Source onError plays after a failed preparation; null means errors are not retried.
     */
    private String fallbackUri;
    private int savedVolume;
    /**
     * Gain given to MediaPlayer.setVolume; the fade timer raises it on its own thread.
     */
    private float currentVolume;
    private ContentObserver volumeObserver;

    private boolean looping = true;
    private boolean fadeIn;
    /**
     * Fraction set by setMaxVolume; it is 0 until then, so play() would start the player silent.
     */
    private float maxVolume;
    private boolean vibrate;
    /**
     * Set only when a focus loss paused playback, so a focus gain resumes only that pause.
     */
    private boolean pausedByFocus;

    public AlarmPlayer(@NonNull Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        initPlayer();
    }

    private void initPlayer() {
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_ALARM);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    /**
     * True once setDataSource and prepareAsync accept the uri; a failure while preparing arrives
     * later in onError.
     */
    private boolean setSource(Uri uri) {
        try {
            player.setDataSource(context, uri);
            player.prepareAsync();
            return true;
        } catch (Exception ignore) {
            return false;
        }
    }

    public boolean isPlaying() {
        try {
            return player.isPlaying();
        } catch (Exception e) {
            return false;
        }
    }

    public void release() {
        stopPlayback(true);
    }

    /**
     * Example: maxVolume 0.8 gives a step of 0.8 × 500 / 60000 ≈ 0.0067, which reaches the target
     * after about 120 ticks, or 60 s. After a focus pause the fade goes on from the current gain
     * instead of restarting at 0.
     */
    private void startFadeIn() {
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
        if (fadeIn && !(currentVolume >= maxVolume)) {
            cancelFadeTimer();
            // Raise the volume every 500 ms so that maxVolume is reached after one minute
            final float step = (maxVolume * 500f) / 60_000f;
            fadeTimer = new Timer();
            fadeTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (currentVolume >= maxVolume) {
                        cancelFadeTimer();
                    } else {
                        currentVolume += step;
                        player.setVolume(currentVolume, currentVolume);
                    }
                }
            }, 0, 500);
        }
    }

    /**
     * The observer is removed before the saved volume is put back, so it cannot raise the stream
     * again. With release true the player is freed, and the next play() gets a new one through
     * initPlayer when reset() throws.
     */
    private void stopPlayback(boolean release) {
        if (volumeObserver != null) {
            context.getContentResolver().unregisterContentObserver(volumeObserver);
        }
        cancelFadeTimer();
        audioManager.abandonAudioFocus(this);
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, savedVolume, 0);
        pausedByFocus = false;
        if (release) {
            player.release();
        } else {
            player.stop();
        }
        vibrateFor(false);
    }

    private void cancelFadeTimer() {
        if (fadeTimer != null) {
            fadeTimer.cancel();
            fadeTimer.purge();
            fadeTimer = null;
        }
    }

    /**
     * Does nothing while vibration is off. The pattern repeats from index 0: 1 s off, then 1 s on.
     */
    private void vibrateFor(boolean vibrate) {
        if (!this.vibrate) {
            return;
        }
        if (!vibrate) {
            vibrator.cancel();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            long[] PATTERN = {1_000, 1_000};
            vibrator.vibrate(VibrationEffect.createWaveform(PATTERN, 0));
        } else {
            long[] PATTERN = {1_000, 1_000};
            vibrator.vibrate(PATTERN, 0);
        }
    }

    public void setFadeIn(boolean fadeIn) {
        this.fadeIn = fadeIn;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    /**
     * Percent to gain: 75 becomes 0.75.
     */
    public void setMaxVolume(int maxVolume) {
        this.maxVolume = maxVolume / 100f;
    }

    /**
     * savedVolume is read again, so stop restores the volume from the latest play().
     */
    public void play(String fileName) {
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
        try {
            player.reset();
        } catch (Exception e) {
            initPlayer();
        }
        currentVolume = fadeIn ? 0 : maxVolume;
        player.setVolume(currentVolume, currentVolume);
        // Try the chosen sound, then the default ringtone, the default alarm and finally the bundled sound
        String bundledUri = "android.resource://" + context.getPackageName() + "/" + R.raw.alarm_default;
        // An accepted sound that fails while preparing is replaced by the bundled sound in onError.
        fallbackUri = bundledUri.equals(fileName) ? null : bundledUri;
        if (!setSource(Uri.parse(fileName)) && !setSource(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE)) && !setSource(Settings.System.DEFAULT_ALARM_ALERT_URI) && !setSource(Uri.parse(bundledUri))) {
            // When every source throws synchronously it holds the chosen sound. onPrepared clears it.
            fallbackUri = fileName;
        }
        vibrateFor(true);
        if (volumeObserver == null) {
            // Keep the alarm stream at full volume while the alarm is playing
            volumeObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                    int volume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
                    if (volume < maxVolume) {
                        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, maxVolume, 0);
                    }
                }
            };
        }
        // Fires on any change under Settings.System, and onChange lifts a lowered alarm stream
        // back to its maximum.
        context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);
    }

    public void stop() {
        stopPlayback(false);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus-loss constants are negative and gains positive, so any loss pauses sound, fade and
        // vibration.
        if (focusChange <= 0) {
            if (player.isPlaying()) {
                pausedByFocus = true;
                player.pause();
                cancelFadeTimer();
                vibrateFor(false);
            }
        } else if (pausedByFocus) {
            pausedByFocus = false;
            if (!player.isPlaying()) {
                player.start();
                startFadeIn();
                vibrateFor(true);
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (looping) {
            mp.start();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (fallbackUri != null) {
            // The user's volume is put back first, so that play() saves it again.
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, savedVolume, 0);
            // Retrying with the bundled sound leaves fallbackUri null once a source is accepted,
            // which ends the chain.
            play(fallbackUri);
        }
        // True marks the error handled, so MediaPlayer does not go on to call onCompletion.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        fallbackUri = null;
        audioManager.requestAudioFocus(this, AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN);
        pausedByFocus = false;
        player.start();
        startFadeIn();
    }
}
